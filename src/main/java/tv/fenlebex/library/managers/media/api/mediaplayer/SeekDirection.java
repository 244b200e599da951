package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * Supported seek directions, backward or forward
 */
public enum SeekDirection {
    /**
     * FORWARD moves later in time and REWIND moves earlier.
     */
    FORWARD,
    REWIND,
}
