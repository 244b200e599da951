/*
 * Answers content queries by combining prices, content infos and products fetched from the
 * StoreManager singleton, grouped per purchasable media variant. getMediaItemsByInfo does the main
 * work: it resolves a single-item product to its content info, fetches every price of that content
 * and maps each price to its products. getRecordedMediaByInfo and getPurchaseMap both call it and
 * then filter each variant's product list, dropping variants whose list ends up empty. The only
 * state is the shared instance, which getInstance or initialize creates, whichever runs first.
 */
package tv.fenlebex.library.managers.content.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.info.ContentInfoProvider;
import tv.fenlebex.library.managers.content.api.info.model.PurchasableMedia;
import tv.fenlebex.library.managers.media.api.model.details.MediaResource;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.api.ContentInfoNotFoundException;
import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.library.managers.store.api.ProductNotFoundException;
import tv.fenlebex.library.managers.store.api.model.Availability;
import tv.fenlebex.library.managers.store.api.model.ContentType;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Implementation of {@link ContentInfoProvider} which provides filtered lists of
 * {@link Product} elements for content media.
 */
public class ContentQueryManager implements ContentInfoProvider {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "d";
    private static ContentQueryManager instance;

    /**
     * Private so that instances come only from getInstance or initialize.
     */
    private ContentQueryManager() { }

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static ContentInfoProvider getInstance() {

        if (instance == null) {
            instance = new ContentQueryManager();
        }

        return instance;
    }

    /**
     * Creates the shared instance ahead of use; calling it again, or after getInstance, keeps the
     * existing instance.
     */
    public static void initialize() {

        if (instance == null) {
            instance = new ContentQueryManager();
        }
    }

    @Override
    public List<MediaResource> getMediaItems(final String movieId) throws RestApiException, NoUserLoggedInException {
        // The id goes straight to StoreManager.getPrice, and the resources of the returned content
        // media are passed back as they are.
        final ContentMedia movie = StoreManager.getInstance().getPrice(movieId);
        return movie.getMediaResources();
    }

    @Override
    public List<MediaResource> getRecordedMedia(final String itemId) throws RestApiException, NoUserLoggedInException {
        final ContentMedia item = StoreManager.getInstance().getPrice(itemId);
        // Returns null, not an empty list, when either the content media or its promo is missing.
        if (item != null && item.getPromo() != null) {
            return item.getPromo().getMediaResources();
        } else {
            return null;
        }
    }

    @Override
    public PurchasableMedia getMediaById(final String movieId) throws RestApiException,
            NoUserLoggedInException, ContentInfoNotFoundException {
        // Two lookups: the price supplies the content info id, which fetches the content info, and
        // both are wrapped together.
        ContentMedia contentMedia = StoreManager.getInstance().getPrice(movieId);
        ContentInfo contentInfo = StoreManager.getInstance().getContentInfo(contentMedia.getContentInfoId());

        return new PurchasableMedia(contentInfo, contentMedia);
    }

    @Override
    public Map<PurchasableMedia, List<Product>> getMediaItemsByInfo(Product contentItem) throws RestApiException,
            NoUserLoggedInException {

        // Only single-item products are accepted, because the lookup below uses the first item's
        // id; any other product raises an unchecked RuntimeException.
        if (!contentItem.hasSingleItem()) {
            throw new RuntimeException("Cannot retrieve movie variants on multi-item product");
        }

        // The item id is turned into a string and resolved to its content media, whose content
        // info id then fetches all prices of that content.
        final String productItemId = String.valueOf(contentItem.getItems().get(0).getId());
        final ContentMedia productItem = StoreManager.getInstance().getPrice(productItemId);
        final List<ContentMedia> prices = StoreManager.getInstance().getPrices(productItem.getContentInfoId());
        final Map<PurchasableMedia, List<Product>> products = new HashMap<>();
        // Each price becomes one map key. A price whose products cannot be found is logged and
        // left out, so the map can have fewer entries than there are prices.
        for (ContentMedia price : prices) {
            try {
                final List<Product> productsForPrice = StoreManager.getInstance().getProductsForId(price.getId(), ContentType.ON_DEMAND);

                // The key combines the requested product, this price and the highest age rating
                // among the price's products.
                final PurchasableMedia stream = new PurchasableMedia(contentItem, price, this.findMaxPriority(productsForPrice));
                products.put(stream, productsForPrice);
            } catch (ContentNotFoundException e) {
                Logger.error(TAG, "Cannot find product which would include content media "
                        + price.getId() + ", skipping this movie variant");
            } catch (ProductNotFoundException e) {
                Logger.error(TAG, e);
            }
        }

        return products;
    }

    /**
     * Returns the largest getAgeRating value, starting from 0, so an empty list or ratings all at
     * or below 0 give 0; ratings 12, 16 and 6 give 16.
     */
    private int findMaxPriority(List<Product> products) {
        int priority = 0;
        for (Product rented : products) {
            if (rented.getAgeRating() > priority) {
                priority = rented.getAgeRating();
            }
        }
        return priority;
    }

    @Override
    public Map<PurchasableMedia, List<Product>> getRecordedMediaByInfo(Product contentItem) throws RestApiException,
            NoUserLoggedInException {

        // Keeps, per variant, only products playable now: purchased products whose consumption
        // period is active, and any other product whose availability is FREE.
        Map<PurchasableMedia, List<Product>> fullList = this.getMediaItemsByInfo(contentItem),
                filteredList = new HashMap<>();

        // Totals the kept products across all variants and is used only in the debug log.
        int theCount = 0;
        for (PurchasableMedia info : fullList.keySet()) {

            List<Product> badMovies = new ArrayList<>();
            for (Product pm : fullList.get(info)) {

                // A purchased product is judged only by its consumption period, so FREE
                // availability never keeps an inactive purchased product.
                if (pm instanceof PurchasedProduct) {
                    if (((PurchasedProduct) pm).getConsumptionPeriod().isActive()) {
                        badMovies.add(pm);
                        theCount++;
                    }
                } else if (pm.getAvailability() == Availability.FREE) {
                    badMovies.add(pm);
                    theCount++;
                }
            }

            if (badMovies.size() > 0) {
                if (filteredList.get(info) == null) {
                    filteredList.put(info, badMovies);
                } else {
                    filteredList.get(info).addAll(badMovies);
                }
            }
        }
        Logger.debug(TAG, "getPlayableMovieVariants for movie " + contentItem.getLocalizedTitle() + " returns number of items: " + theCount);
        return filteredList;
    }

    @Override
    public Map<PurchasableMedia, List<SubscriptionProduct>> getPurchaseMap(Product contentItem) throws RestApiException,
            NoUserLoggedInException, RuntimeException {
        // Keeps, per variant, only subscription products that are active, cover a single item and
        // are PURCHASABLE; products of every other type are ignored.
        Map<PurchasableMedia, List<Product>> fullList = this.getMediaItemsByInfo(contentItem);
        Map<PurchasableMedia, List<SubscriptionProduct>> filteredList = new HashMap<>();

        int theCount = 0;
        for (PurchasableMedia info : fullList.keySet()) {
            List<SubscriptionProduct> badMovies = new ArrayList<>();
            for (Product pm : fullList.get(info)) {

                if (pm instanceof SubscriptionProduct) {
                    SubscriptionProduct pi = (SubscriptionProduct) pm;
                    if (pi.getConsumptionPeriod().isActive() && pi.hasSingleItem() && pi.getAvailability() == Availability.PURCHASABLE) {
                        badMovies.add(pi);
                        theCount++;
                    }
                }
            }

            // Variants with no matching subscription are left out of the result map.
            if (badMovies.size() > 0) {
                filteredList.put(info, badMovies);
            }
        }

        Logger.debug(TAG, "getPurchasableMovieVariants for product " + contentItem.getLocalizedTitle() + " returns number of items: " + theCount);
        return filteredList;
    }
}
