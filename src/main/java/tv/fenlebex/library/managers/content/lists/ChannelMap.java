/*
 * List of channel summaries cached as a map from their string id to the summary. getCacheObject
 * returns toMapById, which is rebuilt on each call. Images are an empty list, and building from a
 * JSON array is not supported.
 */
package tv.fenlebex.library.managers.content.lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.content.api.channel.data.ChannelSummary;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Represents a <i>mapping</i> of channel id-s to {@link ChannelSummary} items.
 */
public class ChannelMap extends DefaultNextList<ChannelSummary, Object> {

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return this.toMapById();
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    public Map<String, ChannelSummary> toMapById() {
        // A new map is built on every call.
        Map<String, ChannelSummary> map = new HashMap<>();

        for (ChannelSummary cs : this.getList()) {
            // Ids are used as they are; a repeated id keeps the last summary, so the map can be
            // smaller than the list.
            map.put(cs.getId(), cs);
        }

        return map;
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // Always throws, whatever the input.
        throw new MethodNotSupportedException("Method is not supported.");
    }
}
