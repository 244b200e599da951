/*
 * Cached list of UserDevice records parsed from a JSON array with Gson. Both getDevices and
 * getCacheObject return the list held by DefaultNextList, and getImages always returns a new empty
 * list.
 */
package tv.fenlebex.library.managers.device.info;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.device.api.model.UserDevice;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class DeviceListCache extends DefaultNextList {
    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return getDevices();
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    public List<UserDevice> getDevices() throws NoUserLoggedInException {
        return this.getList();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // The TypeToken keeps the List<UserDevice> element type, so Gson builds UserDevice objects
        // instead of generic maps.
        Type listType = new TypeToken<List<UserDevice>>() {}.getType();
        List _list = (new Gson()).fromJson(json, listType);
        // For a null or empty json string Gson returns null, and that null is passed to setList.
        this.setList(_list);
    }
}
