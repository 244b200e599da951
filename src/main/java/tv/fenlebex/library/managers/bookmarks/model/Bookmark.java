/*
 * Serializable bookmark record of type, content id, offset and creation time, made by setBookmark
 * or read from JSON; it has no setters.
 */
package tv.fenlebex.library.managers.bookmarks.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 *
 * Bookmark implementation
 *
 */
@SuppressWarnings("serial")
public class Bookmark implements Serializable {

	/**
	 * Field names map to JSON keys through Gson. For bookmarks made by setBookmark, created holds
	 * Clock.currentTimeMillis().
	 */
	@SerializedName("type")
	private BookmarkType type;
	@SerializedName("contentUid")
	private String contentUid;
	@SerializedName("offset")
	private int offset;
	@SerializedName("created")
	private long created;

	public Bookmark(BookmarkType type, String contentUid, int offset, long created) {
		super();
		this.type = type;
		this.contentUid = contentUid;
		this.offset = offset;
		this.created = created;
	}

	public String getContentUid() {
		return contentUid;
	}

	public long getCreated() {
		return created;
	}

	public int getOffset() {
		return offset;
	}

	public BookmarkType getType() {
		return type;
	}
}
