/*
 * Carries the added Bookmark to BOOKMARK_ADDED listeners; the constructor stores whatever it is
 * given, null included.
 */
package tv.fenlebex.library.managers.events.impl;

import tv.fenlebex.library.managers.bookmarks.model.Bookmark;

/**
 * Sent with BOOKMARK_ADDED.
 */
public class BookmarkAddedEvent extends Event {

	private final Bookmark bookmark;

	public BookmarkAddedEvent(Bookmark bookmark) {
		this.bookmark = bookmark;
	}

	public Bookmark getBookmark() {
		return bookmark;
	}
}
