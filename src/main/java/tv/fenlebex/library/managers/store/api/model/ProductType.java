package tv.fenlebex.library.managers.store.api.model;

/**
 * The kinds of product the store sells, given as the ContentType of their items, so they can be
 * passed wherever a product or item type is expected.
 */
public final class ProductType {
	public static final ContentType ON_DEMAND = ContentType.ON_DEMAND;
	public static final ContentType LIVE = ContentType.LIVE;
	public static final ContentType PAY_PER_VIEW = ContentType.PAY_PER_VIEW;

	private ProductType() {
	}
}
