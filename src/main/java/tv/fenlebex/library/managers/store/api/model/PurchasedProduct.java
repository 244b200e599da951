/*
 * A product the user already bought; its constructor sets availability to PURCHASED. isAvailable
 * and isExpired both come from availabilityPeriod, and equality compares ids only.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

/**
 * @summary Represents a purchased product
 */
public class PurchasedProduct extends Product implements Serializable {
	@SerializedName("availabilityPeriod")
	private Period availabilityPeriod;

	@SerializedName("purchaseInfo")
	private PurchaseInfo purchaseInfo;

	public PurchasedProduct() {
		super();
		setAvailability(Availability.PURCHASED);
	}

	public Period getConsumptionPeriod() {
		return availabilityPeriod;
	}

	public PurchaseInfo getPurchaseInfo() {
		return purchaseInfo;
	}

	@Override
	public boolean isAvailable() {
		// True only when the period exists and now is still more than five minutes before its
		// start.
		return availabilityPeriod != null && availabilityPeriod.isUpcoming();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof PurchasedProduct) {
			return ((PurchasedProduct) obj).getId().equals(this.getId());
		}
		return false;
	}

	/**
	 * Expired when there is no period, or when it is neither active nor upcoming; with to one
	 * millisecond in the past, this returns true.
	 */
	public boolean isExpired() {
		return availabilityPeriod == null
				? true
				: (availabilityPeriod.isActive() || availabilityPeriod.isUpcoming()) ? false : true;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "PurchasedProduct [type: %s, id: %s, title: %s, items: %d",
				getType(), getId(), getLocalizedTitle(), getItems().size());
	}
}
