/*
 * One offer for a subscription, listing its prices and whether the client may buy it.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @summary Wrapper of purchase data for a specific offer
 */
public class PurchaseOffer implements Serializable {
  @SerializedName("subscriptionId")
  private String subscriptionId;

  @SerializedName("offerVersion")
  private String offerVersion;

  /**
   * SubscriptionProduct.getCheapestPriceItem throws IllegalArgumentException when a matching
   * offer's list is null or empty.
   */
  @SerializedName("priceList")
  private ArrayList<PriceItem> priceList;

  @SerializedName("clientPurchaseEnabled")
  private boolean clientPurchaseEnabled;

  public String getSubscriptionId() {
    return subscriptionId;
  }

  public String getOfferVersion() {
    return offerVersion;
  }

  public ArrayList<PriceItem> getPriceList() {
    return priceList;
  }

  public boolean isClientPurchaseEnabled() {
    return clientPurchaseEnabled;
  }
}
