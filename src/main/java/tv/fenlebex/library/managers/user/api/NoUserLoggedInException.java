/*
 * Message-only checked exception, declared throughout SubscriptionService and by many UserService
 * methods.
 */
package tv.fenlebex.library.managers.user.api;

public class NoUserLoggedInException extends Exception {
    public NoUserLoggedInException(final String message) {
        super(message);
    }
}
