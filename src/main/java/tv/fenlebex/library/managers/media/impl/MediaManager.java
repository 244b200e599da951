package tv.fenlebex.library.managers.media.impl;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.store.api.ProductNotFoundException;
import tv.fenlebex.library.managers.store.api.model.Availability;
import tv.fenlebex.library.managers.store.api.model.ContentType;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Singleton answering whether media can be watched live through the store's products
 */
public class MediaManager {

    private static MediaManager instance;

    public static synchronized MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        return instance;
    }

    /**
     * Any live product for the media whose availability is not UNAVAILABLE is enough. Media
     * without any product, or unknown media, has none.
     */
    public boolean hasLiveProduct(String mediaId) throws NoUserLoggedInException, RestApiException {
        try {
            return CollectionUtils.anyMatch(StoreManager.getInstance().getProductsForId(mediaId, ContentType.LIVE), new Predicate<Product>() {
                @Override
                public boolean test(Product product) {
                    return product.getAvailability() != Availability.UNAVAILABLE;
                }
            });
        } catch (ProductNotFoundException | ContentNotFoundException e) {
            return false;
        }
    }
}
