/*
 * Carries the new PlaybackState to MEDIA_PLAYER_STATE_CHANGED listeners, which cast the received
 * Event to read it through getState.
 */
package tv.fenlebex.library.managers.events.impl;

import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;

/**
 * Sent with MEDIA_PLAYER_STATE_CHANGED.
 */
public class PlayerStateChangedEvent extends Event {

	private final PlaybackState state;

	public PlayerStateChangedEvent(PlaybackState state) {
		this.state = state;
	}

	public PlaybackState getState() {
		return state;
	}
}
