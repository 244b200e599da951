package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * This exception is thrown if resuming
 * the media stream fails
 */

public class PlayerResumeCommandException extends Exception {

    /**
     * Carries only a message, unlike play failures, which also carry a FailureCause.
     */
    public PlayerResumeCommandException(String message) {

        super(message);

    }
}
