package tv.fenlebex.video.listeners;

/**
 * Told when the user moves to another row of a channel list.
 */
public interface ProgressListener {

    void onPositionChanged(String channelId, int position);
}
