/*
 * Holds avatar entries parsed from a JSON array and exposes them two ways: as the cache object,
 * and as Image entries (resource link plus name) for each avatar that has a resource link.
 * createFromJsonArray replaces the whole list with whatever Gson parses.
 */
package tv.fenlebex.library.managers.user.impl.image;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.Avatar;

public class ImageList extends DefaultNextList<Avatar, Object>
{
    @Override
    public Object getCacheObject() throws NoUserLoggedInException
    {
        return getEntries();
    }

    @Override
    public List<Image> getImages()
    {
        List<Image> images = new ArrayList<>();
        for (Avatar camera : getList())
        {
            if (camera.getResourceLink() != null)
            {
                images.add(new Image(camera.getResourceLink(), camera.getName()));
            }
        }
        return images;
    }

    public List<Avatar> getEntries() throws NoUserLoggedInException
    {
        return getList();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException
    {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Avatar
        // objects rather than generic maps; a JSON null input yields null, which is then stored as
        // the list.
        List<Avatar> restApiEntries = gson.fromJson(json, new TypeToken<List<Avatar>>()
        {
        }.getType());

        setList(restApiEntries);
    }
}
