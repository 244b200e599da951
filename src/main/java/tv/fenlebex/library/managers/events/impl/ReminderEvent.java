/*
 * Immutable payload of a reminder event, naming the program and its channel by id; both values are
 * fixed in the constructor and only read afterwards.
 */
package tv.fenlebex.library.managers.events.impl;

/**
 * Sent with REMINDER_ADDED and REMINDER_REMOVED.
 */
public class ReminderEvent extends Event {

	private final String programId;
	private final String channelId;

	public ReminderEvent(String programId, String channelId) {
		this.programId = programId;
		this.channelId = channelId;
	}

	public String getProgramId() {
		return programId;
	}

	public String getChannelId() {
		return channelId;
	}
}
