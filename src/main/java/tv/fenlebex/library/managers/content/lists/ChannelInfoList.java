/*
 * Raw-typed list of channel infos filled by parsing a JSON array with Gson; getCacheObject returns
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
import tv.fenlebex.library.managers.content.api.channel.model.ChannelInfo;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * A class representing the list of {@link tv.fenlebex.library.managers.content.api.channel.model.ChannelInfo}
 * objects.
 */
public class ChannelInfoList extends DefaultNextList {

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return this.getChannelInfos();
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    public List<ChannelInfo> getChannelInfos() throws NoUserLoggedInException {
        // getList is raw here, so the elements are whatever was last set, which is ChannelInfo
        // objects after createFromJsonArray.
        return this.getList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // ChannelInfo objects rather than generic maps.
        Type listType = new TypeToken<List<ChannelInfo>>() { }.getType();
        // Replaces any previous content; Gson returns null for empty input, and that null becomes
        // the list.
        this.setList((List)gson.fromJson(json, listType));
    }
}
