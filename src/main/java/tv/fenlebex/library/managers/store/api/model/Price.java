/*
 * An amount with its kind and display symbol, filled by Gson.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Price implements Serializable {
    @SerializedName("value")
    private double value;

    @SerializedName("type")
    private PriceType type;

    @SerializedName("symbol")
    private String symbol;

    public double getValue() {
        return value;
    }

    public PriceType getType() {
        return type;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Uses an exact comparison, so only a value of exactly zero counts as free.
     */
    public boolean isFree() {
        return value == 0;
    }
}
