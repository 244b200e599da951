/*
 * Carries the PurchasedProduct to PRODUCT_PURCHASED listeners through a public final field; no
 * getter is provided.
 */
package tv.fenlebex.library.managers.events.impl;

import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;

/**
 * Sent with PRODUCT_PURCHASED.
 */
public class ProductPurchasedEvent extends Event {

	public final PurchasedProduct product;

	public ProductPurchasedEvent(PurchasedProduct product) {
		this.product = product;
	}
}
