/*
 * Describes a series recording on one channel, with its series uid, channel id and recorded
 * episodes, all filled by Gson from JSON.
 */
package tv.fenlebex.library.managers.content.api.recording.details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * SeriesInfo class
 */
public class SeriesInfo implements Serializable {

    /**
     * Returns the series Uid
     *
     * @return
     */
    public String getSeriesUid() {
        return seriesUid;
    }
    /**
     * Returns the channel Id
     *
     * @return
     */
    public String getChannelId() {
        return channelId;
    }

    @SerializedName("seriesUid")
    private String  seriesUid;
    @SerializedName("channelId")
    private String  channelId;

    /**
     * Null when the JSON has no episodes key; SeriesRecordingItem reads the first entry's title,
     * and SeriesRecordingMap copies each entry's recording id.
     */
    @SerializedName("episodes")
    private List<RecordingInfo> episodes;

    public List<RecordingInfo> getEpisodes() {
        return episodes;
    }

}
