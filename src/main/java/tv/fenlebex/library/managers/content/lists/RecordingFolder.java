/*
 * List of series infos cached as a SeriesRecordingMap instead of a list. getCacheObject calls
 * buildRecordingFolder, which builds a new map on each call by adding every item in list order.
 * Images are an empty list, and building from a JSON array is not supported.
 */
package tv.fenlebex.library.managers.content.lists;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.content.api.recording.details.SeriesInfo;
import tv.fenlebex.library.managers.content.api.recording.entries.SeriesRecordingMap;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * A list of {@link SeriesInfo} items, converted to a {@link SeriesRecordingMap}.
 */
public class RecordingFolder extends DefaultNextList<SeriesInfo, Object> {

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return buildRecordingFolder();
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    public SeriesRecordingMap buildRecordingFolder() throws NoUserLoggedInException {

        // Each call starts from an empty map, so earlier results are never changed.
        SeriesRecordingMap recordingFolder = new SeriesRecordingMap();

        for (SeriesInfo si : this.getList()) {
            // Items are added one by one in list order; how repeats combine is left to
            // addRecording.
            recordingFolder.addRecording(si);
        }

        return recordingFolder;
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // Always throws, whatever the input.
        throw new MethodNotSupportedException("Method is not supported.");
    }
}
