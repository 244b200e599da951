/*
 * Manages the current user's subscriptions by calling REST endpoints and caching the results in
 * CacheManager. Active subscriptions are cached per user id and subscription packages per region
 * id, each with the max age the REST response gives. The package-list queries read these two lists
 * and filter or join them, matching a package id against an active subscription's subscription id.
 * The two write calls (a PUT of a status and a POST of a new subscription) clear the
 * active-subscription cache and then dispatch ACTIVE_SUBSCRIPTION_CHANGED. A RESOURCE_CHANGED
 * event for ACTIVE_SUBSCRIPTIONS also clears that cache, so the next read fetches it again.
 */
package tv.fenlebex.library.managers.subscription.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import tv.fenlebex.library.components.exception.ContentNotFoundException;
import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.recording.RecordingNotFoundException;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.content.impl.RecordingManager;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.EventHelper;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.ResourceType;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.rest.api.CacheResponse;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.library.managers.store.impl.cache.SubscriptionPlanCache;
import tv.fenlebex.library.managers.store.impl.cache.SubscriptionCache;
import tv.fenlebex.library.managers.store.api.ProductNotFoundException;
import tv.fenlebex.library.managers.store.api.model.ContentType;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.PurchaseOffer;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.subscription.api.SubscriptionService;
import tv.fenlebex.library.managers.subscription.api.SubscriptionNotFoundException;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionStatus;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionType;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Lazily created singleton that listens on the EventBus and implements SubscriptionService; most
 * of its reads depend on UserManager's current user.
 */
public class SubscriptionManagerImpl implements EventListener, SubscriptionService {
    private static final String TAG = "a";
    /**
     * Set once by getInstance and then shared by every caller, including this class's own calls
     * through getInstance().
     */
    private static SubscriptionService instance;

    /**
     * Synchronized on the class so that concurrent first calls create only one instance, and so
     * register with the EventBus only once.
     */
    public static synchronized SubscriptionService getInstance() {
        if (instance == null) {
            instance = new SubscriptionManagerImpl();
        }
        return instance;
    }

    /**
     * Registers only for RESOURCE_CHANGED; ACTIVE_SUBSCRIPTION_CHANGED is dispatched by this
     * class, not received by it.
     */
    private SubscriptionManagerImpl() {
        EventBus.getInstance().register(this, new EventType[]{EventType.RESOURCE_CHANGED});
    }

    /**
     * Only RESOURCE_CHANGED events whose resource type is ACTIVE_SUBSCRIPTIONS have an effect; a
     * null type or any other type is ignored.
     */
    @Override
    public void onEvent(EventType event, Event data) {
        switch (event) {
            case RESOURCE_CHANGED:
                ResourceType type =
                        EventHelper.getResourceType(event, data);
                if (type != null && type == ResourceType.ACTIVE_SUBSCRIPTIONS) {
                    Logger.warn(TAG, "received RESOURCE_CHANGED event, trying to clear active subscription cache");
                    clearActiveSubscriptionCache();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Removes every entry under ACTIVE_SUBSCRIPTIONS, not only the current user's, so each user's
     * list is fetched again on the next getSubscriptions call.
     */
    private void clearActiveSubscriptionCache() {
        CacheManager.getInstance().removeAll(CacheKey.ACTIVE_SUBSCRIPTIONS);
    }

    /**
     * Set the subscription status.
     *
     * @param p    product
     * @param type status to send
     * @return always true
     * @throws NoUserLoggedInException
     * @throws RestApiException
     */
    @Override
    synchronized public boolean hasStatus(final SubscriptionPackage p, final SubscriptionStatus type)
            throws NoUserLoggedInException, RestApiException {


        // Despite its name, this method changes state: it sends a PUT with the status and device
        // model to the active-subscription URL of the current user.
        RequestParams params = new RequestParams();
        // The status goes out as the enum's toString in lower case.
        params.add("status", type.toString().toLowerCase());
        params.add("device_uid", DeviceManager.getInstance().getModelName());


        // Converts the package id into the id of the matching active-subscription record, which is
        // the id the endpoint's URL expects.
        String activeSubscriptionId = findActiveSubscriptionId(p.getId());

        // The template holds an {activeSubscriptionId} placeholder besides the {regionId} and
        // {userId} ones that buildUrl fills; it is replaced here.
        String url = getActiveSubscriptionUrl(UserManager.getInstance().getCurrentUser()).replace("{activeSubscriptionId}", activeSubscriptionId);
        RestApiClient.getInstance().put(url, params);

        // The cache is cleared before the event is dispatched, so listeners that call
        // getSubscriptions on the event read fresh data and not the pre-change list.
        clearActiveSubscriptionCache();
        EventBus.getInstance()
                .dispatch(EventType.ACTIVE_SUBSCRIPTION_CHANGED);

        return true;
    }


    /**
     * Subscribe the current user to the selected subscription.
     *
     * @param subscription subscription to subscribe to
     * @return always true
     * @throws RestApiException
     * @throws NoUserLoggedInException
     */
    @Override
    public boolean isSubscribed(final SubscriptionPackage subscription)
            throws NoUserLoggedInException, RestApiException {

        // Despite its name, this method subscribes the current user by POSTing the package id, its
        // offer version and the device model to the active-subscriptions collection URL.
        RequestParams params = new RequestParams();
        params.add("subscription_id", subscription.getId());
        // getPurchaseInfo() must not be null here, so a package without purchase info cannot be
        // passed in.
        params.add("offer_version", subscription.getPurchaseInfo().getOfferVersion());
        params.add("device_uid", DeviceManager.getInstance().getModelName());

        User user = UserManager.getInstance().getCurrentUser();
        RestApiClient.getInstance().post(getActiveSubscriptionsUrl(user), params);

        // Same order as in hasStatus: invalidate the cache, then notify, so that readers see the
        // new subscription.
        clearActiveSubscriptionCache();
        EventBus.getInstance()
                .dispatch(EventType.ACTIVE_SUBSCRIPTION_CHANGED);

        return true;
    }

    /**
     * Scans the active subscriptions in list order and returns the record id of the first one
     * whose subscription id equals the given package id; when none matches, the initial empty
     * string comes back.
     */
    private String findActiveSubscriptionId(final String subscriptionId) throws NoUserLoggedInException, RestApiException {
        final List<Subscription> activeSubscriptions = getSubscriptions();

        String activeSubscriptionId = "";
        for (Subscription activeSubscription : activeSubscriptions) {
            // The match is case-sensitive, unlike getProductById, which uses equalsIgnoreCase.
            if (activeSubscription.getSubscriptionId().equals(subscriptionId)) {
                activeSubscriptionId = activeSubscription.getId();
                break;
            }
        }

        return activeSubscriptionId;
    }

    /**
     * @return active subscriptions of the current user, cached per user
     * @throws RestApiException
     * @throws NoUserLoggedInException
     */
    @Override
    synchronized public List<Subscription> getSubscriptions() throws NoUserLoggedInException, RestApiException {

        // The cache key is the user id as text, so each user keeps a separate cached list; for
        // example, user 42 is stored under "42".
        final User user = UserManager.getInstance().getCurrentUser();
        final String cacheKey = String.valueOf(user.getUserId());
        // The raw List.class lookup gives an unchecked list; its elements are only assumed to be
        // Subscription.
        List<Subscription> subscriptions =CacheManager.getInstance().get(CacheKey.ACTIVE_SUBSCRIPTIONS, cacheKey,
                List.class);

        // A cache miss (or an expired entry) fetches the list through RestApiClient.getCached with
        // SubscriptionCache as the parsing class.
        if (subscriptions == null) {
            final CacheResponse cached =
                    RestApiClient.getInstance()
                            .getCached(SubscriptionCache.class, getActiveSubscriptionsUrl(user), null);
            subscriptions = (List<Subscription>) cached.getBody();

            // The entry lives as long as the response's max age, unless
            // clearActiveSubscriptionCache or a RESOURCE_CHANGED event removes it first.
            CacheManager.getInstance().putWithExpiry(CacheKey.ACTIVE_SUBSCRIPTIONS, cacheKey, subscriptions,
                    cached.getMaxAge());

        }

        return subscriptions;
    }

    /**
     * Returns the package, the active record for it (null when not active) and a flag that is true
     * only when such a record exists. The lookup throws SubscriptionNotFoundException before any
     * active check if the package id is unknown.
     */
    @Override
    public synchronized org.apache.commons.lang3.tuple.ImmutableTriple<SubscriptionPackage, Subscription, Boolean> getSubscriptionAndStatus(final String productId) 
            throws NoUserLoggedInException, RestApiException, SubscriptionNotFoundException {
        
        Subscription responseSub = null;

        final SubscriptionPackage subscription =
                getProductById(productId);
        Boolean isActive = false;
        // Takes the first active record whose subscription id equals productId exactly; later
        // duplicates are ignored.
        for (Subscription activeSubscription : getSubscriptions()) {
            if (activeSubscription.getSubscriptionId().equals(productId)) {
                isActive = true;
                responseSub = activeSubscription;
                break;
            }
        }
        
        return new org.apache.commons.lang3.tuple.ImmutableTriple<>(subscription, responseSub, isActive);
    }
    
    /**
     * Reads the same cached active list as getSubscriptions, so it issues no request while the
     * cache entry is valid.
     */
    @Override
    public Subscription getSubscriptionByProductId(String productId) 
            throws NoUserLoggedInException, RestApiException {
        
        final List<Subscription> subscriptions = getSubscriptions();
        for (Subscription subscription : subscriptions) {
            if (subscription.getSubscriptionId().equals(productId)) {
                return subscription;
            }
        }
        // Null, not an exception, signals that the user has no active subscription for this
        // package id.
        return null;
    }

    /**
     * @return all subscription packages of the current user's region, cached per region
     * @throws RestApiException
     * @throws NoUserLoggedInException
     */
    public List<SubscriptionPackage> getSubscriptionPackages() throws NoUserLoggedInException, RestApiException {

        // Packages are cached by region, not by user, so users in the same region share one cached
        // list; for example, region 3 is stored under "3".
        final User user = UserManager.getInstance().getCurrentUser();
        final String cacheKey = Long.toString(user.getRegionId());
        List<SubscriptionPackage> subscriptions =CacheManager.getInstance().get(CacheKey
                        .SUBSCRIPTION_LIST, cacheKey,
                List.class);

        if (subscriptions == null) {
            // Unlike getSubscriptions, this fetch goes through getCachedList with a fresh
            // SubscriptionPlanCache instance and a trailing true flag, and reads the URL built
            // from SUBSCRIPTIONS_URL.
            final CacheResponse cached =
                    RestApiClient.getInstance()
                            .getCachedList(new SubscriptionPlanCache(),
                                    SubscriptionPlanCache.class,
                                    getSubscriptionsUrl(user),
                                    null,
                                    true
                            );
            subscriptions = (List<SubscriptionPackage>) cached.getBody();

            // Stored with the response's max age; nothing in this class clears SUBSCRIPTION_LIST
            // early, so package changes show only after expiry.
            CacheManager.getInstance().putWithExpiry(CacheKey.SUBSCRIPTION_LIST, cacheKey, subscriptions,
                    cached.getMaxAge());
        }

        return subscriptions;
    }

    /**
     * @return all basic subscription packages
     * @throws RestApiException
     * @throws NoUserLoggedInException
     */
    @Override
    public List<SubscriptionPackage> getAvailableProducts() throws RestApiException,
            NoUserLoggedInException {

        // Keeps the BASIC packages in the order of the region's list, whether or not the user is
        // subscribed to them.
        final List<SubscriptionPackage> productList = new ArrayList<SubscriptionPackage>();
        final List<SubscriptionPackage> allSubscriptions = getSubscriptionPackages();
        for (final SubscriptionPackage subscription : allSubscriptions) {
            if (subscription.getType() == SubscriptionType.BASIC) {
                productList.add(subscription);
            }
        }
        return productList;
    }

    /**
     * @return the first basic subscription package that is active
     * @throws SubscriptionNotFoundException if no basic subscription is active
     * @throws RestApiException
     * @throws NoUserLoggedInException
     */
    @Override
    public SubscriptionPackage getCurrentProduct() throws RestApiException,
            NoUserLoggedInException, SubscriptionNotFoundException {

        // Because the outer loop walks the packages, the order of the package list decides which
        // active basic package wins when several are active.
        final List<SubscriptionPackage> basicSubscriptions = getAvailableProducts();

        for (final SubscriptionPackage subscription : basicSubscriptions) {
            // getSubscriptions is called once per basic package, but after the first call it is
            // served from the cache while the entry is valid.
            for (Subscription activeSubscription : getSubscriptions()) {
                if (subscription.getId().equals(activeSubscription.getSubscriptionId())) {
                    return subscription;
                }   
            }
        }

        throw new SubscriptionNotFoundException("No active basic subscription");
    }

    /**
     * @return all extra subscription packages
     * @throws RestApiException
     * @throws NoUserLoggedInException
     */
    @Override
    public List<SubscriptionPackage> getSubscribedProducts() throws RestApiException,
            NoUserLoggedInException {

        // Returns every EXTRA package of the region, subscribed or not; getAllProducts narrows
        // this list down to the active ones.
        final List<SubscriptionPackage> productList = new ArrayList<SubscriptionPackage>();
        final List<SubscriptionPackage> productCache = getSubscriptionPackages();

        for (final SubscriptionPackage subscription : productCache) {
            if (subscription.getType() == SubscriptionType.EXTRA) {
                productList.add(subscription);
            }
        }

        return productList;
    }

    /**
     * @return list of extra subscriptions in which user is subscribed
     * @throws RestApiException
     * @throws NoUserLoggedInException
     */
    @Override
    public List<SubscriptionPackage> getAllProducts() throws RestApiException,
            NoUserLoggedInException {

        // Joins the EXTRA packages with the active records by id. A package is added once per
        // matching record, so two active records for package X put X in the result twice.
        final List<SubscriptionPackage> productList = new ArrayList<SubscriptionPackage>();
        final List<SubscriptionPackage> subscribedProducts = getSubscribedProducts();
        final List<Subscription> activeSubscriptions = getSubscriptions();

        for (SubscriptionPackage subscribedProduct : subscribedProducts) {
            for (Subscription activeSubscription : activeSubscriptions) {
                if (subscribedProduct.getId().equals(activeSubscription.getSubscriptionId())) {
                    productList.add(subscribedProduct);
                }
            }
        }

        return productList;
    }

    /**
     * @return active subscription packages that are flagged as free
     * @throws RestApiException
     * @throws NoUserLoggedInException
     */
    @Override
    public List<SubscriptionPackage> getPurchasableProducts() throws RestApiException,
            NoUserLoggedInException {

        // Same join as getAllProducts but over every package type, keeping only those whose
        // isFree() is true.
        final List<SubscriptionPackage> productList = new ArrayList<SubscriptionPackage>();
        final List<SubscriptionPackage> subscribedProducts = getSubscriptionPackages();
        final List<Subscription> activeSubscriptions = getSubscriptions();

        for (SubscriptionPackage subscribedProduct : subscribedProducts) {
            for (Subscription activeSubscription : activeSubscriptions) {
                if (subscribedProduct.getId().equals(activeSubscription.getSubscriptionId())
                        && subscribedProduct.isFree()) {
                    productList.add(subscribedProduct);
                }
            }
        }

        return productList;
    }

    /**
     * @param productId id of the product which is wanted to retrieve
     * @return product with specific id
     * @throws SubscriptionNotFoundException if requested product is not found
     * @throws RestApiException
     * @throws NoUserLoggedInException
     */
    @Override
    public SubscriptionPackage getProductById(String productId) throws RestApiException,
            NoUserLoggedInException, SubscriptionNotFoundException {

        // The null check covers a cache or response body that yields no list; an empty list falls
        // through to the exception.
        final List<SubscriptionPackage> subscriptions = getSubscriptionPackages();
        if (subscriptions != null) {
            for (SubscriptionPackage subscription : subscriptions) {
                // The id comparison ignores case, so "Sport" matches a package stored as "sport".
                if (subscription.getId().equalsIgnoreCase(productId)) {
                    return subscription;
                }
            }
        }

        throw new SubscriptionNotFoundException("Subscription with id " + productId + " not found");
    }

    /**
     * @param product SubscriptionProduct to be used as a filter
     * @return list of attainable subscription products
     * @throws RestApiException
     * @throws NoUserLoggedInException
     */
    @Override
    public List<SubscriptionPackage> getProductsByFilter(SubscriptionProduct product) 
            throws NoUserLoggedInException, RuntimeException, RestApiException {
        // productIds records only the ids of packages already added, so each non-free package
        // appears once even when several offers point at it.
        Vector<String> productIds = new Vector<>();
        final List<SubscriptionPackage> productList = new ArrayList<SubscriptionPackage>();
        for (PurchaseOffer purchaseOffer : product.getPurchaseOffers()) {
            // The duplicate check uses the offer's subscription id, while the stored id comes from
            // the returned package; the two differ only in letter case.
            if (!productIds.contains(purchaseOffer.getSubscriptionId())) {
                try {
                    final SubscriptionPackage productReturned =
                            getProductById(purchaseOffer.getSubscriptionId());
                    // Free packages are dropped and not recorded in productIds, so a repeated
                    // offer for a free package looks it up again each time.
                    if (!productReturned.isFree()) {
                        productIds.add(productReturned.getId());
                        productList.add(productReturned);
                    }
                } catch (SubscriptionNotFoundException e) {
                    // An offer that points at an unknown package is logged and skipped, so one bad
                    // offer does not fail the whole result.
                    Logger.warn(TAG, e.getMessage());
                }
            }
        }

        return productList;
    }

     /**
     * @param contentId     id of the content to scan for subscription(s)
     * @param mediaType     type of media (channel, movie, program, recording)
     * @param userIsLoggedIn passed on to {@link #getProductsByCategory(String, ContentType, boolean)}
     * @return list of subscriptions for a specific content
     * @throws NoUserLoggedInException
     * @throws RuntimeException
     * @throws RestApiException
     * @throws ProductNotFoundException
     * @throws ContentNotFoundException
     */
    @Override
    public List<SubscriptionPackage> getProductsForMedia(String contentId, tv.fenlebex.library.managers.media.api.model.ContentType mediaType,
            boolean userIsLoggedIn) throws NoUserLoggedInException, RuntimeException,
        RestApiException, ProductNotFoundException,
        ContentNotFoundException {

        // Channels and movies are looked up by their own id. Programs and recordings are looked up
        // by their channel's id as LIVE content.
        ContentType option = null;
        String id = "0";
        switch(mediaType) {
            case CHANNEL:
                option = ContentType.LIVE;
                id = contentId;
                break;
            case MOVIE:
                option = ContentType.ON_DEMAND;
                id = contentId;
                break;
            case PROGRAM:
                // programs are looked up by the id of their channel
                try {
                    id = ContentCategory.getInstance().getProgram(contentId).getChannelId();
                    option = ContentType.LIVE;
                } catch (ProgramNotFoundException e) {
                    // When the program lookup fails, id stays "0" and option stays null, and that
                    // pair is still passed to getProductsByCategory.
                    Logger.error(TAG, e);
                }
                break;
            case RECORDING:
                // recordings are looked up by the id of their channel
                try {
                    id = RecordingManager.getInstance().getRecording(contentId).getChannelId();
                    option = ContentType.LIVE;
                } catch (RecordingNotFoundException e) {
                    // A missing recording is handled in the same way: it is logged, and "0" with a
                    // null content type is passed on.
                    Logger.error(TAG, e);
                }
                break;
            // Any other media type is looked up with id "0" and a null content type.
            default:
                option = null;
                id = "0";
                break;
        }

        return getProductsByCategory(id,option,userIsLoggedIn);
    }

    /**
     * @param id         id of the content to scan for subscriptions needed
     * @param contentType       type of the content (live, on demand)
     * @param userIsLoggedIn when false, products that are not subscription products add all of the user's
     *                      active subscriptions
     * @return list of subscriptions relating to a specific content, based on SubscriptionProduct's offers or the
     *          list of all active user's subscriptions
     * @throws NoUserLoggedInException
     * @throws RuntimeException
     * @throws RestApiException
     * @throws ProductNotFoundException
     * @throws ContentNotFoundException
     */
    @Override
    synchronized public List<SubscriptionPackage> getProductsByCategory(String id, ContentType contentType,
                                                     boolean userIsLoggedIn)
            throws NoUserLoggedInException, RuntimeException, RestApiException,
        ProductNotFoundException, ContentNotFoundException {

        // The active list is read before the store lookup; it is used only in the
        // non-subscription-product branch below.
        List<Subscription> userActiveSubscriptions =
                getInstance().getSubscriptions();
        final Vector<String> productIds = new Vector<>();
        // StoreManager returns the products tied to this content id and type; the result can mix
        // subscription products with other product kinds.
        final List<Product> productsList = StoreManager.getInstance().getProductsForId(id, contentType);
        final List<SubscriptionPackage> productList = new ArrayList<>();

        for (Product product : productsList) {
            if (product instanceof SubscriptionProduct) {
                for (PurchaseOffer purchaseOffer : ((SubscriptionProduct) product).getPurchaseOffers()) {
                    if (userIsLoggedIn) {
                        for (Subscription subscription : userActiveSubscriptions) {
                            if (purchaseOffer.getSubscriptionId().equalsIgnoreCase(subscription.getSubscriptionId())) {
                            }
                        }
                    }
                    // Same dedup and free-package rule as getProductsByFilter: each non-free
                    // package referenced by an offer is added once, in first-seen order.
                    if (!productIds.contains(purchaseOffer.getSubscriptionId())) {
                        try {
                            final SubscriptionPackage productReturned =
                                    getInstance().getProductById(purchaseOffer.getSubscriptionId());
                            if (!productReturned.isFree()) {
                                productIds.add(productReturned.getId());
                                productList.add(productReturned);
                            }
                        } catch (SubscriptionNotFoundException e) {
                            Logger.error(TAG, "Subscription with id: "+ purchaseOffer.getSubscriptionId() + " not found.");
                        }
                    }
                }
            }
            else {
                 // For a product that is not a SubscriptionProduct and userIsLoggedIn false, the
                 // packages of all the user's active subscriptions are added. Free packages are
                 // kept in this branch.
                 if (!userIsLoggedIn) {
                     for (Subscription eachSubscription : userActiveSubscriptions) {
                         if (!productIds.contains(eachSubscription.getSubscriptionId())) {
                             try {
                                 // getProductById runs on the singleton without holding its lock,
                                 // while getSubscriptions takes it; since instance is this same
                                 // object, the lock held here is simply re-entered.
                                 final SubscriptionPackage productReturned = getInstance().getProductById(eachSubscription.getSubscriptionId());
                                 productIds.add(productReturned.getId());
                                 productList.add(productReturned);
                             }
                             catch (SubscriptionNotFoundException e) {
                                 Logger.error(TAG, "Subscription with id: "+ eachSubscription.getSubscriptionId()
                                         + " not found.");
                             }
                         }
                     }
                 }
            }
        }
        // The result can contain packages from both branches, deduplicated across them through the
        // shared productIds vector.
        return productList;
    }

    /**
     * Template for a single active-subscription record; hasStatus fills its extra
     * {activeSubscriptionId} placeholder.
     */
    private String getActiveSubscriptionUrl(User user) {
        return buildUrl(user, "local.ACTIVE_SUBSCRIPTION_URL");
    }

    /**
     * Collection URL used both to read the active list (GET) and to create a subscription (POST).
     */
    private String getActiveSubscriptionsUrl(User user) {
        return buildUrl(user, "local.ACTIVE_SUBSCRIPTIONS_URL");
    }

    private String getSubscriptionsUrl(final User user) {
        return buildUrl(user, "local.SUBSCRIPTIONS_URL");
    }

    /**
     * The configuration key names a path template. Its value is appended to the middleware base
     * address read from the configuration.
     */
    private String buildUrl(final User user, final String subscriptionsUrl) {
        ConfigurationStore configurationStore = ConfigurationManager.getInstance();
        final String url = configurationStore.get("local.MIDDLEWARE_ADDRESS", String.class) +
                configurationStore.get(subscriptionsUrl, String.class);
        // Both placeholders are replaced everywhere they occur; for example,
        // "/regions/{regionId}/users/{userId}/subscriptions" with region 3 and user 42 becomes
        // "/regions/3/users/42/subscriptions" after the base address.
        return url.replace("{regionId}", String.valueOf(user.getRegionId())).replace("{userId}", String.valueOf(user.getUserId()));
    }
}
