/*
 * Wraps a SeriesRecordingItem to expose its series uid, channel id and title, and turns its stored
 * episode ids into full recordings. Those lookups go through the RecordingManager singleton one id
 * at a time, so each call to getRecordings repeats them and reflects the manager's current data.
 */
package tv.fenlebex.library.managers.content.api.recording.entries;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.content.api.recording.RecordingNotFoundException;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Represents a series recording item
 */

public class SeriesRecordingDetails implements Serializable {

    @SerializedName("seriesRecordingInfo")
    private SeriesRecordingItem seriesRecording;

    /**
     * Constructor
     *
     * @param seriesRecording
     */
    public SeriesRecordingDetails(SeriesRecordingItem seriesRecording) {
        this.seriesRecording = seriesRecording;
    }

    public String getSeriesUid() {
        return seriesRecording.getSeriesUid();
    }

    public String getChannelId() {
        return seriesRecording.getChannelId();
    }

    public List<RecordingItem> getRecordings() throws RestApiException, NoUserLoggedInException {
        List<String> episodeIds = seriesRecording.getEpisodes();
        List<RecordingItem> seriesRecordings = new ArrayList<>();
        // The result keeps the order of the episode ids, and an id the manager cannot find is
        // dropped, so three ids with one unknown give two items. RestApiException and
        // NoUserLoggedInException stop the loop and propagate to the caller.
        for (String id : episodeIds) {
            try {
                RecordingItem item = RecordingManager.getInstance().getRecording(id);
                seriesRecordings.add(item);
            } catch (RecordingNotFoundException rne) {
                // episodes that cannot be found are skipped
            }
        }

        return seriesRecordings;
    }

    public String getTitle() {
        return seriesRecording.getTitle();
    }
}
