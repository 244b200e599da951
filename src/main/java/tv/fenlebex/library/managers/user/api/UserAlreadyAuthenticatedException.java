/*
 * Message-only checked exception, declared by authenticateDevice and connectDevice in UserService.
 */
package tv.fenlebex.library.managers.user.api;

public class UserAlreadyAuthenticatedException extends Exception {
    public UserAlreadyAuthenticatedException(final String message) {
        super(message);
    }
}
