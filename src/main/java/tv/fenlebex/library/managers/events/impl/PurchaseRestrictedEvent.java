/*
 * Tells PURCHASE_RESTRICTED_PROGRAM_SHOWN listeners which content, by id and type, was shown while
 * restricted, and its Availability status.
 */
package tv.fenlebex.library.managers.events.impl;

import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.store.api.model.Availability;

/**
 * Sent with PURCHASE_RESTRICTED_PROGRAM_SHOWN.
 */
public class PurchaseRestrictedEvent extends Event {

	/**
	 * The content's purchase availability when the event was built; stored as given.
	 */
	private final Availability status;
	private final String contentId;
	private final ContentType contentType;

	public PurchaseRestrictedEvent(Availability status, String contentId, ContentType contentType) {
		this.status = status;
		this.contentId = contentId;
		this.contentType = contentType;
	}

	public Availability getStatus() {
		return status;
	}

	public String getContentId() {
		return contentId;
	}

	public ContentType getContentType() {
		return contentType;
	}
}
