/*
 * List of channels cached as a map from Long id to channel instead of as a list. getCacheObject
 * returns toMapByLongId, which is rebuilt on each call. Images are an empty list, and building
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
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Represents a <i>mapping</i> of numeric channel id-s to {@link Channel} items.
 */
public class ChannelIdMap extends DefaultNextList<Channel, Object> {

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return this.toMapByLongId();
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    public Map<Long, Channel> toMapByLongId() {
        Map<Long, Channel> map = new HashMap<>();

        for (Channel cs : this.getList()) {
            // Repeated ids keep the last channel, so the map can be smaller than the list.
            map.put(Long.valueOf(cs.getId()), cs);
        }

        return map;
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // Always throws, whatever the input.
        throw new MethodNotSupportedException("Method is not supported.");
    }
}
