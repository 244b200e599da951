/*
 * Checked exception for a failed play request. It carries a FailureCause beside its message, so
 * callers can branch on the reason.
 */
package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * This is exception thrown if playing
 * stream is failed with some reason
 */

public class PlayerPlayCommandException extends Exception {

    /**
     * getFailureCause reads this field, which is separate from Throwable.getCause(); this
     * constructor leaves that inherited cause unset.
     */
    private FailureCause cause;

    public PlayerPlayCommandException(FailureCause failureCause, String message) {

        super(message);

        cause = failureCause;
    }

    public FailureCause getFailureCause() {
        return cause;
    }

    @Override
    public String toString() {

        // toString dereferences the cause, so the constructor expects a non-null FailureCause, and
        // the message is not part of this string.
        return String.format("PlayerPlayCommandException [cause: %s]", cause.toString());
    }

    public enum FailureCause {
        GENERAL_ERROR,
        NO_VALID_MEDIARESOURCES,
        NO_AVAILABLE_MEDIARESOURCES_LEFT,
        CANNOT_FETCH_TIMESHIFT_INFO,
        CANNOT_FETCH_MEDIARESOURCES,
        DVB_SIGNAL_SCRAMBLED,
        DVB_CAS_ERROR,
        DVB_NO_SIGNAL
    }
}
