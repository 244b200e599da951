/*
 * Keeps series recordings in a map keyed by RecordingManager.buildKey of series uid and channel
 * id, which Gson serialises under seriesRecordingInfoMap. Adding builds a SeriesRecordingItem and
 * fills its episode id list; lookup and removal rebuild the key from the same two ids.
 */
package tv.fenlebex.library.managers.content.api.recording.entries;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.content.api.recording.details.RecordingInfo;
import tv.fenlebex.library.managers.content.api.recording.details.SeriesInfo;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Represents a recordings mapping
 */
public class SeriesRecordingMap implements Serializable {

    @SerializedName(value = "seriesRecordingInfoMap")
    Map<String, SeriesRecordingItem> seriesRecordingMap = new HashMap<>();

    /**
     * Adds a new series recording
     * episodes is a list of episode ids
     *
     * @param seriesInfo
     * @throws NoUserLoggedInException
     */
    public void addRecording(SeriesInfo seriesInfo) throws NoUserLoggedInException {
        CacheManager.getInstance();
        SeriesRecordingItem entry = new SeriesRecordingItem(seriesInfo);
        List<String> episodes = entry.getEpisodes();
        // The entry is stored before its ids are added, which works because getEpisodes returns
        // the entry's own list. Adding the same series and channel again replaces the earlier
        // entry with a fresh one.
        seriesRecordingMap.put(RecordingManager.buildKey(entry.getSeriesUid(), entry.getChannelId()), entry);
        for (RecordingInfo recordingInfo : seriesInfo.getEpisodes()) {
            // Skips repeated ids, so episodes a, b, a store a and b; this loop needs a non-null
            // episode list.
            if (!episodes.contains(recordingInfo.getRecordingId())) {
                episodes.add(recordingInfo.getRecordingId());
            }
        }
    }

    public Map<String, SeriesRecordingItem> getSeriesRecordingMap() {
        return seriesRecordingMap;
    }

    public boolean containsSeriesRecording(String seriesUid, String channelId) {
        return seriesRecordingMap.containsKey(RecordingManager.buildKey(seriesUid, channelId));
    }

    public void removeSeriesRecording(String seriesUid, String channelId) throws NoUserLoggedInException {
        // Removing a key that is not present leaves the map unchanged.
        SeriesRecordingItem item = seriesRecordingMap.remove(RecordingManager.buildKey(seriesUid, channelId));
    }
}
