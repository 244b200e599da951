/*
 * Describes one YouTube video inside a search hit, with fields Gson maps from JSON keys of the
 * same names and plain getters and setters. Its thumbnail goes through the shared ImageCache, so
 * callers only supply the target view and a callback.
 */
package tv.fenlebex.library.managers.search.model;

import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.managers.theme.impl.ImageCache;
import tv.fenlebex.library.managers.rest.api.ImageCallback;

public class YouTubeVideo implements Serializable {

	@SerializedName("imageUrl")
	private String imageUrl;
	@SerializedName("title")
	private String title;
	@SerializedName("description")
	private String description;
	@SerializedName("publishDate")
	private Date publishDate;
	@SerializedName("id")
	private String id;

	public Date getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(Date publishDate) {
		this.publishDate = publishDate;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Loads the image in the image view.
	 * 
	 * @param iv the {@link ImageView} to load image in
	 * @param callback the {@link ImageCallback}
	 */
	public void loadImage(ImageView iv, ImageCallback callback) {
		// The stored URL is passed on unchanged, tagged with ImageConstants.YOUTUBE_VIDEO, and the
		// view and callback are handed to ImageCache as given.
		ImageCache.getInstance().display(this.getImageUrl(), ImageConstants.YOUTUBE_VIDEO, iv, callback);
	}
}
