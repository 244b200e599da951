package tv.fenlebex.library.managers.content.api.info.model;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.html.HtmlCleaner;
import tv.fenlebex.library.managers.theme.impl.ImageCache;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.api.model.Product;

/**
 * Purchasable media object for purchase page
 */
public class PurchasableMedia implements Serializable {

	@SerializedName("media")
	private ContentMedia media;

	@SerializedName("poster")
	private String poster;

	@SerializedName("ageRatingOfPurchaseGroup")
	private int ageRating;

	@SerializedName("title")
	private String title;

	@SerializedName("description")
	private String description;

	@SerializedName("genres")
	private ArrayList<String> genres;

	/**
	 * Constructor with @param media that holds media information from media api
	 * and @param product that hold information on product pricing from store api
	 */
	public PurchasableMedia(Product product, ContentMedia media, int ageRating) {
		this.media = media;
		this.poster = product.getPoster();
		this.ageRating = ageRating;
		this.title = product.getLocalizedTitle();
		this.description = product.getDescription();
		this.genres = product.getGenres();
	}

	public PurchasableMedia(ContentInfo type,  ContentMedia media) {
		this.media = media;
		this.poster = type.getPoster();
		this.ageRating = type.getAgeRating();
		this.title = type.getTitle();
		this.description = type.getDescription();
		this.genres = type.getGenres();
	}

	/**
	 * Returns media id
	 */
	public String getMediaId() {
		return this.media.getId();
	}

	/**
	 * Returns program duration
	 */
	public int getDurationSeconds() {
		// Returns 0 when there is no media or the resource list is null or empty.
		if (this.media != null && this.media.getMediaResources() != null && this.media.getMediaResources().size() != 0) {
			// Only the first resource counts. Integer division drops the remainder, so 5400999
			// becomes 5400.
			return this.media.getMediaResources().get(0).getDuration() / 1000;
		}
		return 0;
	}

	/**
	 * Performs nice display of poster
	 *
	 * @param imageView       ImageView to hold the poster
	 * @param imageCallback   ImageCallback for tracking purposes
	 */
	public void loadPoster(ImageView imageView, ImageCallback imageCallback) {
		// Locked content never goes through the image cache. The locked poster is handed straight
		// to the callback instead.
		if (ParentalControl.isLocked(this)) {
			try {
				// A failed lookup or a cast to BitmapDrawable that fails is caught and logged, and
				// then the callback is not called.
				BitmapDrawable defaultPoster = (BitmapDrawable) ThemeManager.getResources().getDrawable(ImageConstants.LOCKED_POSTER);
				// When the drawable is null, the callback is skipped and the view is left as it
				// was.
				if (defaultPoster != null) {
					imageCallback.onImageLoaded(defaultPoster, imageView);
				}
			} catch (Exception e) {
				Logger.error("Movie", e);
			}
		} else {
			// The default poster is shown when the poster id cannot be loaded.
			ImageCache.getInstance().display(poster, ImageConstants.DEFAULT_POSTER, imageView, imageCallback);
		}
	}

	/**
	 * Returns poster id
	 */
	public String getPoster() {
		return poster;
	}

	/**
	 * Returns unescaped title
	 */
	public String getTitle() {
		// The stored title stays escaped; it is unescaped on every read.
		return HtmlCleaner.unescapeHtml(title);
	}

	/**
	 * Returns the description of the content info or product
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the genres of the content info or product
	 */
	public ArrayList<String> getGenres() {
		return genres;
	}

	/**
	 * Returns true if HD is available. This information is from 'media' HTML5 API
	 */
	public boolean isHd() {
		// This is a case-sensitive substring test, so "uhd" matches and "HD" does not.
		return this.media != null && media.getQuality() != null && media.getQuality().contains("hd");
	}

	/**
	 * Returns age rating
	 */
	public Integer getAgeRating() {
		// The int field is boxed on return, so the result is never null.
		return ageRating;
	}

	/**
	 * Returns promo duration
	 */
	public Integer getTrailerDurationSeconds() {
		// Returns 0 unless the promo has at least one resource. The duration is taken from the
		// first resource and truncated to whole seconds.
		if (this.media != null && this.media.getPromo() != null && this.media.getPromo().getMediaResources() != null && this.media.getPromo().getMediaResources().size() > 0) {
			return this.media.getPromo().getMediaResources().get(0).getDuration() / 1000;
		}
		return 0;
	}

	/**
	 * Returns true if 3D is available. This information is from 'media' HTML5 API
	 */
	public boolean isThreeD() {
		return this.media.isThreeD();
	}

	/**
	 * Returns list of audio languages
	 */
	public ArrayList<String> getAudioLanguages() {
		return this.media.getAudioLanguages();
	}

	/**
	 * Returns list of subtitle languages
	 */
	public ArrayList<String> getSubtitleLanguages() {
		return this.media.getSubtitleLanguages();
	}

	/**
	 * Returns quality
	 */
	public String getQuality() {
		return this.media.getQuality();
	}

	/**
	 * Returns id of content info this media is connected to
	 */
	public String getContentInfoId() {
		return this.media.getContentInfoId();
	}
}
