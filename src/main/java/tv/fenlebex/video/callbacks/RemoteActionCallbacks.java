package tv.fenlebex.video.callbacks;

import tv.fenlebex.library.managers.rest.api.ResponseCallback;

/**
 * Playback requests made from an info bar. Positions are in seconds.
 */
public interface RemoteActionCallbacks {

    /**
     * Moves the current playback to position.
     */
    void setBookmark(long position, ResponseCallback<Boolean> callback);

    /**
     * Plays the given content from position.
     */
    void setBookmarkForContent(String contentId, long position, ResponseCallback<Boolean> callback);

    /**
     * Plays the given channel live.
     */
    void setWatched(String channelId, ResponseCallback<Boolean> callback);

    /**
     * Drops the requests not carried out yet.
     */
    void release();
}
