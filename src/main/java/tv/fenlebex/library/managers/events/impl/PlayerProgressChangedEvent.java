package tv.fenlebex.library.managers.events.impl;

/**
 * Sent with PLAYER_PROGRESS_CHANGED and PIP_PLAYER_PROGRESS_CHANGED, in seconds. The buffer
 * position is -1 when there is none. The program id is null except for live programs.
 */
public class PlayerProgressChangedEvent extends Event {

	private final long position;
	private final long bufferPosition;
	private final long duration;
	private final String contentUid;
	private final String programId;

	public PlayerProgressChangedEvent(long position, long bufferPosition, long duration, String contentUid) {
		this(position, bufferPosition, duration, contentUid, null);
	}

	public PlayerProgressChangedEvent(long position, long bufferPosition, long duration, String contentUid, String programId) {
		this.position = position;
		this.bufferPosition = bufferPosition;
		this.duration = duration;
		this.contentUid = contentUid;
		this.programId = programId;
	}

	public long getPosition() {
		return position;
	}

	public long getBufferPosition() {
		return bufferPosition;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentUid() {
		return contentUid;
	}

	public String getProgramId() {
		return programId;
	}
}
