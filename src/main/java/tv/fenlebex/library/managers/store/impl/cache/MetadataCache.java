/*
 * Keeps purchased-product metadata in a raw DefaultNextList and returns it as the cache object.
 * createFromJsonArray parses a JSON array into PurchasedProduct objects with Gson and passes the
 * list to setList. getImages reports null.
 */
package tv.fenlebex.library.managers.store.impl.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public class MetadataCache extends DefaultNextList {

    public MetadataCache() {

    }

    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return getMetadata();
    }

    /**
     * Because the base class is used raw, getList's result is returned as List<PurchasedProduct>
     * with no compile-time check; the elements have whatever type createFromJsonArray stored.
     */
    public List<PurchasedProduct> getMetadata() throws NoUserLoggedInException {
        return getList();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // The TypeToken carries the generic element type to Gson, which otherwise could not see it
        // after erasure.
        setList(new Gson().<List<PurchasedProduct>>fromJson(json,
                new TypeToken<List<PurchasedProduct>>() {
                }.getType()));
    }

    @Override
    public List<Image> getImages() {
        return null;
    }
}
