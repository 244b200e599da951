/*
 * Package type, read by Gson from the lowercase JSON strings basic and extra.
 */
package tv.fenlebex.library.managers.subscription.api.model;

import com.google.gson.annotations.SerializedName;

public enum SubscriptionType {
    @SerializedName("basic")
    BASIC,

    @SerializedName("extra")
    EXTRA
}
