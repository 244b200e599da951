/*
 * List of channel expirations cached as a map from channel id to expiration. getCacheObject
 * returns toRecordingMap, which is rebuilt on each call. Images are an empty list, and building
 * from a JSON array is not supported.
 */
package tv.fenlebex.library.managers.content.lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.content.api.recording.details.ChannelExpiration;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Represents a <i>mapping</i> of channel id-s to {@link ChannelExpiration} items.
 */
public class RecordingMap extends DefaultNextList<ChannelExpiration, Object> {

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return this.toRecordingMap();
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    public Map<String, ChannelExpiration> toRecordingMap() throws NoUserLoggedInException {
        // A new map is built on every call.
        Map<String, ChannelExpiration> map = new HashMap<>();

        for (ChannelExpiration ce : this.getList()) {
            // A repeated channel id keeps the last expiration, so the map can hold fewer entries
            // than the list.
            map.put(ce.getChannelId(), ce);
        }

        return map;
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // Always throws, whatever the input.
        throw new MethodNotSupportedException("Method is not supported.");
    }
}
