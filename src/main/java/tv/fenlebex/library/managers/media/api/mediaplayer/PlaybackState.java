package tv.fenlebex.library.managers.media.api.mediaplayer;

/**
 * Represents a state the player is in while playing media streams
 */
public enum PlaybackState {
    /**
     * Live streaming has no pause state of its own. Only timeshifted and on-demand streams have
     * one.
     */
    INIT,                     // Initial state, i.e. no stream is playing
    LIVE_STREAMING,           // Streaming a live TV channel
    TIMESHIFTED_STREAMING,    // Streaming a timeshifted TV channel
    TIMESHIFTED_PAUSE,        // Pausing a timeshifted TV channel
    ON_DEMAND_STREAMING,      // Streaming content on demand
    ON_DEMAND_PLAYOUT_PAUSE,  // Pausing content on demand
    TA_PLAYING                // Playing a TA item
}
