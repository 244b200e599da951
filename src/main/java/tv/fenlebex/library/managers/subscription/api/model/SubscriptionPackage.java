/*
 * Gson-mapped, Serializable package that can be subscribed to, with id, title, description, type,
 * a private flag, a poster link and a purchase option. It draws its poster through the shared
 * ImageCache and decides whether it is free from the purchase option's cheapest price.
 */
package tv.fenlebex.library.managers.subscription.api.model;

import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.managers.theme.impl.ImageCache;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.store.api.model.PurchaseOption;

public class SubscriptionPackage implements Serializable {
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    /**
     * Has no getter, so loadPoster is the only way this link leaves the object.
     */
    @SerializedName("poster")
    private String poster;

    @SerializedName("isPrivate")
    private boolean isPrivate;

    @SerializedName("type")
    private SubscriptionType type;

    @SerializedName("purchaseInfo")
    private PurchaseOption purchaseInfo;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public SubscriptionType getType() {
        return type;
    }

    public void loadPoster(ImageView imageView, final ImageCallback callback) {
        ImageCache.getInstance().display(poster, ImageConstants.SUBSCRIPTION_POSTER, imageView, callback);
    }

    public PurchaseOption getPurchaseInfo() {
        return purchaseInfo;
    }

    /**
     * A package is free when its purchase option's price item costs nothing. A package without a
     * purchase option or price item is not free.
     */
    public boolean isFree() {
        // The && chain stops at the first null, so a missing purchaseInfo returns false before
        // getCheapestPrice runs. Otherwise getCheapestPrice is called twice, once for the null
        // check and once for isFree.
        return purchaseInfo != null && purchaseInfo.getCheapestPrice() != null
                && purchaseInfo.getCheapestPrice().isFree();
    }
}
