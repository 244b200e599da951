/*
 * Declares the video-size, playback-state and error callbacks that ExoMediaPlayer implements and
 * passes, as itself, to its EventLogger.
 */
package library.exoimpl;

import com.google.android.exoplayer2.ExoPlaybackException;

public interface ExoPlayerEventInterface {
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    void onStateChanged(boolean playWhenReady, int playbackState);
    void onPlayerError(ExoPlaybackException error);
}
