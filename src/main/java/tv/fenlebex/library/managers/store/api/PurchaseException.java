/*
 * Checked exception whose message describes a failed purchase.
 */
package tv.fenlebex.library.managers.store.api;

public class PurchaseException extends Exception {

    public PurchaseException(String message) {
        super(message);
    }
}
