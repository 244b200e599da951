/*
 * Raw-typed list of channel summaries parsed from a JSON array with Gson; getCacheObject returns
 * that list itself. Images are a new empty list on each call.
 */
package tv.fenlebex.library.managers.content.lists;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.content.api.channel.data.ChannelSummary;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * A list of {@link ChannelSummary} items.
 */
public class ChannelList extends DefaultNextList {

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return this.getChannels();
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    public List<ChannelSummary> getChannels() throws NoUserLoggedInException {
        // getList is raw, so the elements are whatever was last set, which is ChannelSummary
        // objects after createFromJsonArray.
        return this.getList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // Deserialize
        Gson gson = new Gson();
        // The TypeToken keeps the generic element type, so Gson builds ChannelSummary objects and
        // not generic maps.
        Type listType = new TypeToken<List<ChannelSummary>>() {
        }.getType();
        // Replaces any previous content; empty input gives Gson's null result as the list.
        this.setList((List) gson.fromJson(json, listType));
    }
}
