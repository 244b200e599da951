/*
 * A single purchase choice; isAvailable only mirrors clientPurchaseEnabled, and getCheapestPrice
 * returns the held priceItem without comparing any prices.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PurchaseOption implements Serializable {

    @SerializedName("clientPurchaseEnabled")
    private boolean clientPurchaseEnabled;

    @SerializedName("offerVersion")
    private String offerVersion;

    @SerializedName("priceItem")
    private PriceItem priceItem;

    public boolean isAvailable() {
        return clientPurchaseEnabled;
    }

    public String getOfferVersion() {
        return offerVersion;
    }

    public PriceItem getCheapestPrice() {
        return priceItem;
    }
}
