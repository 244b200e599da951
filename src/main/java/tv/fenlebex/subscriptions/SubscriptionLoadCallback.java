/*
 * Passes a loaded package, status and active flag to bindSubscription, along with the force flag
 * chosen when the load began. The base class has already restored the layouts and dropped null
 * results.
 */
package tv.fenlebex.subscriptions;

import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;

class SubscriptionLoadCallback extends SubscriptionDetailsFragment.SubscriptionResultCallback<org.apache.commons.lang3.tuple.ImmutableTriple<SubscriptionPackage, Subscription, Boolean>>
{
    final SubscriptionDetailsFragment fragment;
    final boolean force;

    SubscriptionLoadCallback(SubscriptionDetailsFragment fragment, boolean force)
    {
        // Qualified super call that ties the inner base class to this fragment, whose views it
        // updates.
        fragment.super();
        this.fragment = fragment;
        this.force = force;
    }

    @Override
    protected void onResult(org.apache.commons.lang3.tuple.ImmutableTriple<SubscriptionPackage, Subscription, Boolean> result)
    {
        fragment.bindSubscription(result.getLeft(), result.getMiddle(), result.getRight(), force);
    }
}
