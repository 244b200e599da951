/*
 * Holds search hits as a list that serves its contents as the cache object and is rebuilt from a
 * JSON array string with Gson; it offers no images.
 */
package tv.fenlebex.library.managers.youtube.search;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.search.model.mw.SearchHit;

public class CachedItemList extends DefaultNextList<SearchHit, Object> {

    @Override
    public List<Image> getImages() {
        // Returns null rather than an empty list, so callers must check.
        return null;
    }

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return getCachedItems();
    }

    public List<SearchHit> getCachedItems() throws NoUserLoggedInException {
        return getList();
    };

    @Override
    public void createFromJsonArray(String m) throws MethodNotSupportedException {
        final Gson gson = new Gson();
        // The anonymous TypeToken keeps SearchHit as the element type at runtime, so Gson builds
        // SearchHit objects; malformed JSON throws Gson's own exception.
        setList((List<SearchHit>) gson.fromJson(m, new TypeToken<List<SearchHit>>(){}.getType()));
    }
}
