package tv.fenlebex.library.managers.search.model;

import android.widget.ImageView;

import java.io.Serializable;

import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.managers.theme.impl.ImageCache;
import tv.fenlebex.library.managers.rest.api.ImageCallback;

/**
 * A web resource hit of content.
 * 
 */
public class ContentWebResourceHit implements Serializable {

	private String link;
	private String text;
	private String imageUrl;
	private LinkType type;

	public ContentWebResourceHit(String link, String text, String imageUrl, LinkType type) {
		this.link = link;
		this.text = text;
		this.imageUrl = imageUrl;
		this.type = type;
	}

	/**
	 * Loads the image in the image view, or reports a failure to the callback if there is no image.
	 * 
	 * @param iv the {@link ImageView} to load image in
	 * @param callback the {@link ImageCallback}
	 */
	public void loadImage(ImageView iv, ImageCallback callback) {
		// Without an image URL, the image cache is not called at all.
		if (imageUrl != null) {
			ImageCache.getInstance().display(this.getImageUrl(), ImageConstants.WEB_RESOURCE, iv, callback);
		} else {
			// The callback must not be null and receives a null argument here.
			callback.onFailure(null);
		}
	}

	public String getLink() {
		return this.link;
	}

	public String getTitle() {
		return this.text;
	}

	public LinkType getLinkType() {
		return this.type;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	@Override
	public String toString() {
		// Only whether an image exists is printed, not its URL. The type must not be null.
		return String.format("ContentWebResourceHit [text: %s, link: %s, image: %b, type: %s]", this.text, this.link, imageUrl != null, this.type.toString());
	}

	/**
	 * The kind of target the link points to.
	 */
	public enum LinkType {
		WEB_PAGE, YOUTUBE_VIDEO, IMDB_PAGE
	}

}
