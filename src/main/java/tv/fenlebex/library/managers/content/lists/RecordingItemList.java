/*
 * Typed list of recording infos whose cache object is the list itself. It cannot be built from a
 * JSON array, and images are a new empty list on each call.
 */
package tv.fenlebex.library.managers.content.lists;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.content.api.recording.details.RecordingInfo;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * A list of {@link RecordingInfo} items.
 */
public class RecordingItemList extends DefaultNextList<RecordingInfo, Object> {

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return this.getRecordingItems();
    }

    @Override
    public List<Image> getImages() {
        // Never null; a new empty list on each call.
        return new ArrayList<>();
    }

    public List<RecordingInfo> getRecordingItems() throws NoUserLoggedInException {
        return this.getList();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // Always throws, whatever the input.
        throw new MethodNotSupportedException("Method is not supported.");
    }
}
