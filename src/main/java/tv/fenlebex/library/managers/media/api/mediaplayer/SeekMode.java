package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * Different seek modes that can be
 * performed with a player
 */
public enum SeekMode {

    /**
     * Ordinary jumps in time
     */
    RELATIVE,
    /**
     * Absolute values have to be used as a jump
     * in time rather than relative values as being
     * referenced in the previous mode
     */
    ABSOLUTE
}
