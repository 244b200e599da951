/*
 * Message-only checked exception, declared by UserService.getAuthenticatedUser.
 */
package tv.fenlebex.library.managers.user.api;

public class NoAuthenticatedUserFoundException extends Exception {
    public NoAuthenticatedUserFoundException(final String message) {
        super(message);
    }
}
