/*
 * Playout kinds, each with the string that Gson maps it to.
 */
package tv.fenlebex.library.managers.messaging.model;

import com.google.gson.annotations.SerializedName;

public enum PlayoutType {

    @SerializedName("live-channel-change") LIVE_CHANNEL_CHANGE,
    @SerializedName("vod-movie-playout") VOD_MOVIE_PLAYOUT,
    @SerializedName("recording-playout") RECORDING_PLAYOUT
}
