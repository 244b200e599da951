/*
 * A single no-argument hook that purchase dialogs receive as their listener.
 */
package tv.fenlebex.purchase;

public interface PurchaseCallback {
    void onComplete();
}
