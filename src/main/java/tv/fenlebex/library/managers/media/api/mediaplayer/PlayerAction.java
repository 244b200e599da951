package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * The enum contains different action constants
 * which can be used with player and representing
 * different kind of actions which can be performed
 * with player like play, stop, pause etc..
 */
public enum PlayerAction {

    /**
     * Constants come in pairs such as SEEK and SEEKING or PAUSE and PAUSED, so code matching an
     * action may need to check both.
     */
    SEEKING,
    SEEK,
    PLAYING,
    PLAY,
    PAUSE,
    PAUSED,
    STOPPED,
    FINISHED

}
