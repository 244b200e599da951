package tv.fenlebex.library.managers.license.api;

/**
 *
 * Exception thrown in case of license-related problems like problems with fetching current
 * user's list of licenses.
 */
public class LicenseException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it. It carries only a message.
     */
    public LicenseException(String message) {
        super(message);
    }
}
