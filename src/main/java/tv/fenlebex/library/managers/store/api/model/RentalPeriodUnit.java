/*
 * Rental length units, which Gson maps from the annotated strings.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

public enum RentalPeriodUnit {
	@SerializedName("hour")
	HOUR,
	@SerializedName("day")
	DAY,
	@SerializedName("month")
	MONTH,
	@SerializedName("fixed")
	FIXED;

	public static String getLocalizationConstant(RentalPeriodUnit rentalPeriodUnit) {
		// Appends the constant name to a fixed prefix, so DAY gives a key ending in "_DAY".
		return "BEETV_RENTAL_PERIOD_UNIT_" + rentalPeriodUnit.toString();
	}
}
