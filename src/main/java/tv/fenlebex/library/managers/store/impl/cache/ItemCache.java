/*
 * Keeps the subscription products in a DefaultNextList and returns them as the cache object.
 * createFromJsonArray parses a JSON array into SubscriptionProduct objects with Gson and hands the
 * list to setList. getImages reports null.
 */
package tv.fenlebex.library.managers.store.impl.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class ItemCache extends DefaultNextList<SubscriptionProduct, Object> {

    public ItemCache() {

    }

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return getItems();
    }

    public List<SubscriptionProduct> getItems() {
        return getList();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds SubscriptionProduct objects instead of generic maps.
        setList(new Gson().<List<SubscriptionProduct>>fromJson(json, new TypeToken<List<SubscriptionProduct>>() {
        }.getType()));
    }

    @Override
    public List<Image> getImages() {
        return null;
    }
}
