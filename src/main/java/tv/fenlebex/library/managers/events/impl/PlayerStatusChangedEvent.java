/*
 * Carries a player's new PlayerAction status with the uid and type of its content; the same class
 * serves the main and PiP player, told apart by EventType.
 */
package tv.fenlebex.library.managers.events.impl;

import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerAction;
import tv.fenlebex.library.managers.media.api.model.ContentType;

/**
 * Sent with PLAYER_STATUS_CHANGED and PIP_PLAYER_STATUS_CHANGED. The stop reason is null unless
 * the status change had a cause.
 */
public class PlayerStatusChangedEvent extends Event {

	/**
	 * PARENTAL_CONTROL is the one cause a stop can report.
	 */
	public enum Cause {
		PARENTAL_CONTROL
	}

	private final PlayerAction status;
	private final Cause stopReason;
	private final String contentUid;
	private final ContentType contentType;

	/**
	 * For status changes without a cause: delegates with a null stop reason.
	 */
	public PlayerStatusChangedEvent(PlayerAction status, String contentUid, ContentType contentType) {
		this(status, null, contentUid, contentType);
	}

	public PlayerStatusChangedEvent(PlayerAction status, Cause stopReason, String contentUid, ContentType contentType) {
		this.status = status;
		this.stopReason = stopReason;
		this.contentUid = contentUid;
		this.contentType = contentType;
	}

	public PlayerAction getStatus() {
		return status;
	}

	/**
	 * Null for events built with the three-argument constructor.
	 */
	public Cause getStopReason() {
		return stopReason;
	}

	public String getContentUid() {
		return contentUid;
	}

	public ContentType getContentType() {
		return contentType;
	}
}
