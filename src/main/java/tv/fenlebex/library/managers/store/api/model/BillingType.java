/*
 * Billing modes of a PriceItem, which Gson maps from the annotated strings.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

public enum BillingType {
    @SerializedName("one-time")
    ONE_TIME,
    @SerializedName("periodic")
    PERIODIC
}
