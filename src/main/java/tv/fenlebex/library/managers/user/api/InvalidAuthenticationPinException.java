/*
 * Message-only checked exception declared by UserService's device authentication methods.
 */
package tv.fenlebex.library.managers.user.api;

public class InvalidAuthenticationPinException extends Exception {
    public InvalidAuthenticationPinException(final String message) {
        super(message);
    }
}
