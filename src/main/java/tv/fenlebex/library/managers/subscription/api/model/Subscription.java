/*
 * Gson-mapped, Serializable record of one subscription with two identifiers, a status and an
 * availability period. It has no setters or constructor arguments, so its fields are filled
 * reflectively, as Gson does.
 */
package tv.fenlebex.library.managers.subscription.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.store.api.model.Period;

public class Subscription implements Serializable {
    /**
     * subscriptionId and id are read from distinct JSON keys, and neither is derived from the
     * other.
     */
    @SerializedName("subscriptionId")
    private String subscriptionId;

    @SerializedName("id")
    private String id;

    @SerializedName("status")
    private SubscriptionStatus status;

    @SerializedName("availabilityPeriod")
    private Period availabilityPeriod;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getId() {
        return id;
    }

    public Period getAvailabilityPeriod() {
        return availabilityPeriod;
    }

    public SubscriptionStatus getStatus() {
        return status;
    }
}
