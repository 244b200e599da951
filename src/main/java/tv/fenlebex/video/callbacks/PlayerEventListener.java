package tv.fenlebex.video.callbacks;

/**
 * Receives what happens to the playback and to the seek bar of an info bar.
 */
public interface PlayerEventListener {

    void onPlaybackEnded();

    /**
     * The user started to drag the seek bar.
     */
    void onSeekStarted();

    /**
     * The user moves the seek bar; progress is in seconds from the program start.
     */
    void onSeekProgressChanged(int progress);

    /**
     * The user let go of the seek bar.
     */
    void onSeekFinished();

    /**
     * The user asks to continue at position, in seconds from the program start.
     */
    void onSeekTo(int position);

    void onBufferingChanged(boolean bufferingStarted);
}
