/*
 * Contract for reading the user's subscriptions and the subscription packages on offer, looked up
 * by media, category, filter, id or subscription status. Every method declares both
 * NoUserLoggedInException and RestApiException, so each caller must handle a missing logged-in
 * user and a failed REST call. getSubscriptionAndStatus, getCurrentProduct and getProductById also
 * declare SubscriptionNotFoundException; the list-returning methods do not.
 */
package tv.fenlebex.library.managers.subscription.api;

import org.apache.commons.lang3.tuple.ImmutableTriple;

import java.util.List;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.store.api.ProductNotFoundException;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionStatus;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public interface SubscriptionService {

    List<Subscription> getSubscriptions() throws NoUserLoggedInException, RestApiException;

    /**
     * Takes the media-model ContentType, whereas getProductsByCategory takes the store-model
     * ContentType of the same simple name, so the two types cannot be swapped. RuntimeException in
     * the throws clause is unchecked, so callers are not forced to catch it.
     */
    List<SubscriptionPackage> getProductsForMedia(String mediaId, ContentType contentType, boolean fromCache) throws NoUserLoggedInException, RuntimeException, RestApiException, ContentNotFoundException, ProductNotFoundException;

    List<SubscriptionPackage> getProductsByCategory(String categoryId, tv.fenlebex.library.managers.store.api.model.ContentType contentType, boolean fromCache) throws NoUserLoggedInException, RuntimeException, RestApiException, ContentNotFoundException, ProductNotFoundException;

    List<SubscriptionPackage> getProductsByFilter(SubscriptionProduct filter) throws NoUserLoggedInException, RestApiException;

    /**
     * The ImmutableTriple carries the package as left, the subscription as middle and a Boolean as
     * right, read through getLeft, getMiddle and getRight.
     */
    ImmutableTriple<SubscriptionPackage, Subscription, Boolean> getSubscriptionAndStatus(String packageId) throws NoUserLoggedInException, RestApiException, SubscriptionNotFoundException;

    boolean isSubscribed(SubscriptionPackage subscriptionPackage) throws NoUserLoggedInException, RestApiException;

    /**
     * requiredStatus is one of the two SubscriptionStatus values, RECURRING or CANCELED.
     */
    boolean hasStatus(SubscriptionPackage subscriptionPackage, SubscriptionStatus requiredStatus) throws NoUserLoggedInException, RestApiException;

    List<SubscriptionPackage> getAvailableProducts() throws RestApiException, NoUserLoggedInException;

    Subscription getSubscriptionByProductId(String productId) throws NoUserLoggedInException, RestApiException;

    SubscriptionPackage getCurrentProduct() throws RestApiException, NoUserLoggedInException, SubscriptionNotFoundException;

    SubscriptionPackage getProductById(String productId) throws RestApiException, NoUserLoggedInException, SubscriptionNotFoundException;

    List<SubscriptionPackage> getSubscribedProducts() throws RestApiException, NoUserLoggedInException;

    List<SubscriptionPackage> getAllProducts() throws RestApiException, NoUserLoggedInException;

    List<SubscriptionPackage> getPurchasableProducts() throws RestApiException, NoUserLoggedInException;
}
