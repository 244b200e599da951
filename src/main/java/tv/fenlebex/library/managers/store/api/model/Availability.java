package tv.fenlebex.library.managers.store.api.model;

/**
 * @summary Enum representing possible availability states a {@link Product} can be in
 */
public enum Availability {
	/**
	 * Product is accessible for free
	 */
	FREE,

	/**
	 * Product is accessible after it was purchased
	 */
	PURCHASED,

	/**
	 * Product is not available yet, but can be purchased
	 */
	PURCHASABLE,

	/**
	 * Product is not available but has been made visible to the user
	 */
	UNAVAILABLE_BUT_VISIBLE,

	/**
	 * Product is not visible for the user
	 */
	UNAVAILABLE
}
