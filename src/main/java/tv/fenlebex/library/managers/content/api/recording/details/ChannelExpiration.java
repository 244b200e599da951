package tv.fenlebex.library.managers.content.api.recording.details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * ChannelExpiration class
 */
public class ChannelExpiration implements Serializable {

    /**
     * Returns the expiration
     *
     * @return
     */
    public int getExpiration() {
        return expiration;
    }
    /**
     * Returns the channelId
     *
     * @return
     */
    public String getChannelId() {
        return channelId;
    }

    /**
     * Returns how far back the channel can be watched, in seconds
     *
     * @return
     */
    public int getTimeshiftWindow() {
        return timeshiftWindow;
    }

    /**
     * Defaults to 0, and channelId to null, when the key is absent from the JSON.
     */
    @SerializedName("expiration")
    int expiration;
    @SerializedName("channelId")
    String channelId;
    @SerializedName("timeshiftWindow")
    int timeshiftWindow;
}
