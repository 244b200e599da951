/*
 * Keeps the available subscription packages in a typed DefaultNextList and returns them as the
 * cache object. createFromJsonArray turns a JSON array into SubscriptionPackage objects through
 * Gson and stores them with setList, and getImages reports null.
 */
package tv.fenlebex.library.managers.store.impl.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class SubscriptionPlanCache extends DefaultNextList<SubscriptionPackage, Object> {

    public SubscriptionPlanCache() {

    }

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return getSubscriptionPlans();
    }

    /**
     * The base class is typed on SubscriptionPackage, so getList already returns the right element
     * type without a cast.
     */
    public List<SubscriptionPackage> getSubscriptionPlans() throws NoUserLoggedInException {
        return getList();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // The TypeToken subclass keeps the element type of List<SubscriptionPackage> at runtime,
        // so Gson creates SubscriptionPackage objects instead of generic maps.
        setList(new Gson().<List<SubscriptionPackage>>fromJson(json,
                new TypeToken<List<SubscriptionPackage>>() {
                }.getType()));
    }

    @Override
    public List<Image> getImages() {
        return null;
    }
}
