/*
 * Checked exception whose message describes a store product that is unavailable.
 */
package tv.fenlebex.library.managers.store.api;

public class ProductUnavailableException extends Exception {

    public ProductUnavailableException(String message) {
        super(message);
    }
}
