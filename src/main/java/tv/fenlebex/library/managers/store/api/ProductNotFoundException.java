/*
 * Checked exception whose message describes a store product that was not found.
 */
package tv.fenlebex.library.managers.store.api;

public class ProductNotFoundException extends Exception {

    public ProductNotFoundException(String message) {
        super(message);
    }
}
