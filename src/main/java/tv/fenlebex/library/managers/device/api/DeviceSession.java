/*
 * Immutable session record of a name, a media type, an id and a timestamp, all set once in the
 * constructor and read through getters. Every field is a reference type, so any of them may be
 * null.
 */
package tv.fenlebex.library.managers.device.api;

import tv.fenlebex.library.managers.media.api.model.ContentType;

public class DeviceSession {

	private String name;
	private ContentType mediaType;
	private Long id;
	private Long timestamp;

	public DeviceSession(String name, ContentType mediaType, Long id, Long timestamp) {
		this.name = name;
		this.mediaType = mediaType;
		this.id = id;
		this.timestamp = timestamp;
	}

	public String getName() {
		return name;
	}
	public Long getId() {
		return id;
	}

	public ContentType getMediaType() {
		return mediaType;
	}

	public Long getTimestamp() {
		return timestamp;
	}
}
