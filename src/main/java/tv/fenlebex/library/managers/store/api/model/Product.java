/*
 * Abstract base for store products that Gson fills from JSON. Beside the JSON fields it holds an
 * availability value, which starts as UNAVAILABLE and is set through setAvailability or a subclass
 * constructor. Detail getters go through a lazily created ProductDetails, so a product without
 * details still returns defaults. loadPoster picks a locked theme image or the cached poster based
 * on ParentalControl. Subclasses decide isAvailable, and isFavorite asks StoreManager for its
 * product list.
 */
package tv.fenlebex.library.managers.store.api.model;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.html.HtmlCleaner;
import tv.fenlebex.library.managers.theme.impl.ImageCache;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.store.impl.StoreManager;

/**
 * @summary Base model for products (subscriptions/purchases)
 */
public abstract class Product implements Serializable {
	@SerializedName("id")
	private String id;

	@SerializedName("type")
	private ContentType type;

	@SerializedName("title")
	private String title;

	@SerializedName("items")
	private ArrayList<ProductItem> items;

	@SerializedName("details")
	private ProductDetails details;

	/**
	 * An explicit null in the JSON can replace this default, which is why getAgeRating checks for
	 * null.
	 */
	@SerializedName("ageRating")
	private Integer ageRating = 0;

	@SerializedName("poster")
	private String poster;

	/* META DATA */
	private Availability availability = Availability.UNAVAILABLE;

	public void setAvailability(Availability availability) {
		this.availability = availability;
	}

	public Availability getAvailability() {
		return availability;
	}

	public String getId() {
		return id;
	}

	public String getLocalizedTitle() {
		return HtmlCleaner.unescapeHtml(title);
	}

	public abstract boolean isAvailable();

	public String getPoster() {
		return poster;
	}

	public void loadPoster(ImageView imgView, ImageCallback callback) {
		// When locked, the callback gets the theme's locked poster only if the drawable is
		// non-null. Any failure, including a drawable that is not a BitmapDrawable, is logged, and
		// then the callback is never called.
		if (ParentalControl.isLocked(this)) {
			try {
				BitmapDrawable drawable = (BitmapDrawable) ThemeManager.getInstance()
						.getDrawable(ImageConstants.LOCKED_POSTER);
				if (drawable != null) {
					callback.onImageLoaded(drawable, imgView);
				}
			} catch (Exception e) {
				Logger.error("StoreProduct", e);
			}
		} else {
			// When unlocked, ImageCache shows the poster URL with a placeholder and reports back
			// through the same callback.
			ImageCache.getInstance().display(getPoster(), ImageConstants.POSTER_PLACEHOLDER, imgView, callback);
		}
	}

	public ContentType getType() {
		return type;
	}

	public Integer getAgeRating() {
		return ageRating == null ? Integer.valueOf(0) : ageRating;
	}

	public ArrayList<ProductItem> getItems() {
		return items;
	}

	/**
	 * Created on first use, so getters work when the JSON has no details; the new object has
	 * empty-string fields and an empty genre list.
	 */
	private ProductDetails getDetails() {
		if (details == null) {
			details = new ProductDetails();
		}
		return details;
	}

	public ArrayList<String> getGenres() {
		return getDetails().getGenres();
	}

	public String getDescription() {
		return HtmlCleaner.unescapeHtml(getDetails().getDescription());
	}

	public String getDirector() {
		return getDetails().getDirector();
	}

	public long getDuration() {
		return getDetails().getDuration();
	}

	public String getCast() {
		return getDetails().getCast();
	}

	/**
	 * Returns false when items is null, as well as for zero or several items.
	 */
	public boolean hasSingleItem() {
		return items != null && items.size() == 1;
	}

	/**
	 * Calls StoreManager.getProducts() on every check and matches ids ignoring case. Any
	 * exception, such as a listed product with a null id, is logged and reported as false.
	 */
	public boolean isFavorite() {
		boolean result = false;
		try {
			List<Product> products = StoreManager.getInstance().getProducts();
			for (Product p : products) {
				if (p.getId().equalsIgnoreCase(this.getId())) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			Logger.error("StoreProduct", "Check favorite failed", e);
		}
		return result;
	}
}
