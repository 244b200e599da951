/*
 * List of channel details that is cached as a map instead of a list. getCacheObject returns
 * toChannelMap, keyed by each item's id turned into a string. Images are an empty list, and
 * building from a JSON array is not supported.
 */
package tv.fenlebex.library.managers.content.lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.content.api.channel.details.ChannelDetails;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Represents a <i>mapping</i> of channel id-s to {@link ChannelDetails} items.
 */
public class ChannelByIdMap extends DefaultNextList<ChannelDetails, Object> {

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return this.toChannelMap();
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    public Map<String, ChannelDetails> toChannelMap() {
        // A new map is built on every call.
        Map<String, ChannelDetails> map = new HashMap<>();

        for (ChannelDetails cd : this.getList()) {
            // An item whose id string repeats replaces the earlier one, so the map can hold fewer
            // entries than the list.
            map.put(String.valueOf(cd.getId()), cd);
        }

        return map;
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // Always throws, whatever the input.
        throw new MethodNotSupportedException("Method is not supported.");
    }
}
