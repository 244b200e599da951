package tv.fenlebex.video.playback;

/**
 * Kind of a selectable stream track.
 */
public enum TrackType {
    AUDIO,
    SUBTITLE
}
