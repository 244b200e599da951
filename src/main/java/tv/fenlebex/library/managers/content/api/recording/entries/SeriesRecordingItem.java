/*
 * Series recording entry built from a SeriesInfo: it copies the series uid and channel id, takes a
 * display title from the first episode, and keeps a mutable list of episode ids that callers fill
 * through getEpisodes.
 */
package tv.fenlebex.library.managers.content.api.recording.entries;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.content.api.recording.details.SeriesInfo;

/**
 * Represents a series recording item
 */

public class SeriesRecordingItem implements Serializable {

    @SerializedName("seriesUid")
    private String seriesUid;

    @SerializedName("channelId")
    private String channelId;

    @SerializedName("title")
    private String  title;

    @SerializedName("episodes")
    private List<String> episodes;

    /**
     * Constructor
     *
     * @param seriesInfo
     */
    public SeriesRecordingItem(SeriesInfo seriesInfo) {
        this.seriesUid = seriesInfo.getSeriesUid();
        this.channelId = seriesInfo.getChannelId();
        // The title stays null when the SeriesInfo has a null or empty episode list.
        if (seriesInfo.getEpisodes() != null && !seriesInfo.getEpisodes().isEmpty())
            this.title = seriesInfo.getEpisodes().get(0).getTitle();
        // Starts empty even when the SeriesInfo has episodes; SeriesRecordingMap.addRecording adds
        // their ids afterwards through the list that getEpisodes returns.
        this.episodes = new ArrayList<>();
    }

    public String getSeriesUid() {
        return seriesUid;
    }

    public String getChannelId() {
        return channelId;
    }

    public List<String> getEpisodes() {
        return episodes;
    }

    public String getTitle() {
        return title;

    }
}
