/*
 * Mutable holder for what a device is playing, handed to DeviceListener.onPlaybackChanged. Setters
 * that return this can be chained, for example new DevicePlayback().setLabel(l).setVolume(v), and
 * update replaces the item and timing in one call. Title and label start empty and the numbers
 * start at zero, while mediaItem, mediaDetails and sessionId start null.
 */
package tv.fenlebex.library.managers.device.api;

import java.io.Serializable;

import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.media.api.model.details.MediaResource;

/**
 * Playback values of a device: volume, title, position, duration, label
 * and the played media.
 * 
 * @see DeviceListener#onPlaybackChanged(DevicePlayback)
 */
public class DevicePlayback implements Serializable {

	/**
	 * Stays null until update is called; update is the only method that sets it.
	 */
	private Long sessionId;
	private ContentType mediaItem;
	private float volume = 0;
	private String title = "";
	private long position = 0;
	private long duration = 0;
	private String label = "";
	private MediaResource mediaDetails;

	public DevicePlayback() {
	}

	/**
	 * Leaves label and volume unchanged, so set those through setLabel and setVolume.
	 */
	public DevicePlayback update(String title, ContentType mediaItem, MediaResource mediaDetails, long position, long duration, Long sessionId) {
		this.title = title;
		this.mediaItem = mediaItem;
		this.mediaDetails = mediaDetails;
		this.position = position;
		this.duration = duration;
		this.sessionId = sessionId;
		return this;
	}

	public DevicePlayback setLabel(String label) {
		this.label = label;
		return this;
	}

	public DevicePlayback setVolume(float volume) {
		this.volume = volume;
		return this;
	}

	/**
	 * Changes only the title and the item; mediaDetails, position and duration keep their earlier
	 * values.
	 */
	public void setItem(String title, ContentType mediaItem) {
		this.title = title;
		this.mediaItem = mediaItem;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public void setMediaDetails(MediaResource mediaDetails) {
		this.mediaDetails = mediaDetails;
	}

	public Long getSessionId() {
		return sessionId;
	}

	/**
	 * Copies every field except sessionId, which keeps this instance's own value.
	 */
	public void copyFrom(DevicePlayback playback) {
		this.title = playback.title;
		this.mediaItem = playback.mediaItem;
		this.mediaDetails = playback.mediaDetails;
		this.duration = playback.duration;
		this.position = playback.position;
		this.label = playback.label;
		this.volume = playback.volume;
	}

	public float getVolume() {
		return volume;
	}

	public String getTitle() {
		return title;
	}

	public long getPosition() {
		return position;
	}

	public long getDuration() {
		return duration;
	}

	public String getLabel() {
		return label;
	}

	public ContentType getMediaItem() {
		return mediaItem;
	}
}
