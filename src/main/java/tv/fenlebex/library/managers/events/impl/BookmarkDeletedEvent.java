/*
 * Identifies a deleted bookmark by content uid and offset for BOOKMARK_DELETED listeners.
 */
package tv.fenlebex.library.managers.events.impl;

/**
 * Sent with BOOKMARK_DELETED.
 */
public class BookmarkDeletedEvent extends Event {

	/**
	 * Public field; only the offset has a getter.
	 */
	public final String contentUid;
	private final long offset;

	public BookmarkDeletedEvent(String contentUid, long offset) {
		this.contentUid = contentUid;
		this.offset = offset;
	}

	public long getOffset() {
		return offset;
	}
}
