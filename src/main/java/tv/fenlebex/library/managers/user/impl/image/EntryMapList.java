/*
 * Wraps a list of users as an image source: getImages builds an avatar Image for each user that
 * has an avatar resource link, and the cache object is a map from profile id to user, rebuilt from
 * the current list on every call. Building from a JSON array always throws
 * MethodNotSupportedException, so this list cannot be filled from JSON here.
 */
package tv.fenlebex.library.managers.user.impl.image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;

public class EntryMapList extends DefaultNextList<User, Object>
{
    @Override
    public Object getCacheObject() throws NoUserLoggedInException
    {
        return getEntryMap();
    }

    @Override
    public List<Image> getImages()
    {
        List<Image> images = new ArrayList<>();
        for (User user : getList())
        {
            if (user.getAvatarResourceLink() != null)
            {
                images.add(new Image(user.getAvatarResourceLink(), user.getAvatarUrl()));
            }
        }
        return images;
    }

    public Map<Long, User> getEntryMap()
    {
        Map<Long, User> entries = new HashMap<>();
        for (User user : getList())
        {
            // Users that share a profile id collapse into one entry, and the later one in the list
            // wins.
            entries.put(user.getProfileId(), user);
        }
        return entries;
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException
    {
        throw new MethodNotSupportedException("Method is not supported.");
    }
}
