// Stand-in for the Google Cast SDK (play-services-cast), which is not served here: only the
// members the app calls.
package com.google.android.gms.cast;

/**
 * What a device's media player is doing: its state, the loaded media and the stream position in
 * milliseconds.
 */
public final class MediaStatus {

    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    final int playerState;
    final MediaInfo mediaInfo;
    final long streamPosition;

    MediaStatus(int playerState, MediaInfo mediaInfo, long streamPosition) {
        this.playerState = playerState;
        this.mediaInfo = mediaInfo;
        this.streamPosition = streamPosition;
    }

    public int getPlayerState() {
        return playerState;
    }
}
