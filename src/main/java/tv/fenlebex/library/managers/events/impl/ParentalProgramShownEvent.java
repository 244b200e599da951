/*
 * Tells PARENTAL_PROGRAM_SHOWN listeners which content was shown, as a content type plus id, both
 * in public final fields.
 */
package tv.fenlebex.library.managers.events.impl;

import tv.fenlebex.library.managers.media.api.model.ContentType;

/**
 * Sent with PARENTAL_PROGRAM_SHOWN.
 */
public class ParentalProgramShownEvent extends Event {

	public final ContentType contentType;
	public final String contentId;

	public ParentalProgramShownEvent(ContentType contentType, String contentId) {
		this.contentType = contentType;
		this.contentId = contentId;
	}
}
