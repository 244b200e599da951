/*
 * Forwards a loaded product, its media and its content info to a product options fragment. On
 * failure it only hides the loading animation.
 */
package tv.fenlebex.video.contentoptions;

import android.view.View;

import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.library.managers.store.api.model.Product;

/**
 * ContentLoadCallback is an inner class of AbstractContentOptionsDialogFragment, so each instance
 * needs an enclosing fragment.
 */
class ProductLoadCallback extends AbstractContentOptionsDialogFragment.ContentLoadCallback<org.apache.commons.lang3.tuple.ImmutableTriple<Product, ContentMedia, ContentInfo>> {

    /**
     * Kept so results can be passed to this fragment's showProduct and its animation view.
     */
    final ProductOptionsDialogFragment fragment;

    ProductLoadCallback(ProductOptionsDialogFragment fragment) {
        // Qualified super call that binds the inner superclass to this fragment as its enclosing
        // instance; it must come before any other statement.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    protected void onContentLoaded(org.apache.commons.lang3.tuple.ImmutableTriple<Product, ContentMedia, ContentInfo> result) {
        // Left, middle and right of the triple map to product, media and info, in that order.
        fragment.showProduct(result.getLeft(), result.getMiddle(), result.getRight(), true);
    }

    @Override
    public void onFailure(Throwable t) {
        // No error is shown; the dialog stays as it was, only without the spinner.
        fragment.loadingAnimation.setVisibility(View.GONE);
    }

}
