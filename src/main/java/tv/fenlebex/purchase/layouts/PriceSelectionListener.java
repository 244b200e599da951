/*
 * Callback through which PurchaseItemsSelectionLayout reports a clicked price row, passing its
 * product and its variant, which is null for product-only rows.
 */
package tv.fenlebex.purchase.layouts;

import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.library.managers.store.api.model.Product;

public interface PriceSelectionListener {


    //--------------------------------------------------------------------------------------------
    public void onPriceSelected(Product originatingProduct, ContentMedia contentVariantOriginatingProduct);
}
