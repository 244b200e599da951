/*
 * A product offered as a subscription, with purchase and consumption periods and offers read from
 * the JSON key "purchaseInfo". getMatchingOffers keeps the offers whose subscription id matches,
 * ignoring case, one of the given Subscription objects. getCheapestPriceItem searches those offers
 * with findCheapestPrice. equals and hashCode both use the id, so products with equal ids collapse
 * in sets and maps.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.subscription.api.model.Subscription;

/**
 * @summary Subscription for a specific product
 */
public class SubscriptionProduct extends Product implements Serializable {
  @SerializedName("purchasePeriod")
  private Period purchasePeriod;

  @SerializedName("consumptionPeriod")
  private Period consumptionPeriod;

  @SerializedName("purchaseInfo")
  private ArrayList<PurchaseOffer> purchaseOffers;

  public SubscriptionProduct() {
    super();
  }

  public Period getPurchasePeriod() {
    return purchasePeriod;
  }

  public Period getConsumptionPeriod() {
    return consumptionPeriod;
  }

  @Override
  public boolean isAvailable() {
    // Same rule as PurchasedProduct: the consumption period must exist and must not yet be within
    // five minutes of its start.
    return consumptionPeriod != null && consumptionPeriod.isUpcoming();
  }

  public ArrayList<PurchaseOffer> getPurchaseOffers() {
    return purchaseOffers;
  }

  public ArrayList<PurchaseOffer> getMatchingOffers(List<Subscription> subscriptions) {
    ArrayList<PurchaseOffer> matchingItems = new ArrayList<>();
    //purchase info might be missing or empty!
    if (purchaseOffers != null && purchaseOffers.size() != 0) {
      // Offers keep their list order. An offer is added once for each subscription it matches, so
      // duplicate subscription ids give duplicate entries.
      for (PurchaseOffer offer : purchaseOffers) {
        for (Subscription subscription : subscriptions) {
          if (offer.getSubscriptionId().equalsIgnoreCase(subscription.getSubscriptionId())) {
            matchingItems.add(offer);
          }
        }
      }
    }

    return matchingItems;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof SubscriptionProduct) {
      return ((SubscriptionProduct) obj).getId().equals(this.getId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Matches equals by hashing the id; a null id hashes to 0.
    return getId() == null ? 0 : getId().hashCode();
  }

  /**
   * Takes the lowest value across matching offers and returns null when none match. With offer A
   * priced [5.0, 3.0] and offer B priced [4.0], A sets 3.0, B's 4.0 is not lower, and the result
   * is 3.0. A single matching offer with no prices throws, even if others have prices.
   */
  public PriceItem getCheapestPriceItem(List<Subscription> subscriptions) {
    PriceItem cheapestItem = null;
    for (PurchaseOffer offer : getMatchingOffers(subscriptions)) {
      List<PriceItem> items = offer.getPriceList();
      if (items == null || items.size() == 0) {
        throw new IllegalArgumentException("No prices defined!");
      } else if (cheapestItem == null ||
          findCheapestPrice(items).getPrice().getValue() < cheapestItem.getPrice().getValue()) {
        cheapestItem = findCheapestPrice(items);
      }
    }
    return cheapestItem;
  }

  /**
   * A linear scan that keeps the first of equal minimums; an empty list gives null.
   */
  private PriceItem findCheapestPrice(List<PriceItem> items) {
    PriceItem cheapestItem = null;

    for (PriceItem priceItem : items) {
      if (cheapestItem == null ||
          priceItem.getPrice().getValue() < cheapestItem.getPrice().getValue()) {
        cheapestItem = priceItem;
      }
    }

    return cheapestItem;
  }

  @Override
  public String toString() {
    // Counts items as 0 when the list is null.
    return String.format("Product [type: %s, id: %s, title: %s, items: %d",
        getType(), getId(), getLocalizedTitle(), getItems() == null ? 0 : getItems().size());
  }
}
