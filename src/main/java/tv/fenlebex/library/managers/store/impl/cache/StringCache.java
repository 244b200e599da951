/*
 * Keeps a list of strings in a raw DefaultNextList and returns it as the cache object.
 * createFromJsonArray parses a JSON array of strings with Gson and passes the result to setList.
 * getImages reports null.
 */
package tv.fenlebex.library.managers.store.impl.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class StringCache extends DefaultNextList {

    public StringCache() {

    }

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return getStrings();
    }

    /**
     * Because the base class is raw, the list comes back as List<String> without a compile-time
     * check on its elements.
     */
    public List<String> getStrings() throws NoUserLoggedInException {
        return getList();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        setList(new Gson().<List<String>>fromJson(json, new TypeToken<List<String>>() {
        }.getType()));
    }

    @Override
    public List<Image> getImages() {
        return null;
    }
}
