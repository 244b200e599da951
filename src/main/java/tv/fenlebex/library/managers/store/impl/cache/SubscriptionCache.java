/*
 * Keeps the user's subscriptions in a raw DefaultNextList and returns them as the cache object.
 * createFromJsonArray parses a JSON array into Subscription objects with Gson and passes them to
 * setList. getImages returns null.
 */
package tv.fenlebex.library.managers.store.impl.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class SubscriptionCache extends DefaultNextList {

    public SubscriptionCache() {

    }

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return getSubscriptions();
    }

    /**
     * Because the base class is raw, getList's result is returned as List<Subscription> unchecked;
     * its elements are what createFromJsonArray parsed.
     */
    public List<Subscription> getSubscriptions() throws NoUserLoggedInException {
        return getList();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // The anonymous TypeToken subclass preserves List<Subscription> at runtime, so Gson
        // creates Subscription instances rather than maps.
        setList(new Gson().<List<Subscription>>fromJson(json, new TypeToken<List<Subscription>>() {
        }.getType()));
    }

    @Override
    public List<Image> getImages() {
        return null;
    }
}
