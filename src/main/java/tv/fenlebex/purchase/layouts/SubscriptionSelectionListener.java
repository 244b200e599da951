/*
 * Callback through which PurchaseSubscriptionSelectionLayout reports the subscription package of a
 * row the user clicked or tapped.
 */
package tv.fenlebex.purchase.layouts;

import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;

public interface SubscriptionSelectionListener {

    //--------------------------------------------------------------------------------------------
    public void onSubscriptionSelected(SubscriptionPackage subscription);
}
