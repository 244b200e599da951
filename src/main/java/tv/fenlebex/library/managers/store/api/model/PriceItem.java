/*
 * One price choice inside an offer, read by Gson: the amount, whether it bills once or
 * periodically, and a rental length given as unit plus value.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @summary Pricing data
 */
public class PriceItem implements Serializable {
    @SerializedName("id")
    private String id;

    @SerializedName("price")
    private Price price;

    @SerializedName("billingType")
    private BillingType billingType;

    @SerializedName("rentalPeriodUnit")
    private RentalPeriodUnit rentalPeriodUnit;

    /**
     * Stays 0 when the JSON omits it, since the field is a primitive long.
     */
    @SerializedName("rentalPeriodValue")
    private long rentalPeriodValue;

    public String getId() {
        return id;
    }

    public Price getPrice() {
        return price;
    }

    public BillingType getBillingType() {
        return billingType;
    }

    public RentalPeriodUnit getRentalPeriodUnit() {
        return rentalPeriodUnit;
    }

    public long getRentalPeriodValue() {
        return rentalPeriodValue;
    }

    /**
     * Reads the nested Price directly, so it needs price to be set; otherwise it throws
     * NullPointerException.
     */
    public boolean isFree() {
        return price.getValue() == 0;
    }
}
