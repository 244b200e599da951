package tv.fenlebex.library.managers.content.api.channel.details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's own record for one channel, as kept by the middleware's channel-change list: when
 * the channel was last tuned, where playback stood, and the chosen audio and subtitle languages.
 */
public class ChannelDetails implements Serializable {

    @SerializedName("id") private Long id;
    /**
     * Epoch milliseconds of the last channel change to this channel.
     */
    @SerializedName("changeTime") private Long changeTime;
    /**
     * Last playback position in milliseconds, null when playback was live.
     */
    @SerializedName("position") private Long position;
    @SerializedName("defaultLanguage") private String defaultLanguage;
    @SerializedName("audioLanguage") private String audioLanguage;
    @SerializedName("subtitleLanguage") private String subtitleLanguage;

    public Long getId() {
        return id;
    }

    public Long getChangeTime() {
        return changeTime;
    }

    public Long getPosition() {
        return position;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public String getAudioLanguage() {
        return audioLanguage;
    }

    public String getSubtitleLanguage() {
        return subtitleLanguage;
    }
}
