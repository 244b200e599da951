/*
 * Price kinds for Price, which Gson maps from the annotated strings.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

public enum PriceType {
	@SerializedName("currency")
	CURRENCY,
	@SerializedName("points")
	PURCHASE_POINTS
}
