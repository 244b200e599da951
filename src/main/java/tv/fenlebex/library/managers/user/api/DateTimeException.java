/*
 * Checked exception with a caller-supplied message, separate from java.time's DateTimeException.
 */
package tv.fenlebex.library.managers.user.api;

public class DateTimeException extends Exception {
    public DateTimeException(final String message) {
        super(message);
    }
}
