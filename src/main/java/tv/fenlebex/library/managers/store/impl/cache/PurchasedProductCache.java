/*
 * Keeps the user's purchased products in a DefaultNextList. getCacheObject hands out that same
 * list. createFromJsonArray replaces the whole list with one parsed by Gson from a JSON array.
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

/**
 * Keeps the user's PurchasedProduct entries and can rebuild them from a JSON array.
 */
public class PurchasedProductCache extends DefaultNextList<PurchasedProduct, Object> {

    public PurchasedProductCache() {

    }

    /**
     * Exposes the same list as getPurchasedProducts, typed as Object.
     */
    @Override
    public Object getCacheObject() throws NoUserLoggedInException {
        return getPurchasedProducts();
    }

    public List<PurchasedProduct> getPurchasedProducts() {
        return getList();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // The anonymous TypeToken subclass keeps the element type, so Gson builds PurchasedProduct
        // objects rather than generic maps.
        setList(new Gson().<List<PurchasedProduct>>fromJson(json, new TypeToken<List<PurchasedProduct>>() {
        }.getType()));
    }

    @Override
    public List<Image> getImages() {
        // Returns null instead of an empty list, so callers of getImages get no list at all.
        return null;
    }
}
