/*
 * Checked exception carrying only a caller-supplied message, declared by several
 * SubscriptionService lookups.
 */
package tv.fenlebex.library.managers.subscription.api;

public class SubscriptionNotFoundException extends Exception {
    public SubscriptionNotFoundException(final String message) {
        super(message);
    }
}
