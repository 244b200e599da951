package tv.fenlebex.library.managers.content.api.banner.model;

import android.text.TextUtils;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.html.HtmlCleaner;
import tv.fenlebex.library.managers.theme.impl.ImageCache;
import tv.fenlebex.library.managers.rest.api.ImageCallback;

/**
 * Promotional banner with pictures, text and a web page.
 */

public class Banner implements Serializable {

	/**
	 * The SerializedName values are the JSON keys; renaming a field is safe only while its
	 * annotation stays the same.
	 */
	@SerializedName("id")
	private Long id;

	@SerializedName("title")
	private String title;

	@SerializedName("text")
	private String text;

	@SerializedName("picture")
	private String picture;

	@SerializedName("hiResPicture")
	private String hiResPicture;

	@SerializedName("bannerWide")
	private String bannerWide;

	@SerializedName("bannerNarrow")
	private String bannerNarrow;

	@SerializedName("webPage")
	private String webPage;

	/**
	 * Returns banner id
	 * @return banner id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * Returns title
	 * @return title
	 */
	public String getTitle() {
		// Title and text are stored escaped and unescaped on each read.
		return HtmlCleaner.unescapeHtml(title);
	}

	/**
	 * Returns text
	 * @return returns text
	 */
	public String getText() {
		return HtmlCleaner.unescapeHtml(text);
	}

	/**
	 * Returns wide banner id
	 * @return wide banner id
	 */
	public String getBannerWide() {
		return bannerWide;
	}

	/**
	 * Returns narrow banner id
	 * @return narrow banner id
	 */
	public String getBannerNarrow() {
		return bannerNarrow;
	}

	/**
	 * Returns hiResPicture id
	 * @return  hiResPicture id
	 */
	public String getHiResPicture() {
		return hiResPicture;
	}

	/**
	 * Returns picture id
	 * @return picture id
	 */
	public String getPicture() {
		return picture;
	}

	/**
	 * Returns web page
	 * @return web page
	 */
	public String getWebPage() {
		return webPage;
	}

	/**
	 * Loads image using call back interface - allows for flexible view
	 *
	 * @param view     Image view
	 * @param callback Image callback
	 */
	public void loadImage(ImageView view, ImageCallback callback) {
		// TextUtils.isEmpty treats both null and "" as missing, so a blank hi-res id falls back to
		// the plain picture.
		if (!TextUtils.isEmpty(getHiResPicture())) {
			ImageCache.getInstance().display(getHiResPicture(), ImageConstants.DEFAULT_BANNER, view, callback);
		} else {
			// If the picture is also missing, the cache is left to show DEFAULT_BANNER.
			ImageCache.getInstance().display(getPicture(), ImageConstants.DEFAULT_BANNER, view, callback);
		}
	}

	/**
	 * Retrieves wide banner from server.
	 *
	 * @param view     Image view
	 * @param callback Image callback
	 */
	public void loadWideBanner(ImageView view, ImageCallback callback) {
		// There is no fallback to another image here. A missing wide id leaves it to the cache to
		// show DEFAULT_BANNER.
		ImageCache.getInstance().display(getBannerWide(), ImageConstants.DEFAULT_BANNER, view, callback);
	}

	/**
	 * Retrieves narrow banner from server.
	 *
	 * @param view     Image view
	 * @param callback Image callback
	 */
	public void loadNarrowBanner(ImageView view, ImageCallback callback) {
		// Like the wide banner, a missing narrow id has no fallback to another image.
		ImageCache.getInstance().display(getBannerNarrow(), ImageConstants.DEFAULT_BANNER, view, callback);
	}
}
