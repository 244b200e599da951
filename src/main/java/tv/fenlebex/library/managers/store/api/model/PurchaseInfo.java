/*
 * Wraps the PriceItem chosen for a purchased product.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PurchaseInfo implements Serializable {

    @SerializedName("priceItem")
    private PriceItem priceItem;

    public PriceItem getPriceItem() {
        return priceItem;
    }
}
