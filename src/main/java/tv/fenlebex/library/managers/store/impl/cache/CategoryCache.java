/*
 * Keeps the category list in a DefaultNextList and hands that list out as the cache object. Unlike
 * the Gson-backed caches such as ItemCache, it rejects createFromJsonArray with
 * MethodNotSupportedException, so it cannot be rebuilt from a JSON string.
 */
package tv.fenlebex.library.managers.store.impl.cache;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.store.api.Category;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class CategoryCache extends DefaultNextList<Category, Object> {

    public CategoryCache() {

    }

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return getCategories();
    }

    public List<Category> getCategories() {
        return getList();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        throw new MethodNotSupportedException("Method is not supported.");
    }

    @Override
    public List<Image> getImages() {
        // No images belong to this cache, so null is returned rather than an empty list.
        return null;
    }
}
