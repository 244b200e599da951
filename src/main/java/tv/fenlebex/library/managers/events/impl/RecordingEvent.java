/*
 * Describes one recording, by recording id, channel id and RecordingType, for RECORDING_STARTED,
 * RECORDING_STOPPED and RECORDING_DELETED listeners; only the EventType tells which of the three
 * happened.
 */
package tv.fenlebex.library.managers.events.impl;

import tv.fenlebex.library.managers.content.api.recording.RecordingType;

/**
 * Sent with RECORDING_STARTED, RECORDING_STOPPED and RECORDING_DELETED.
 */
public class RecordingEvent extends Event {

	private final String recordingId;
	private final String channelId;
	private final RecordingType recordingType;

	/**
	 * Values are stored as given; none is checked.
	 */
	public RecordingEvent(String recordingId, String channelId, RecordingType recordingType) {
		this.recordingId = recordingId;
		this.channelId = channelId;
		this.recordingType = recordingType;
	}

	public String getRecordingId() {
		return recordingId;
	}

	public String getChannelId() {
		return channelId;
	}

	public RecordingType getRecordingType() {
		return recordingType;
	}
}
