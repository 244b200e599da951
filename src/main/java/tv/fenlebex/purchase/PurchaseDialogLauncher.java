package tv.fenlebex.purchase;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;

/**
 * Static helpers that open the purchase dialog for a channel, product, program or subscription.
 */
public class PurchaseDialogLauncher {

    /**
     * Invokes purchase dialog for channel purchase.
     *
     * @param channelId the channel id
     * @param callback  listener passed to the purchase dialog.
     * @param activity  Activity to use for invocation.
     */
    public static void showChannelPurchase(String channelId, PurchaseCallback callback, Activity activity) {
        // Each launcher puts exactly one id into the arguments, under its own key. Renaming a key
        // changes what the dialog receives.
        PurchaseDialogFragment dialog = new PurchaseDialogFragment();
        dialog.setListener(callback);
        Bundle args = new Bundle();
        args.putString("CHANNEL_ID", channelId);
        dialog.setArguments(args);

        // activity must be a FragmentActivity, or this cast throws ClassCastException.
        dialog.show(((FragmentActivity)activity).getSupportFragmentManager(), PurchaseDialogFragment.TAG);
    }

    /**
     * Invokes purchase dialog for product purchase.
     *
     * @param product  Product to purchase.
     * @param callback  listener passed to the purchase dialog.
     * @param activity  Activity to use for invocation.
     */
    public static void showProductPurchase(Product product, PurchaseCallback callback, Activity activity) {
        PurchaseDialogFragment dialog = new PurchaseDialogFragment();
        dialog.setListener(callback);
        Bundle args = new Bundle();
        // product must not be null; only its id is passed, not the object.
        args.putString("PRODUCT_ID", product.getId());
        dialog.setArguments(args);

        dialog.show(((FragmentActivity)activity).getSupportFragmentManager(), PurchaseDialogFragment.TAG);
    }

    /**
     * Invokes purchase dialog for program purchase.
     *
     * @param programId  Program id to purchase.
     * @param callback  listener passed to the purchase dialog.
     * @param activity  Activity to use for invocation.
     */
    public static void showProgramPurchase(String programId, PurchaseCallback callback, Activity activity) {
        PurchaseDialogFragment dialog = new PurchaseDialogFragment();
        dialog.setListener(callback);
        Bundle args = new Bundle();
        args.putString("PROGRAM_ID", programId);
        dialog.setArguments(args);

        dialog.show(((FragmentActivity)activity).getSupportFragmentManager(), PurchaseDialogFragment.TAG);
    }

    /**
     * Invokes purchase dialog for subscription purchase.
     *
     * @param subscription  Subscription to purchase.
     * @param callback  listener passed to the purchase dialog.
     * @param activity  Activity to use for invocation.
     */
    public static void showSubscriptionPurchase(SubscriptionPackage subscription, PurchaseCallback callback, Activity activity) {
        // Subscriptions use MultiVariantPurchaseDialog instead of PurchaseDialogFragment, shown
        // under that class's own tag.
        MultiVariantPurchaseDialog dialog = new MultiVariantPurchaseDialog();
        dialog.setListener(callback);
        Bundle args = new Bundle();
        // subscription must not be null; only its id is passed.
        args.putString("SUBSCRIPTION_ID", subscription.getId());
        dialog.setArguments(args);

        dialog.show(((FragmentActivity)activity).getSupportFragmentManager(), MultiVariantPurchaseDialog.TAG);
    }

}
