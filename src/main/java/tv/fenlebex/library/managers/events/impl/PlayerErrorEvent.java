/*
 * Carries the Throwable of a PLAYER_ERROR or PIP_PLAYER_ERROR; only the EventType tells which
 * player failed.
 */
package tv.fenlebex.library.managers.events.impl;

/**
 * Sent with PLAYER_ERROR and PIP_PLAYER_ERROR.
 */
public class PlayerErrorEvent extends Event {

	private final Throwable error;

	public PlayerErrorEvent(Throwable error) {
		this.error = error;
	}

	public Throwable getError() {
		return error;
	}
}
