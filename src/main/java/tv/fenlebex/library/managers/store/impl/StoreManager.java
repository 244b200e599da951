/*
 * Serves the logged-in user's store data. This covers categories, subscription and purchased
 * products, content infos, content medias and favorites. Each is fetched from middleware REST
 * endpoints through RestApiClient and cached in CacheManager under region or profile keys, with
 * the response max age as the TTL. As a singleton it listens on the EventBus and drops cache
 * groups when subscriptions, purchases, favorites or the language change. Media lookups use two
 * indexes keyed by keyOf: an in-memory map of purchased products and a cached map of subscription
 * products tagged with an Availability. getCategoryProducts ties these together, routing each
 * category to its loader and then deduplicating single-item VOD products by content info.
 */
package tv.fenlebex.library.managers.store.impl;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tv.fenlebex.library.components.exception.CategoryNotFoundException;
import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventHelper;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.events.impl.ProductPurchasedEvent;
import tv.fenlebex.library.managers.events.impl.ResourceType;
import tv.fenlebex.library.managers.exceptions.InvalidActionException;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.CacheResponse;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.api.error.ApiError;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.store.api.Category;
import tv.fenlebex.library.managers.store.api.CategoryType;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.api.ContentInfoNotFoundException;
import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.library.managers.store.api.ProductNotFoundException;
import tv.fenlebex.library.managers.store.api.ProductUnavailableException;
import tv.fenlebex.library.managers.store.api.PurchaseException;
import tv.fenlebex.library.managers.store.api.StoreApi;
import tv.fenlebex.library.managers.store.api.SystemCategory;
import tv.fenlebex.library.managers.store.api.model.Availability;
import tv.fenlebex.library.managers.store.api.model.ContentType;
import tv.fenlebex.library.managers.store.api.model.PriceItem;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductItem;
import tv.fenlebex.library.managers.store.api.model.PurchaseOffer;
import tv.fenlebex.library.managers.store.api.model.PurchasedProduct;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;
import tv.fenlebex.library.managers.store.impl.cache.CategoryCache;
import tv.fenlebex.library.managers.store.impl.cache.ContentInfoCache;
import tv.fenlebex.library.managers.store.impl.cache.ContentMediaCache;
import tv.fenlebex.library.managers.store.impl.cache.ItemCache;
import tv.fenlebex.library.managers.store.impl.cache.MetadataCache;
import tv.fenlebex.library.managers.store.impl.cache.PurchasedProductCache;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.SubscriptionPackage;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManagerImpl;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Implements StoreApi on top of the shared CacheManager and RestApiClient singletons. The
 * constructor is private, so getInstance is the only way to obtain it.
 */
public class StoreManager implements EventListener, StoreApi {

   /**
    * Display order for system categories, filled once by the static block and read by
    * getPriorityCategories. Ids missing from the list get index -1 there, so they sort ahead of
    * every listed id.
    */
   private static final List<String> PRIORITY_CATEGORY_IDS = new ArrayList<>();

   private static final String LOG_TAG = "a";

   private static StoreApi instance;

   /**
    * In-memory index from a keyOf key to the unexpired purchases that contain that item.
    * getPurchasedCache builds it lazily. It is set to null whenever the PURCHASED_PRODUCTS group
    * is cleared or refetched, so the next access rebuilds it from fresh data.
    */
   private Map<String, Set<PurchasedProduct>> purchasedProductsCache;

   /**
    * Maximum number of content media ids sent in one request by prefetchPurchaseGroups. For
    * example, 320 ids become three requests of 150, 150 and 20 ids.
    */
   private final short BATCH_SIZE = 150;

   /**
    * Page size sent with the statistics and recommendation requests, so those lists are requested
    * one page at a time.
    */
   private final int PAGE_SIZE = 15;

   static {
      // Insertion order here is the sort order used by getPriorityCategories: recommendations
      // first, favorites second, and most purchased last.
      PRIORITY_CATEGORY_IDS.add(SystemCategory.MOVIE_SYSTEM_RECOMMENDATIONS.getId());
      PRIORITY_CATEGORY_IDS.add(SystemCategory.FAVORITES.getId());
      PRIORITY_CATEGORY_IDS.add(SystemCategory.MY_VODS.getId());
      PRIORITY_CATEGORY_IDS.add(SystemCategory.TOP_RATED.getId());
      PRIORITY_CATEGORY_IDS.add(SystemCategory.MOST_WATCHED.getId());
      PRIORITY_CATEGORY_IDS.add(SystemCategory.MOST_PURCHASED.getId());
   }

   private StoreManager() {
      // Registers for six event types. onEvent acts on RESOURCE_CHANGED, USER_LANGUAGE_CHANGED and
      // ACTIVE_SUBSCRIPTION_CHANGED. The three application lifecycle events are delivered but
      // trigger nothing.
      EventBus.getInstance().register(this, new EventType[] { EventType.RESOURCE_CHANGED,
         EventType.APPLICATION_PAUSED, EventType.APPLICATION_RESUMED,
         EventType.APPLICATION_STARTED, EventType.USER_LANGUAGE_CHANGED,
         EventType.ACTIVE_SUBSCRIPTION_CHANGED });
   }

   /**
    * Creates the singleton on first use. Being synchronized means two first callers cannot both
    * construct an instance and register twice with the EventBus.
    */
   public static synchronized StoreApi getInstance() {
      if (instance == null) {
         Logger.info(LOG_TAG, "I am not initialized. Initializing now...");
         instance = new StoreManager();
      }
      return instance;
   }

   @Override
   public void onEvent(EventType type, Event event) {
      if (type == EventType.RESOURCE_CHANGED) {
         ResourceType rt = EventHelper.getResourceType(type, event);
         if (rt != null) {
            if (rt == ResourceType.ACTIVE_SUBSCRIPTIONS) {
               Logger.warn(LOG_TAG,
                     "received RESOURCE_CHANGED event, trying to my subscription cache");
               // A change in active subscriptions affects purchases and per-type availability, so
               // clearCache drops both together with the in-memory purchase index.
               clearCache();
            } else if (rt == ResourceType.PURCHASED_PRODUCTS) {
               Logger.warn(LOG_TAG,
                     "received RESOURCE_CHANGED event, trying to clear purchased products cache");
               CacheManager.getInstance().removeAll(CacheKey.PURCHASED_PRODUCTS);
               // Resetting the field together with the CacheManager group keeps the two views
               // consistent. The next getPurchasedCache call rebuilds the index from a refetched
               // list.
               purchasedProductsCache = null;
            } else if (rt == ResourceType.FAVOURITE_MOVIES
                  || rt == ResourceType.FAVOURITE_PRODUCTS) {
               Logger.warn(LOG_TAG,
                     "received RESOURCE_CHANGED event, trying to clear favorite products cache");
               // Only the favorite id list is dropped. getProducts refetches it and resolves the
               // ids again on its next call.
               CacheManager.getInstance().removeAll(CacheKey.USER_FAVORITE_PRODUCTS);
            }
         }
      } else if (type == EventType.USER_LANGUAGE_CHANGED) {
         // Category names and product details are requested with a language parameter. Every
         // language-dependent group is therefore emptied, so the next reads refetch them in the
         // new language.
         CacheManager.getInstance().removeAll(CacheKey.STORE_CATEGORIES);
         CacheManager.getInstance().removeAll(CacheKey.USER_STORE_CATEGORY_LIST);

         CacheManager.getInstance().removeAll(CacheKey.AVAILABLE_VOD_PRODUCTS);
         CacheManager.getInstance().removeAll(CacheKey.AVAILABLE_LIVE_PRODUCTS);
         CacheManager.getInstance().removeAll(CacheKey.AVAILABLE_PAY_PER_VIEW_PRODUCTS);
      } else if (type == EventType.ACTIVE_SUBSCRIPTION_CHANGED) {
         Logger.warn(LOG_TAG,
               "received ACTIVE_SUBSCRIPTION_CHANGED event, trying to clear my subscription cache");
         clearCache();
      }
   }

   /**
    * Returns the system categories followed by the region's server categories. The combined list
    * is cached per region id under STORE_CATEGORIES, using the server response's max age as the
    * TTL. A cache hit returns the stored list unchanged, so the recommendations switch below is
    * re-evaluated only after the entry expires or is removed.
    */
   private List<Category> getStoreCategories() throws NoUserLoggedInException,
         RestApiException {
      // get currently logged in user
      User user = UserManager.getInstance().getCurrentUser();
      // fetch cached categories for store region
      String key = String.valueOf(user.getRegionId());
      // The key is the region id only. Every user of one region therefore reads the same entry,
      // including the recommendations choice made for whichever user filled it.
      List<Category> list =
            CacheManager.getInstance().get(CacheKey.STORE_CATEGORIES, key, List.class);

      if (list == null) {
         // generate URL for fetching categories
         String url = getStoreCategoriesByUser(user);
         RequestParams rp = new RequestParams();
         // A page size of 500 asks for the region's categories in a single page.
         rp.add("page_size", "500");
         rp.add("language",
               LocalizationManager.getInstance().getCountryCode());
         CacheResponse<List<Category>> cr =
               RestApiClient.getInstance().getCachedList(new CategoryCache(),
                     CategoryCache.class, url, rp, true);
         list = cr.getBody();
         int ttl = cr.getMaxAge();

         // Builds one Category per SystemCategory value. Its display name is resolved through the
         // localization key, and the last constructor argument is null for all of them.
         List<Category> systemCategories = new ArrayList<>();
         for (SystemCategory sc : SystemCategory.values()) {
            Category c;
            c = new Category(sc.getId(),
                  sc.getParentId(),
                  LocalizationManager.getInstance().get(sc.getLocalizationKey(), String.class),
                  sc.getType(),
                  sc.isSystem(),
                  sc.getAgeRating(),
                  sc.isLeaf(),
                  sc.getPurchaseGroupIds(), sc.getTag(), null);
            try {
               // The recommendations category is dropped only when the current user has VOD
               // recommendations turned off. If reading that setting fails, the error is logged
               // and the category is kept.
               if (sc.getId()
                     .equalsIgnoreCase(SystemCategory.MOVIE_SYSTEM_RECOMMENDATIONS.getId()) &&
                     !UserManager.getInstance().getCurrentUser().isVodRecommend()) {
                  // skip the movie system recommendations when the user has them disabled
                  continue;
               }
            } catch (Exception e) {
               Logger.error(LOG_TAG, e);
            }
            systemCategories.add(c);
         }

         List<Category> storeCategories = new ArrayList<>();
         // System categories come first in the combined list, and the server's categories follow
         // in the order the server returned them.
         storeCategories.addAll(systemCategories);
         storeCategories.addAll(list);

         // save to CacheManager
         CacheManager.getInstance().putWithExpiry(CacheKey.STORE_CATEGORIES,
               key,
               storeCategories,
               ttl);
         Logger.debug(LOG_TAG, "getStoreCategories returns size " + storeCategories.size());
         return storeCategories;
      } else {
         return list;
      }
   }

   /**
    * Filters the combined category list by content type, keeping its order. A type with no
    * categories gives an empty list rather than an exception.
    */
   public List<Category> getStoreCategoriesByType(ContentType type)
         throws NoUserLoggedInException, RestApiException {
      List<Category> categories = getStoreCategories();
      List<Category> result = new ArrayList<>();
      for (Category c : categories) {
         if (c.getType() == type) {
            result.add(c);
         }
      }
      return result;
   }

   /**
    * Finds the category of the given type whose id matches case-insensitively.
    * CategoryNotFoundException is thrown when none matches, including when the id belongs to a
    * category of a different type.
    */
   @Override
   public Category getProductDetails(String categoryId, ContentType type)
         throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {

      for (Category c : getStoreCategoriesByType(type)) {
         if (c.getId().equalsIgnoreCase(categoryId)) {
            return c;
         }
      }
      throw new CategoryNotFoundException("category with id "
            + categoryId + " cannot be found");
   }

   /**
    * Returns a Pair. The first element lists the tag-based period categories followed by the
    * enabled system categories in priority order. The second element holds the non-system
    * categories that sit directly under parentId.
    */
   @Override
   public Pair getPriceRange(String parentId, ContentType type)
         throws RestApiException, NoUserLoggedInException {

      List<Category> categories = getStoreCategoriesByType(type);
      // getPriorityCategories builds a new list, so the removals below never alter the cached
      // category list.
      List<Category> priorityCategories = getPriorityCategories(categories);

      final ConfigurationStore c = ConfigurationManager.getInstance();
      Boolean config = c.get("core.client.vod.MOST_WATCHED_CATEGORY_ENABLED", Boolean.class);
      // Only an explicit false hides a category; a missing setting (null) keeps it. The same rule
      // applies to the three checks that follow.
      if (config != null && !config) {
         // indexOfCategory matches ids with case-sensitive equals, unlike most other id lookups in
         // this class.
         int mwIndex = indexOfCategory(priorityCategories, SystemCategory.MOST_WATCHED);
         if (mwIndex >= 0) {
            priorityCategories.remove(mwIndex);
         }
      }
      config = c.get("core.client.vod.MOST_PURCHASED_CATEGORY_ENABLED", Boolean.class);
      if (config != null && !config) {
         int mpIndex = indexOfCategory(priorityCategories, SystemCategory.MOST_PURCHASED);
         if (mpIndex >= 0) {
            priorityCategories.remove(mpIndex);
         }
      }
      config = c.get("core.client.vod.TOP_RATED_CATEGORY_ENABLED", Boolean.class);
      if (config != null && !config) {
         int trIndex = indexOfCategory(priorityCategories, SystemCategory.TOP_RATED);
         if (trIndex >= 0) {
            priorityCategories.remove(trIndex);
         }
      }
      config = c.get("core.client.vod.FAVORITES_CATEGORY_ENABLED", Boolean.class);
      if (config != null && !config) {
         int fIndex = indexOfCategory(priorityCategories, SystemCategory.FAVORITES);
         if (fIndex >= 0) {
            priorityCategories.remove(fIndex);
         }
      }
      // For each enabled CategoryType, fetches the categories carrying its tag. Types in
      // CATEGORIES_WITH_DATE are limited to purchase periods starting after today minus
      // PURCHASE_PERIOD_DAYS; for example, a setting of 30 sends the date 30 days back.
      List<Category> categoriesWithPeriod = new ArrayList<>();
      for (CategoryType ct : CategoryType.values()) {
         if (ct.isCategoryEnabled()) {
            // The setting is unboxed into an int, so a missing local.PURCHASE_PERIOD_DAYS throws a
            // NullPointerException here.
            final int pw = ConfigurationManager.getInstance()
                  .get("local.PURCHASE_PERIOD_DAYS", Integer.class);
            List<Category> categoryPeriods = fetchCategoryGroups(ct.getTag(),
                  CategoryType.CATEGORIES_WITH_DATE.contains(ct)
                        ? org.joda.time.DateTime.now().minusDays(pw) : null);
            // fetchCategoryGroups returns null rather than an empty list when the server sends
            // nothing, so that case is skipped.
            if (categoryPeriods != null) {
               categoriesWithPeriod.addAll(categoryPeriods);
            }
         }
      }
      // Period categories are inserted at index 0, ahead of every system category.
      priorityCategories.addAll(0, categoriesWithPeriod);

      return new Pair<>(priorityCategories, filterCategoriesByParent(categories, parentId));
   }

   /**
    * Returns the position of the first category whose id equals the system category's id, or -1
    * when none does.
    */
   private int indexOfCategory(List<Category> categories, SystemCategory category) {
      for (int i = 0; i < categories.size(); i++) {
         if (categories.get(i).getId().equals(category.getId())) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Keeps only the system categories and sorts them by their position in PRIORITY_CATEGORY_IDS.
    * Collections.sort is stable, so two unlisted categories (both at index -1) keep their incoming
    * order.
    */
   private List<Category> getPriorityCategories(List<Category> categories) {
      List<Category> priorityCategories = new ArrayList<>();

      for (Category category : categories) {
         if (category.isSystem()) {
            priorityCategories.add(category);
         }
      }
      // sort categories in defined order
      Collections.sort(priorityCategories, new Comparator<Category>() {
         @Override
         public int compare(Category lhs, Category rhs) {
            int indexLhs = PRIORITY_CATEGORY_IDS.indexOf(lhs.getId());
            int indexRhs = PRIORITY_CATEGORY_IDS.indexOf(rhs.getId());
            // Three-way comparison of the two positions. For example, FAVORITES (index 1) against
            // TOP_RATED (index 3) returns -1, so FAVORITES comes first.
            return indexLhs < indexRhs ? -1 : indexLhs == indexRhs ? 0 : 1;
         }
      });
      return priorityCategories;
   }

   /**
    * Keeps the non-system categories whose parent matches. A null parentId selects root
    * categories, meaning those with a null parent; otherwise parent ids are compared ignoring
    * case. A null list gives an empty result.
    */
   private List<Category> filterCategoriesByParent(List<Category> categories,
         String parentId) {
      ArrayList<Category> ret = new ArrayList<Category>();
      if (categories != null) {
         for (Category c : categories) {
            if (!c.isSystem() &&
                  ((c.getParentId() == null && parentId == null) ||
                        (c.getParentId() != null && c.getParentId()
                              .equalsIgnoreCase(parentId)))) {
               ret.add(c);
            }
         }
      }
      return ret;
   }

   /**
    * Resolves each purchase group id of the matching category to a product through getProductById.
    * Unknown ids are logged and skipped, and repeats are dropped. Every category whose id matches
    * ignoring case contributes products, and CategoryNotFoundException is thrown only when none
    * matched.
    */
   private List<Product> getProductsInStoreCategory(String id)
         throws NoUserLoggedInException, CategoryNotFoundException, RestApiException {
      Logger.debug(LOG_TAG, "getProductsInStoreCategory: " + id);
      // finding category, and trying to get its products
      List<Category> categories = getStoreCategories();
      boolean found = false;
      List<Product> products = new ArrayList<>();

      for (Category category : categories) {
         if (category.getId().equalsIgnoreCase(id)) {
            found = true;

            for (String pgId : category.getPurchaseGroupIds()) {
               try {
                  Product p = getProductById(pgId);
                  // contains relies on the product's equals, so a product listed under several
                  // purchase group ids is added only once.
                  if (!products.contains(p)) {
                     products.add(p);
                  }
               } catch (ProductNotFoundException e) {
                  Logger.warn(LOG_TAG, "Product with purchase group id "
                        + pgId + " was not found.");
               }
            }
         }
      }
      if (!found) {
         throw new CategoryNotFoundException("Category cannot be "
               + "found (" + id + ")");
      }

      return products;
   }

   /**
    * Returns the current profile's favorite products. The favorite purchase group ids are cached
    * per profile id, and each id is resolved with getProductById. Ids that resolve to nothing are
    * logged and skipped, so the result can be shorter than the id list.
    */
   @Override
   public List<Product> getProducts() throws NoUserLoggedInException, RestApiException {
      // get currently logged in user
      User user = UserManager.getInstance().getCurrentUser();
      List<String> pgIds;

      // addFavorite and removeFavorite edit this same cached id list, so local changes show up
      // here without a refetch.
      pgIds = CacheManager.getInstance().get(CacheKey.USER_FAVORITE_PRODUCTS, String.valueOf(user.getProfileId()), List.class);
      if (pgIds == null) {
         String url = getFavoritesUrl(user);

         // let's fetch content
         CacheResponse<List<String>> cr =
               RestApiClient.getInstance().getCachedList(new MetadataCache(), MetadataCache.class,
                     url,
                     null,
                     true);
         pgIds = cr.getBody();

         // Cached with the response's max age as its TTL. The entries written later by addFavorite
         // and removeFavorite use put without a TTL.
         CacheManager.getInstance()
               .putWithExpiry(CacheKey.USER_FAVORITE_PRODUCTS, String.valueOf(user.getProfileId()), pgIds, cr.getMaxAge());
      }
      List<Product> products = new ArrayList<>();
      for (String pgid : pgIds) {
         try {
            products.add(getProductById(pgid));
         } catch (ProductNotFoundException e) {
            Logger.warn(LOG_TAG, e.getMessage());
         }
      }
      return products;
   }

   /**
    * Fetches a server-ordered list of on-demand products, such as the most-purchased order, from
    * the visible-products statistics endpoint. The ids of private subscriptions are added when
    * there are any. The result passes filterAvailable and is cached under the given key with the
    * response max age.
    */
   private List<Product> getOrderedProducts(String orderType, CacheKey key)
         throws NoUserLoggedInException, RestApiException {
      User user = UserManager.getInstance().getCurrentUser();
      // The cache key is the region id, not a profile id, so all users of a region share this
      // list.
      String userId = String.valueOf(user.getRegionId());
      //get the private subscription id list
      List<Product> products;
      products = CacheManager.getInstance().get(key, userId, List.class);
      if (products == null) {
         String privateIds;
         privateIds = getActiveSubscriptionIds();

         String url = getVisibleStatisticsUrl(user);
         RequestParams rp = new RequestParams();
         rp.add("purchase_item_type", ContentType.ON_DEMAND.toParamString());
         rp.add("order_type", orderType);
         rp.add("include_details", "true");
         rp.add("page_size", PAGE_SIZE);
         rp.add("language", LocalizationManager.getInstance().getCountryCode());
         // getActiveSubscriptionIds returns an empty string when no purchasable package is
         // private, and in that case the parameter is left out.
         if (!privateIds.isEmpty()) {
            rp.add("include_private_subscription_id_list", privateIds);
         }
         CacheResponse<List<Product>> cr =
               RestApiClient.getInstance().getCachedList(new ItemCache(), ItemCache.class, url, rp, false);
         products = filterAvailable(cr.getBody());
         CacheManager.getInstance().putWithExpiry(key, userId, products, cr.getMaxAge());
      }
      return products;
   }

   /**
    * Asks the content info statistics endpoint for content infos in the given order. Each content
    * info is expanded into the on-demand products that sell it, and the result is filtered and
    * cached per region under the given key.
    */
   private List<Product> getSubscriptionOrderedProducts(String orderType, CacheKey key)
                                                    throws NoUserLoggedInException,
                                                           RestApiException {
      User user = UserManager.getInstance().getCurrentUser();
      String userId = String.valueOf(user.getRegionId());
      //get the private subscription id list
      List<Product> products = null;
      products = CacheManager.getInstance().get(key, userId, List.class);
      if (products == null) {
         String privateIds;
         privateIds = getActiveSubscriptionIds();

         String url = getContentInfoStatisticsUrl(user);
         RequestParams rp = new RequestParams();
         rp.add("order_type", orderType);
         rp.add("page_size", PAGE_SIZE);
         // This endpoint takes the private ids as subscription_id_list, while the visible-products
         // endpoints take include_private_subscription_id_list.
         if (!privateIds.isEmpty()) {
            rp.add("subscription_id_list", privateIds);
         }
         CacheResponse<List<ContentInfo>> cr =
               RestApiClient.getInstance().getCachedList(new ContentInfoCache(), ContentInfoCache.class, url, rp,
                                                     false);
         List<ContentInfo> pglist = cr.getBody();
         // getProductsForContentInfos collects the products into a HashSet, so the server's
         // ordering is not kept in the cached list.
         products = filterAvailable(getProductsForContentInfos(pglist));
         CacheManager.getInstance().putWithExpiry(key, userId, products, cr.getMaxAge());
      }
      return products;
   }

   /**
    * Fetches the most-watched content infos on every call, without a CacheManager lookup of its
    * own, and keeps only those with an age rating below 18. For example, ratings 12 and 16 pass
    * but 18 does not.
    */
   @Override
   public List<ContentInfo> getPeriods()
                                   throws NoUserLoggedInException,
                                          RestApiException {
      User user = UserManager.getInstance().getCurrentUser();
      //get the private subscription id list
      String privateIds;
      privateIds = getActiveSubscriptionIds();

      String url = getContentInfoStatisticsUrl(user);
      RequestParams rp = new RequestParams();
      rp.add("order_type", "most-watched");
      rp.add("page_size", PAGE_SIZE);
      if (!privateIds.isEmpty()) {
         rp.add("subscription_id_list", privateIds);
      }
      CacheResponse<List<ContentInfo>> cr =
            RestApiClient.getInstance().getCachedList(new ContentInfoCache(), ContentInfoCache.class, url, rp, false);
      List<ContentInfo> pglist = cr.getBody();
      return CollectionUtils.filter(pglist, new Predicate<ContentInfo>() {
         @Override
         public boolean test(ContentInfo object) {
            return object.getAgeRating() < 18;
         }
      });
   }

   /**
    * Maps a content type to the cache group that holds its product map. Only ON_DEMAND,
    * PAY_PER_VIEW and LIVE have a group; any other type yields null.
    */
   private CacheKey cacheKeyForType(ContentType t) {
      switch (t) {
         case ON_DEMAND:
            return CacheKey.AVAILABLE_VOD_PRODUCTS;
         case PAY_PER_VIEW:
            return CacheKey.AVAILABLE_PAY_PER_VIEW_PRODUCTS;
         case LIVE:
            return CacheKey.AVAILABLE_LIVE_PRODUCTS;
         default:
            return null;
      }
   }

   /**
    * Returns a map, for one content type, from keyOf keys to the subscription products containing
    * that media, each tagged with an Availability. The map is cached per profile id in the type's
    * group. ON_DEMAND reuses the filtered visible products from getSubscriptionsByType, while the
    * other types fetch the region's available-products list directly.
    */
   private Map<String, Set<SubscriptionProduct>> getProductMap(User user, ContentType type)
         throws RestApiException, NoUserLoggedInException {
      String userId = Long.toString(user.getProfileId());
      CacheKey ck = cacheKeyForType(type);
      Map<String, Set<SubscriptionProduct>> map =
            CacheManager.getInstance().get(ck, userId, Map.class);

      if (map == null) {
         List<SubscriptionProduct> products;
         int ttl;
         if (type.equals(ContentType.ON_DEMAND)) {
            // VOD products
            products = filterAvailable(getSubscriptionsByType(type));
            // The TTL is read from the entry that getSubscriptionsByType has just filled, whose
            // key adds the type name (for example 42_ON_DEMAND). The map itself is stored in the
            // same AVAILABLE_VOD_PRODUCTS group under the bare profile id (42), so only the key
            // tells the two entries apart.
            ttl =
                  CacheManager.getInstance().getAgeSeconds(CacheKey.AVAILABLE_VOD_PRODUCTS,
                        Long.toString(user.getProfileId()) + "_" + type.name());
         } else {
            // Live, Pay-per-view
            CacheResponse<List<SubscriptionProduct>> cr =
                  fetchAvailableProductsResponse(user, type);
            products = cr.getBody();
            ttl = cr.getMaxAge();
         }
         map = buildProductMap(products);
         CacheManager.getInstance().putWithExpiry(ck, userId, map, ttl);
      }
      return map;
   }

   /**
    * Requests every available product of one purchase item type for the region in a single page of
    * up to 10000 entries. The URL has its subscription segment removed, so it is not tied to one
    * subscription.
    */
   private CacheResponse<List<SubscriptionProduct>> fetchAvailableProductsResponse(
                                                                               User user,
                                                                               ContentType type)
                                                                                        throws RestApiException {
      RequestParams rp = new RequestParams();
      rp.add("page_size", "10000");
      rp.add("include_details", "true");
      rp.add("language", LocalizationManager.getInstance().getCountryCode());
      rp.add("purchase_item_type", type.toParamString());
      return RestApiClient.getInstance().getCachedList(new ItemCache(),
            ItemCache.class,
            getAvailableVodProductsUrl(user),
            rp,
            true);
   }

   /**
    * Tags each product with an Availability and indexes it under every item it contains. Products
    * without purchase offers are skipped and appear under no key. When offers match the user's
    * subscriptions, the product is FREE if any price in them is 0.0, else PURCHASABLE. Without a
    * matching offer it is UNAVAILABLE_BUT_VISIBLE when SubscriptionManagerImpl finds it by filter,
    * otherwise UNAVAILABLE.
    */
   private Map<String, Set<SubscriptionProduct>> buildProductMap(
         List<SubscriptionProduct> products)
         throws RestApiException, NoUserLoggedInException {
      Map<String, Set<SubscriptionProduct>> map = new HashMap<>();

      // The user's subscriptions are fetched once for the whole loop, not once per product.
      List<Subscription> subscriptions = SubscriptionManagerImpl.getInstance().getSubscriptions();

      for (final SubscriptionProduct p : products) {
         if (p.getPurchaseOffers() == null || p.getPurchaseOffers().size() == 0) {
            continue;
         }
         Availability availability;
         ArrayList<PurchaseOffer> offers = p.getMatchingOffers(subscriptions);

         if (offers.size() > 0) {
            boolean free = false;

            // first we'll see if prouct is free
            for (int i = 0; i < offers.size() && !free; i++) {
               free = CollectionUtils.anyMatch(offers.get(i).getPriceList(),
                     new Predicate<PriceItem>() {
                        @Override
                        public boolean test(PriceItem input) {
                           return input.getPrice() != null && input.getPrice().getValue() == 0.0;
                        }
                     });
            }

            if (free) {
               availability = Availability.FREE;
            } else {
               availability = Availability.PURCHASABLE;
            }
         } else {
            if (SubscriptionManagerImpl.getInstance().getProductsByFilter(p).isEmpty()) {
               availability = Availability.UNAVAILABLE;
            } else {
               availability = Availability.UNAVAILABLE_BUT_VISIBLE;
            }
         }
         // The availability is stored on the product object itself. purchaseSubscription and
         // getProduct later read this stored value.
         p.setAvailability(availability);
         if (p.getItems() != null) {
            for (ProductItem pi : p.getItems()) {
               Set<SubscriptionProduct> spset;
               // A product with items A and B lands in the sets for both keyOf(A) and keyOf(B), so
               // a lookup by either media finds it.
               if (map.containsKey(keyOf(pi))) {
                  spset = map.get(keyOf(pi));
               } else {
                  spset = new HashSet<>();
               }
                  spset.add(p);
                  map.put(keyOf(pi), spset);
                }
           }
      }
      return map;
   }

   /**
    * Returns the unexpired purchases indexed under the key, or a new empty set when the key is
    * absent. Expired entries are removed from the indexed set itself, so the in-memory index
    * shrinks as purchases lapse.
    */
   private Set<PurchasedProduct> getPurchasedForKey(String key)
                                             throws RestApiException, NoUserLoggedInException {

      Map<String, Set<PurchasedProduct>> pc = getPurchasedCache();
      Set<PurchasedProduct>
            listInCache =
            pc.get(key);
      if (listInCache == null) {
         listInCache = new HashSet<>();
      }
      Iterator<PurchasedProduct> iterator = listInCache.iterator();
      while (iterator.hasNext()) {
         PurchasedProduct pp = iterator.next();
         if (pp.isExpired()) {
            iterator.remove();
         }
      }
      return listInCache;
   }

   /**
    * Collects every product that can serve the media. All unexpired purchases come first, followed
    * by subscription products from the type's map whose id differs from every entry already
    * collected. ProductNotFoundException is thrown only when both sources are empty.
    */
   @Override
   public List<Product> getProductsForId(String mediaId, ContentType type)
         throws RestApiException, NoUserLoggedInException, ProductNotFoundException {

      final List<Product> retList = new ArrayList<>();
      User user = UserManager.getInstance().getCurrentUser();
      final String key = buildKey(mediaId, type);

      // first we need to check if prouct is purchased, 'cause if it is - it will produce
      // free movie

      Set<PurchasedProduct> plist =
            getPurchasedForKey(key);
      retList.addAll(plist);

      // then let's see if subscription has any candidates
      Set<SubscriptionProduct>
            set =
            getProductMap(user, type).get(key);
      // we only want subscription items, which are not also purchase items
      if (set != null) {
         for (final SubscriptionProduct sp : set) {
            // Compares by id rather than by object, because a purchase and a subscription product
            // for the same purchase group are objects of different classes.
            if (!CollectionUtils.anyMatch(retList, new Predicate<Product>() {
               @Override
               public boolean test(Product object) {
                  return object.getId().equals(sp.getId());
               }
            })) {
               retList.add(sp);
            }
         }
      }
      if (retList.size() == 0) {
         throw new ProductNotFoundException("Products for content "
               + mediaId + " were not found!");
      }
      return retList;
   }

   /**
    * Builds a comma-separated list of the ids of private purchasable subscription packages.
    * Sorting by id first makes the string independent of the order the packages arrive in; for
    * example, private packages c and a give "a,c", and no private packages give "". The sort
    * reorders the list returned by getPurchasableProducts in place.
    */
   private String getActiveSubscriptionIds() throws RestApiException, NoUserLoggedInException {
      List<SubscriptionPackage>
            purchasableProducts =
            SubscriptionManagerImpl.getInstance().getPurchasableProducts();
      Collections.sort(purchasableProducts, new Comparator<SubscriptionPackage>() {
         @Override
         public int compare(SubscriptionPackage o1, SubscriptionPackage o2) {
            return (o1.getId()
                  .compareTo(o2.getId()));
         }
      });
      StringBuilder privateIdsBuilder = new StringBuilder();
      boolean hasPrivate = false;
      for (int i = 0; i < purchasableProducts.size(); i++) {
         if (purchasableProducts.get(i).isPrivate()) {
            if (hasPrivate) {
               privateIdsBuilder.append(",");
            } else {
               hasPrivate = true;
            }
            privateIdsBuilder.append(purchasableProducts.get(i).getId());
         }
      }
      return privateIdsBuilder.toString();
   }

   /**
    * Marks a product as a favorite on the server. The product must not already be a favorite (ids
    * compared ignoring case). It must also be either a SubscriptionProduct with at least one offer
    * matching the user's subscriptions or a PurchasedProduct; anything else throws
    * InvalidActionException. After the POST, the id is appended to the cached favorite list, or a
    * new one-item list is cached.
    */
   @Override
   public void addFavorite(Product product)
                               throws NoUserLoggedInException, RestApiException,
                                      InvalidActionException {
      // first we'll check the case when is already marked as favorite
      List<Product> favorites = getProducts();
      if (favorites != null) {
         for (Product favorite : favorites) {
            if (favorite.getId().equalsIgnoreCase(product.getId())) {
               throw new InvalidActionException("Product already marked as favorite!");
            }
         }
      }

      // let's check if product is part of my subscriptions
      List<Subscription> subs = SubscriptionManagerImpl.getInstance().getSubscriptions();
      if (product instanceof SubscriptionProduct) {
         ArrayList<PurchaseOffer> offers = ((SubscriptionProduct) product).getMatchingOffers(subs);
         if (offers.size() == 0) {
            throw new InvalidActionException("Product isn't part of your subscriptions - so "
                  + "it cannot be favorited!!");
         }
      } else if (product instanceof PurchasedProduct) {
         //ok this product is purchased, so we can add it to favorites
      } else {
         throw new InvalidActionException("Product isn't part of your subscriptions - so "
               + "it cannot be favorited!!");
      }

      User user = UserManager.getInstance().getCurrentUser();
      String url = getFavoritesUrl(user);
      RequestParams rp = new RequestParams();
      rp.add("purchase_group_id", product.getId());
      // The device's model name is the value sent as device_uid, both here and in removeFavorite
      // and executePurchase.
      rp.add("device_uid", DeviceManager.getInstance().getModelName());
      // A failing POST throws RestApiException before the cache is touched, so the local list
      // changes only after the server accepts the request.
      RestApiClient.getInstance().post(url, rp);

      //put it in the favorites cache of the user's profile
      List<String> pgIds;
      pgIds = CacheManager.getInstance().get(CacheKey.USER_FAVORITE_PRODUCTS, String.valueOf(user.getProfileId()), List.class);
      if (pgIds == null) {
         pgIds = new ArrayList<>();
         pgIds.add(product.getId());
         // The list is stored with put and no TTL, replacing the entry written by getProducts.
         CacheManager.getInstance().put(CacheKey.USER_FAVORITE_PRODUCTS, String.valueOf(user.getProfileId()), pgIds);
      } else {
         pgIds.add(product.getId());
         CacheManager.getInstance().put(CacheKey.USER_FAVORITE_PRODUCTS, String.valueOf(user.getProfileId()), pgIds);
      }
   }

   /**
    * Throws InvalidActionException when the product is not among the current favorites. Otherwise
    * it sends a DELETE to the favorites URL with the product id appended, then removes that id
    * from the cached list if the list is still cached.
    */
   @Override
   public void removeFavorite(Product product)
                               throws RestApiException, NoUserLoggedInException,
                                      InvalidActionException {
      // first we'll check the case when is already marked as favorite
      List<Product> favorites = getProducts();
      Product p = null;
      for (Product favorite : favorites) {
         if (favorite.getId().equalsIgnoreCase(product.getId())) {
            p = favorite;
            break;
         }
      }

      if (p == null) {
         throw new InvalidActionException("Product not found as favorite!");
      }

      User user = UserManager.getInstance().getCurrentUser();
      // creating url
      String url = getFavoritesUrl(user).concat("/").concat(product.getId());
      RequestParams rp = new RequestParams();
      rp.add("device_uid", DeviceManager.getInstance().getModelName());

      // calling MW
      RestApiClient.getInstance().delete(url, rp);
      //clear cache
      List<String> pgIds;
      pgIds = CacheManager.getInstance().get(CacheKey.USER_FAVORITE_PRODUCTS, String.valueOf(user.getProfileId()), List.class);
      if (pgIds != null) {
         //there is a cache for this property, it can be null if the cache was removed elsewhere
         Logger.debug(LOG_TAG,
                 "unmarkProductAsFavorite - removing product from favorite products cache, hope it works...");
         // List.remove(Object) drops only the first equal entry and compares with equals, so case
         // must match exactly here, unlike the favorite lookup above.
         pgIds.remove(product.getId());
         CacheManager.getInstance().put(CacheKey.USER_FAVORITE_PRODUCTS, String.valueOf(user.getProfileId()), pgIds);
      }
   }

   /**
    * Returns the content media with the given id, from cache or through a single-id fetch. The
    * result is null when the fetch fails or returns nothing, because fetch errors are logged
    * rather than thrown.
    */
   @Override
   public ContentMedia getPrice(String priceItemId)
         throws NoUserLoggedInException {
      final User user = UserManager.getInstance().getCurrentUser();
      return getSingleContentMedia(user, priceItemId);
   }

   /**
    * Returns all content medias of a content info. The list of media ids per content info is
    * cached apart from the medias themselves. On a hit, the list is rebuilt by calling getPrice
    * for each id; this refetches any media whose own entry has expired and adds null for a media
    * that cannot be fetched.
    */
   @Override
   public ArrayList<ContentMedia> getPrices(String contentInfoId)
         throws RestApiException, NoUserLoggedInException {
      final User user = UserManager.getInstance().getCurrentUser();
      List<String> ids = CacheManager.getInstance().get(CacheKey.STORE_CONTENT_MEDIAS_IN_CONTENT_INFO, contentInfoId, List.class);

      ArrayList<ContentMedia> medias;
      if (ids == null) {
         Logger.debug(LOG_TAG, "fetching content media by content info id " + contentInfoId);
         String url = getContentMediaUrl(user);
         RequestParams rp = new RequestParams();
         rp.add("content_info_id", contentInfoId);
         rp.add("include_media_resources", true);
         // The media resource profile is the type of the device's current media, so the returned
         // resources match what the device plays.
         rp.add("media_resource_profile",
               DeviceManager.getInstance().getCurrentMedia().getType());
         ids = new ArrayList<>();
         CacheResponse<List<ContentMedia>> cr =
               RestApiClient.getInstance().getCachedList(new ContentMediaCache(),
                     ContentMediaCache.class,
                     url, rp, true);
         medias = (ArrayList<ContentMedia>) cr.getBody();
         int ttl = cr.getMaxAge();
         for (ContentMedia cm : medias) {
            // Each media is cached on its own with the response TTL, so later getPrice calls for
            // these ids hit the cache.
            cacheContentMedia(cm, ttl);
            ids.add(cm.getId());
         }
         // The id list gets the same TTL as the medias it points to.
         CacheManager.getInstance().putWithExpiry(CacheKey.STORE_CONTENT_MEDIAS_IN_CONTENT_INFO, contentInfoId, ids, cr.getMaxAge());
      } else {
         Logger.debug(LOG_TAG, "fetching content media by content info id CACHE HIT "
               + contentInfoId + ", " + contentInfoId.hashCode());
         medias = new ArrayList<>();
         for (String id : ids) {
            medias.add(getPrice(id));
         }
      }
      return medias;
   }

   /**
    * Reads the content info from cache; otherwise it GETs the info by id and parses the JSON body
    * with Gson. The fetched object is cached with put and no explicit TTL, and a RestApiException
    * from the GET propagates to the caller.
    */
   @Override
   public ContentInfo getContentInfo(String contentInfoId)
                                                                                   throws RestApiException,
                                                                                          NoUserLoggedInException,
                                                                                          ContentInfoNotFoundException {
      final User user = UserManager.getInstance().getCurrentUser();
      ContentInfo contentInfo = getCachedContentInfo(contentInfoId);
      if (contentInfo == null) {
         Logger.debug(LOG_TAG, "fetching content info " + contentInfoId);
         String url = getContentInfoUrl(user) + "/" + contentInfoId;
         RequestParams rp = new RequestParams();
         rp.add("language",
               LocalizationManager.getInstance().getCountryCode());
         RestResponse response = RestApiClient.getInstance().get(url, rp);
         String jsonResponse = response.getBody();

         contentInfo =
               new Gson().fromJson(jsonResponse, new TypeToken<ContentInfo>() {
               }.getType());

         cacheContentInfo(contentInfo);
      } else {
         Logger.debug(LOG_TAG, "fetching content info CACHE HIT "
               + contentInfoId + ", " + contentInfoId.hashCode());
      }
      return contentInfo;
   }

   /**
    * Looks up a single content info by id in the STORE_CONTENT_INFO group; the result is null on a
    * miss.
    */
   private ContentInfo getCachedContentInfo(String id) {
      return CacheManager.getInstance().get(CacheKey.STORE_CONTENT_INFO, id,
            ContentInfo.class);
   }

   /**
    * Stores the content info under its own id, so a later getContentInfo for the same id skips the
    * request.
    */
   private void cacheContentInfo(ContentInfo contentInfo) {
      CacheManager.getInstance().put(CacheKey.STORE_CONTENT_INFO,
            contentInfo.getId(),
            contentInfo);
   }

   /**
    * Stores one content media under its id with the TTL of the response it came from. getPrices,
    * getSingleContentMedia and the batch prefetch all fill the cache through this method.
    */
   private void cacheContentMedia(final ContentMedia cm, int ttl) {
      CacheManager.getInstance().putWithExpiry(CacheKey.STORE_CONTENT_MEDIA,
            cm.getId(),
            cm, ttl);
   }

   /**
    * Looks up a content media by id; the result is null on a miss. allCached and
    * getSingleContentMedia use this to decide whether a request is needed.
    */
   private ContentMedia getCachedContentMedia(String priceItemId) {
      return CacheManager.getInstance().get(CacheKey.STORE_CONTENT_MEDIA, priceItemId,
            ContentMedia.class);
   }

   /**
    * On a cache miss, fetches the media as a one-item list through fetchContentMediaList, which
    * also caches it. An empty or failed fetch leaves the result null.
    */
   private ContentMedia getSingleContentMedia(User user, String priceItemId) {
      ContentMedia cm = getCachedContentMedia(priceItemId);
      if (cm == null) {
         // fetch the single content media as a one-element id list
         List<ContentMedia> medias = fetchContentMediaList(user,
               Collections.singletonList(priceItemId));
         if (medias != null && medias.size() > 0) {
            cm = medias.get(0);
         }
      } else {
         Logger.debug(LOG_TAG, "Content media: " + priceItemId + " returned from cache.");
      }
      return cm;
   }

   /**
    * Requests the given content medias in one call and caches each returned media with the
    * response TTL. The ids are sorted in place first, so the same set of ids always produces the
    * same request parameters. A null list leaves out the id parameter. A RestApiException is
    * logged and null is returned, so callers must handle null.
    */
   private ArrayList<ContentMedia> fetchContentMediaList(User user,
                                                                  List<String> ids) {

      String url = getContentMediaUrl(user);
      RequestParams rp = new RequestParams();
      if (ids != null) {
         if (ids.size() > 1) {
            Collections.sort(ids, new Comparator<String>() {
               @Override public int compare(String lhs, String rhs) {
                  return lhs.compareTo(rhs);
               }
            });
         }
         // Joined with commas after sorting; for example, [m2, m1] is sent as "m1,m2".
         rp.add("content_media_id_list", org.apache.commons.lang3.StringUtils.join(ids, ","));
      }
      rp.add("include_media_resources", "true");
      rp.add("media_resource_profile",
            DeviceManager.getInstance().getCurrentMedia().getType());
      ArrayList<ContentMedia> medias = null;
      try {
         CacheResponse<List<ContentMedia>> cr =
               RestApiClient.getInstance().getCachedList(new ContentMediaCache(),
                     ContentMediaCache.class,
                     url, rp, true);
         medias = (ArrayList<ContentMedia>) cr.getBody();
         int ttl = cr.getMaxAge();
         if (medias != null) {
            for (ContentMedia cm : medias) {
               cacheContentMedia(cm, ttl);
            }
         }
      } catch (RestApiException e) {
         Logger.error(LOG_TAG,
                 String.format(Locale.US, "Error fetching content media with id %s, url %s",
                 org.apache.commons.lang3.StringUtils.join(ids, ","), url), e);
      }
      return medias;
   }

   /**
    * Returns system recommendations cached per region and type, with the region id and the type
    * joined by an underscore as the key. Only ON_DEMAND is ever fetched; for any other type with
    * no cache entry the method returns null. Fetched products are filtered for resolvable medias
    * and tagged by getAvailability before caching.
    */
   @Override
   public synchronized List<Product> getProductsByType(ContentType type)
                                                   throws NoUserLoggedInException,
                                                          RestApiException {
      User user = UserManager.getInstance().getCurrentUser();
      CacheKey key = CacheKey.SYSTEM_PRODUCTS_RECOMMENDATIONS;
      String userId = String.valueOf(user.getRegionId()) + "_" + type;
      List<Product> products;
      products = CacheManager.getInstance().get(key, userId, List.class);
      if (products != null) {
         return products;
      }
      if (type == ContentType.ON_DEMAND) {
         ConfigurationStore c = ConfigurationManager.getInstance();
         // The configured URL template is appended to the middleware address, and its {regionId}
         // and {userId} placeholders are replaced with the user's region and profile ids.
         String url = c.get("local.MIDDLEWARE_ADDRESS", String.class)
               .concat(c.get("local.SYSTEM_PRODUCT_RECOMMENDATIONS_URL", String.class))
               .replace("{regionId}", String.valueOf(user.getRegionId()))
               .replace("{userId}", String.valueOf(user.getProfileId()));
         RequestParams rp = new RequestParams();
         rp.add("purchase_item_type", "on-demand");
         rp.add("language",
               LocalizationManager.getInstance().getCountryCode());
         rp.add("page_size", PAGE_SIZE);
         rp.add("include_details", true);
         CacheResponse<List<Product>> cr =
               RestApiClient.getInstance().getCachedList(new ItemCache(),
                     ItemCache.class,
                     url, rp, false);
         products = filterAvailable(cr.getBody());
         for (Product p : products) {
            // getAvailability queries SubscriptionManagerImpl for each product, so the
            // availability is settled before the list is cached.
            p.setAvailability(getAvailability(p));
         }
         CacheManager.getInstance().putWithExpiry(key, userId, products, cr.getMaxAge());
      }
      return products;
   }

   /**
    * Drops the purchased and available-product groups and resets the in-memory purchase index.
    * Category, favorite, statistics and content media caches are left in place.
    */
   private void clearCache() {
      Logger.debug(LOG_TAG, "Clearing StoreManager cache.");
      CacheManager.getInstance().removeAll(CacheKey.PURCHASED_PRODUCTS);
      CacheManager.getInstance().removeAll(CacheKey.AVAILABLE_VOD_PRODUCTS);
      CacheManager.getInstance().removeAll(CacheKey.AVAILABLE_PAY_PER_VIEW_PRODUCTS);
      CacheManager.getInstance().removeAll(CacheKey.AVAILABLE_LIVE_PRODUCTS);
      purchasedProductsCache = null;
   }

   /**
    * Returns the profile's unexpired purchases. The list as fetched is cached per profile id, and
    * every call filters it again, so purchases lapse without a refetch. It is synchronized on the
    * singleton together with getPurchasedCache, getProductById, getProductsByType and
    * purchaseSubscription.
    */
   @Override
   public synchronized List<PurchasedProduct> getPurchasedProducts()
         throws RestApiException,
                NoUserLoggedInException {
      User user = UserManager.getInstance().getCurrentUser();
      String userId = Long.toString(user.getProfileId());
      List<PurchasedProduct> stored =
            CacheManager.getInstance().get(CacheKey.PURCHASED_PRODUCTS, userId, List.class);
      if (stored == null) {
         // On a miss the in-memory index is reset too, so the next getPurchasedCache call rebuilds
         // it from the list fetched here rather than from older data.
         purchasedProductsCache = null;
         RequestParams rp = new RequestParams();
         rp.add("page_size", "10000");
         rp.add("include_details", "true");
         rp.add("language",
               LocalizationManager.getInstance().getCountryCode());
         CacheResponse<List<PurchasedProduct>> cr =
               RestApiClient.getInstance().getCachedList(new PurchasedProductCache(),
                     PurchasedProductCache.class,
                     getPurchasedProductsUrl(user),
                     rp,
                     true);
         stored = cr.getBody();
         CacheManager.getInstance()
               .putWithExpiry(CacheKey.PURCHASED_PRODUCTS, userId, stored, cr.getMaxAge());
      }
      List<PurchasedProduct> filtered = CollectionUtils.filter(stored, new Predicate<PurchasedProduct>() {
         @Override
         public boolean test(PurchasedProduct object) {
            return !object.isExpired();
         }
      });
      return filtered;
   }

   /**
    * Builds the index lazily from the unexpired purchases. Each purchase is tagged PURCHASED and
    * added under every item key through cachePurchasedProduct.
    */
   private synchronized Map<String, Set<PurchasedProduct>> getPurchasedCache()
                                                             throws RestApiException,
                                                                    NoUserLoggedInException {
      if (purchasedProductsCache == null) {
         List<PurchasedProduct> presult = getPurchasedProducts();
         // The map is assigned before the loop because cachePurchasedProduct writes into this
         // field.
         purchasedProductsCache = new HashMap<>();
         for (PurchasedProduct pp : presult) {
            Logger.debug(LOG_TAG,
                    "Caching PurchasedProduct "
                          + pp.getId() + ", which will expire at " +
                          new Date(pp.getConsumptionPeriod().getEndMillis()));
            pp.setAvailability(Availability.PURCHASED);
            cachePurchasedProduct(pp);
         }
      }
      return purchasedProductsCache;
   }

   /**
    * Applies the same rules as buildProductMap to a single product, but also tags a subscription
    * product that has no offers at all. A PurchasedProduct is always PURCHASED, and any other kind
    * of Product is UNAVAILABLE.
    */
   private Availability getAvailability(Product product)
                                                    throws NoUserLoggedInException,
                                                           RestApiException {
      Availability availability;
      if (product instanceof SubscriptionProduct) {
         SubscriptionProduct sp = (SubscriptionProduct) product;
         // first let's see if is part of at least one subscription
         ArrayList<PurchaseOffer>
               offers =
               sp.getMatchingOffers(SubscriptionManagerImpl.getInstance().getSubscriptions());
         if (offers.size() > 0) {

            boolean free = false;

            // first we'll see if prouct is free
            for (int i = 0; i < offers.size() && !free; i++) {
               free = CollectionUtils.anyMatch(offers.get(i).getPriceList(),
                     new Predicate<PriceItem>() {
                        @Override
                        public boolean test(PriceItem input) {
                           return input.getPrice() != null && input.getPrice().getValue() == 0.0;
                        }
                     });
            }
            if (free) {
               availability = Availability.FREE;
            } else {
               availability = Availability.PURCHASABLE;
            }
         } else if (SubscriptionManagerImpl.getInstance().getProductsByFilter(sp).isEmpty()) {
            availability = Availability.UNAVAILABLE;
         } else {
            availability = Availability.UNAVAILABLE_BUT_VISIBLE;
         }
      } else if (product instanceof PurchasedProduct) {
         availability = Availability.PURCHASED;
      } else {
         availability = Availability.UNAVAILABLE;
      }

      return availability;
   }

   /**
    * Fetches every product of the given subscription in the region, fresh on each call, and keeps
    * those whose type is among the requested types.
    */
   @Override
   public List<SubscriptionProduct> getSubscriptions(String subscriptionid, ContentType... type)
            throws NoUserLoggedInException, RestApiException {
      User user = UserManager.getInstance().getCurrentUser();
      RequestParams rp = new RequestParams();
      rp.add("page_size", "10000");
      rp.add("include_details", "true");
      rp.add("language",
              LocalizationManager.getInstance().getCountryCode());
      CacheResponse<List<SubscriptionProduct>> cr =
              RestApiClient.getInstance().getCachedList(new ItemCache(),
                       ItemCache.class,
                       getAvailableProductsUrl(user, subscriptionid),
                      rp,
                      true);
      List<SubscriptionProduct> l = cr.getBody();
      // filtering only items of the requested types from list
      final List<ContentType> contentTypes = new ArrayList<>();
      Collections.addAll(contentTypes, type);
      return CollectionUtils.filter(l, new Predicate<SubscriptionProduct>() {
         @Override
         public boolean test(SubscriptionProduct object) {
            return CollectionUtils.contains(contentTypes, object.getType());
         }
      });
   }

   /**
    * Rejects products whose stored Availability is UNAVAILABLE, FREE, PURCHASED or
    * UNAVAILABLE_BUT_VISIBLE, each with its matching exception. Otherwise the purchase runs under
    * each of the user's subscriptions whose id equals the offer's subscription id, ignoring case.
    * If none matches, nothing is sent and no exception is thrown.
    */
   @Override
   public synchronized void purchaseSubscription(SubscriptionProduct product,
                                                 PurchaseOffer offer,
                                                 PriceItem price)
                                            throws NoUserLoggedInException,
                                                   ProductUnavailableException,
                                                   PurchaseException,
                                                   RestApiException {

      if (product == null) {
         throw new IllegalArgumentException("Product is null!");
      }

      // The availability is not recomputed here. It is whatever buildProductMap, getAvailability
      // or getPurchasedCache last stored on this object.
      Availability a = product.getAvailability();
      switch (a) {
         case UNAVAILABLE:
            throw new ProductUnavailableException("product is not available!");
         case FREE:
            throw new PurchaseException("Product is free, it cannot be bought!");
         case PURCHASED:
            throw new PurchaseException("Product is already purchased, "
                  + "it cannot be bought more than once!");
         case UNAVAILABLE_BUT_VISIBLE:
            throw new ProductUnavailableException("Product is not available in my "
                  + "subscription, buy in other public subscription!");
         default:
            List<Subscription> subs =
                  SubscriptionManagerImpl.getInstance()
                        .getSubscriptions();
            for (Subscription sub : subs) {
               if (offer.getSubscriptionId()
                     .equalsIgnoreCase(sub.getSubscriptionId())) {
                  executePurchase(product, offer, price, sub.getSubscriptionId());
               }
            }
            break;
      }
   }

   /**
    * POSTs the purchase to the purchased-products URL and parses the returned PurchasedProduct.
    * The new purchase is tagged PURCHASED, appended to the cached purchase list, added to the
    * in-memory index, and announced with a PRODUCT_PURCHASED event.
    */
   private void executePurchase(SubscriptionProduct product,
                                PurchaseOffer offer,
                                PriceItem price, String subscriptionId)
                                                                  throws RestApiException,
                                                                         NoUserLoggedInException,
                                                                         PurchaseException {
      Logger.debug(LOG_TAG,
              "Purchase product under way... purchase group id: "
                    + product.getId() + " @ price " + price.getId());

      RequestParams rp = new RequestParams();
      rp.add("purchase_group_id", product.getId());
      rp.add("price_item_id", price.getId());
      rp.add("offer_version", offer.getOfferVersion());
      rp.add("subscription_id", subscriptionId);
      rp.add("device_uid", DeviceManager.getInstance().getModelName());

      User user = UserManager.getInstance().getCurrentUser();
      RestResponse response = null;
      try {
         response = RestApiClient.getInstance().post(getPurchasedProductsUrl(user), rp);
      } catch (RestApiException e) {
         // On status 409 with that error, the purchase list is refetched. If the product is now
         // among the unexpired purchases, the method returns quietly without dispatching an event;
         // otherwise the original error is rethrown wrapped. Any other RestApiException leaves
         // response null and ends in the PurchaseException below.
         if (e.getCode() == 409) {
            for (ApiError error : e.getErrors()) {
               // 303: product already purchased
               if (error.getErrorCode() == 303) {
                  Logger.warn(LOG_TAG, "Received exception that product already bought, refreshing local cache...");
                  // Emptying the group forces the following getPurchasedProducts call to go to the
                  // server instead of reading stale data.
                  CacheManager.getInstance().removeAll(CacheKey.PURCHASED_PRODUCTS);
                  List<PurchasedProduct> purchasedProducts = getPurchasedProducts();
                  boolean found = false;
                  for (PurchasedProduct pp : purchasedProducts) {
                     // Ids are compared ignoring case, as in the other product lookups.
                     if (pp.getId()
                           .equalsIgnoreCase(product.getId())) {
                        found = true;
                     }
                  }
                  if (!found) {
                     Logger.warn(LOG_TAG, "Product actually wasn't bought before, don't know why MW is denying purchase");
                     throw new RestApiException(e);
                  } else {
                     Logger.warn(LOG_TAG, "Product actually was bought before and has valid purchase now");
                     return;
                  }
               }
            }
         }
      }
      if (response == null) {
         throw new PurchaseException("Response from MW is empty!");
      }
      String purchasedProductJson = response.getBody();

      Gson gson = new Gson();
      PurchasedProduct tmp =
            gson.fromJson(purchasedProductJson, PurchasedProduct.class);
      // Tagged before caching, so every reader of the cached list or the index sees the purchase
      // as PURCHASED.
      tmp.setAvailability(Availability.PURCHASED);
      // we'll update cache locally
      String userId = Long.toString(user.getProfileId());
      // Appends the new purchase to the unexpired list and stores that list back with put and no
      // TTL, so the purchase shows up without another request.
      List<PurchasedProduct> purchased = getPurchasedProducts();
      purchased.add(tmp);
      Logger.info(LOG_TAG, "Just purchased some product, purchased until: "
              + new Date(tmp.getConsumptionPeriod().getEndMillis()));
      CacheManager.getInstance().put(CacheKey.PURCHASED_PRODUCTS, userId, purchased);
      // Updating the index lets getProduct and getProductsForId return the new purchase at once.
      cachePurchasedProduct(tmp);

      // dispatching event
      EventBus.getInstance()
            .dispatch(EventType.PRODUCT_PURCHASED, new ProductPurchasedEvent(tmp));
   }

   /**
    * Picks one product for the media. An unexpired purchase wins first, taking any one of them if
    * there are several. Next comes the subscription product whose cheapest price item under the
    * user's subscriptions is lowest, then the first product met that is tagged
    * UNAVAILABLE_BUT_VISIBLE. Otherwise ProductNotFoundException is thrown.
    */
   @Override
   public Product getProduct(String mediaId, ContentType type)
         throws NoUserLoggedInException, ProductNotFoundException, RestApiException {

      final String key = buildKey(mediaId, type);
      User user = UserManager.getInstance().getCurrentUser();

      // first we need to check if prouct is purchased, 'cause if it is - it will produce
      // free movie

      Set<PurchasedProduct> listInCache = getPurchasedForKey(key);
      if (listInCache.size() > 0) {
         return listInCache.iterator().next();
      }

      // then let's see if subscription has any candidates
      Set<SubscriptionProduct> set = getProductMap(user, type).get(key);
      if (set != null && set.size() > 0) {
         // we'll analyze the rest, and choose purchase option with cheapest price item
         SubscriptionProduct bestProduct = null;
         PriceItem bestPrice = null;
         for (SubscriptionProduct sp : set) {
            PriceItem tmp = sp.getCheapestPriceItem(SubscriptionManagerImpl.getInstance()
                  .getSubscriptions());
            // A strict less-than keeps the first product met on a tie, and the HashSet's iteration
            // order decides which one that is. For example, cheapest prices 3.99, 1.99 and 1.99,
            // met in that order, select the second product. Products without a cheapest price item
            // are never chosen here.
            if (tmp != null
                  && (bestPrice == null ||
                  tmp.getPrice().getValue() < bestPrice.getPrice().getValue())) {
               bestPrice = tmp;
               bestProduct = sp;
            }
         }

         if (bestProduct != null) {
            return bestProduct;
         }

         // last choice, no purchasable - just try to get any -
         // unpurchasable but visible in my subscription
         for (SubscriptionProduct product : set) {
            if (product.getAvailability() == Availability.UNAVAILABLE_BUT_VISIBLE) {
               return product;
            }
         }
      }

      throw new ProductNotFoundException("Best product for content id "
            + mediaId + " and type " + type + " was not found!");
   }

   /**
    * Returns the item ids of every available pay-per-view product in the region, fetched on each
    * call without caching here. A product with several items contributes each of them, and
    * repeated ids are kept.
    */
   @Override
   public List<String> getFavoriteProductIds() throws NoUserLoggedInException, RestApiException {
      List<String> tmp = new ArrayList<>();
      User user = UserManager.getInstance().getCurrentUser();
      CacheResponse<List<SubscriptionProduct>> cr =
            fetchAvailableProductsResponse(user, ContentType.PAY_PER_VIEW);
      List<SubscriptionProduct> products = cr.getBody();
      for (SubscriptionProduct product : products) {
         List<ProductItem> items = product.getItems();
         for (ProductItem mediaItem : items) {
            tmp.add(mediaItem.getId());
         }
      }
      return tmp;
   }


   /**
    * Looks up the content medias of a content info, then gathers the on-demand products for each
    * media id through getProductsForId. A media with no products, or any other exception, is
    * logged and skipped. The HashSet drops products returned for more than one media, and the
    * order of the result is unspecified.
    */
   @Override
   public ArrayList<Product> getRelatedProducts(String id)
         throws RestApiException, NoUserLoggedInException {
      Set<Product> productSet = new HashSet<>();

      // extract product ids

      ArrayList<ContentMedia> productIds = getPrices(id);

      // retrieve products from content ids
      for (ContentMedia priceItem : productIds) {
         try {
            productSet.addAll(getProductsForId(priceItem.getId(), ContentType.ON_DEMAND));
         } catch (Exception e) {
            Logger.warn(LOG_TAG, "Exception while retreiving products by media id "
                  + priceItem.getId() + ", " + e.getMessage());
         }
      }
      return new ArrayList<>(productSet);
   }

   /**
    * Builds the purchased-products URL through buildUrl, substituting both the region and profile
    * ids.
    */
   private String getPurchasedProductsUrl(User user) {
      return buildUrl(user, "local.PURCHASED_PRODUCTS_URL");
   }

   /**
    * Appends the available-products template to the middleware address and fills in the region and
    * subscription ids.
    */
   private String getAvailableProductsUrl(User user, String subscriptionId) {
      ConfigurationStore c = ConfigurationManager.getInstance();
      return (c.get("local.MIDDLEWARE_ADDRESS", String.class)
            + c.get("local.AVAILABLE_PRODUCTS_URL", String.class))
            .replace("{regionId}", String.valueOf(user.getRegionId()))
            .replace("{subscriptionId}", subscriptionId);
   }

   /**
    * Uses the same template as getAvailableProductsUrl but deletes the
    * "/subscriptions/{subscriptionId}" segment, so the request covers the whole region rather than
    * one subscription.
    */
   private String getAvailableVodProductsUrl(User user) {
      ConfigurationStore c = ConfigurationManager.getInstance();
      return (c.get("local.MIDDLEWARE_ADDRESS", String.class)
            + c.get("local.AVAILABLE_PRODUCTS_URL", String.class))
            .replace("{regionId}", String.valueOf(user.getRegionId()))
            .replace("/subscriptions/{subscriptionId}", "");
   }

   /**
    * Adds a still-valid purchase under the key of each of its items, or removes an expired one
    * from those sets. A purchase without items is not indexed. The purchasedProductsCache field
    * must be non-null when this runs.
    */
   private void cachePurchasedProduct(PurchasedProduct pp) {
      if (pp.getItems() == null) {
         return;
      }
      boolean expired = false;
      if (pp.isExpired()) {
         expired = true;
      }
      for (ProductItem pi : pp.getItems()) {
         Set<PurchasedProduct> ppset;
         if (purchasedProductsCache.containsKey(keyOf(pi))) {
            ppset = purchasedProductsCache.get(keyOf(pi));
         } else {
            ppset = new HashSet<>();
         }

         // A set created in this call is stored even when the removal leaves it empty.
         // getPurchasedForKey treats an empty set the same as a missing key.
         if (!expired) {
            ppset.add(pp);
         } else {
            ppset.remove(pp);
         }
         purchasedProductsCache.put(keyOf(pi), ppset);
      }
   }

   /**
    * Returns the store categories URL with the region and profile ids filled in. It is used both
    * for the full category list and for tag-filtered fetches.
    */
   private String getStoreCategoriesByUser(User user) {
      ConfigurationStore c = ConfigurationManager.getInstance();
      return (c.get("local.MIDDLEWARE_ADDRESS", String.class)
            + c.get("local.STORE_CATEGORIES_URL", String.class))
            .replace("{regionId}", String.valueOf(user.getRegionId()))
            .replace("{userId}", String.valueOf(user.getProfileId()));
   }

   /**
    * Content info statistics URL; only {regionId} is substituted, since the template is per
    * region.
    */
   private String getContentInfoStatisticsUrl(User user) {
      ConfigurationStore c = ConfigurationManager.getInstance();
      return c.get("local.MIDDLEWARE_ADDRESS", String.class).concat(
            c.get("local.CONTENT_INFO_STATISTICS_URL", String.class))
            .replace("{regionId}", String.valueOf(user.getRegionId()));
   }

   /**
    * Visible-products statistics URL, substituted with the region id only; getOrderedProducts
    * sends its ordering parameters to it.
    */
   private String getVisibleStatisticsUrl(User user) {
      ConfigurationStore c = ConfigurationManager.getInstance();
      return c.get("local.MIDDLEWARE_ADDRESS", String.class).concat(
            c.get("local.VISIBLE_PRODUCTS_STATISTICS_URL", String.class))
            .replace("{regionId}", String.valueOf(user.getRegionId()));
   }

   /**
    * Content media URL with the region and profile ids filled in. Both the single-id and batch
    * fetches go through it.
    */
   private String getContentMediaUrl(User user) {
      ConfigurationStore c = ConfigurationManager.getInstance();
      return c.get("local.MIDDLEWARE_ADDRESS", String.class).concat(
            c.get("local.CONTENT_MEDIA_URL", String.class))
            .replace("{regionId}", String.valueOf(user.getRegionId()))
            .replace("{userId}", String.valueOf(user.getProfileId()));
   }

   /**
    * Content info base URL; getContentInfo appends "/" and the content info id.
    */
   private String getContentInfoUrl(User user) {
      ConfigurationStore c = ConfigurationManager.getInstance();
      return c.get("local.MIDDLEWARE_ADDRESS", String.class).concat(
            c.get("local.CONTENT_INFO_URL", String.class))
            .replace("{regionId}", String.valueOf(user.getRegionId()))
            .replace("{userId}", String.valueOf(user.getProfileId()));
   }

   /**
    * Favorites URL for the profile. POST adds a favorite, while DELETE on this URL plus "/" and
    * the id removes one.
    */
   private String getFavoritesUrl(User user) {
      ConfigurationStore c = ConfigurationManager.getInstance();
      return c.get("local.MIDDLEWARE_ADDRESS", String.class).concat(
            c.get("local.USER_FAVORITE_PRODUCTS_URL", String.class))
            .replace("{regionId}", String.valueOf(user.getRegionId()))
            .replace("{userId}", String.valueOf(user.getProfileId()));
   }

   /**
    * Visible-products URL for the region; getSubscriptionsResponse narrows it with the type and
    * private-subscription parameters.
    */
   private String getVisibleProductsUrl(User user) {
      ConfigurationStore c = ConfigurationManager.getInstance();
      return c.get("local.MIDDLEWARE_ADDRESS", String.class).concat(
            c.get("local.VISIBLE_PRODUCTS_URL", String.class))
            .replace("{regionId}", String.valueOf(user.getRegionId()));
   }

   /**
    * Shared template expansion: the middleware address plus the template under urlKey, with
    * {regionId} and {userId} replaced.
    */
   private String buildUrl(User user, String urlKey) {
      final ConfigurationStore cs = ConfigurationManager.getInstance();
      return (cs.get("local.MIDDLEWARE_ADDRESS", String.class)
            + cs.get(urlKey, String.class))
            .replace("{regionId}", String.valueOf(user.getRegionId()))
            .replace("{userId}", String.valueOf(user.getProfileId()));
   }

   /**
    * Index key for a product item, built from the item's own id and type.
    */
   private String keyOf(ProductItem mediaItem) {
      return buildKey(mediaItem.getId(), mediaItem.getType());
   }

   /**
    * Key format shared by both indexes: the id and the type's string form joined by an underscore.
    * For example, id m42 with a type that prints as ON_DEMAND gives "m42_ON_DEMAND".
    */
   private String buildKey(String id, ContentType type) {
      return String.format("%s_%s", id, type);
   }

   /**
    * Routes by category id, ignoring case, to the loader for each system category. For any other
    * id, a non-blank userDcodedParentId selects the tag-based loader; otherwise the store
    * category's purchase groups are resolved. Every result then passes through deduplicateByMedia.
    */
   @Override
   public List<? extends Product> getCategoryProducts(String categoryId, String userDcodedParentId)
         throws RestApiException, NoUserLoggedInException, CategoryNotFoundException {

      List<? extends Product> items;
      if (categoryId.equalsIgnoreCase(SystemCategory.MOVIE_SYSTEM_RECOMMENDATIONS.getId())) {
         Logger.debug(LOG_TAG, "getContentForCategory loading movie system recommendations");
         items = getProductsByType(ContentType.ON_DEMAND);
      } else if (categoryId.equalsIgnoreCase(SystemCategory.FAVORITES.getId())) {
         Logger.debug(LOG_TAG, "getContentForCategory loading movies FAVORITES");
         items = getProducts();
         // getProducts does not filter, so favorites are checked for resolvable medias here.
         items = filterAvailable(items);
      } else if (categoryId.equalsIgnoreCase(SystemCategory.MOST_PURCHASED.getId())) {
         Logger.debug(LOG_TAG, "getContentForCategory loading movies MOST_PURCHASED");
         items = getOrderedProducts("most-purchased", CacheKey.MOST_PURCHASED_PRODUCTS);
      } else if (categoryId.equalsIgnoreCase(SystemCategory.MY_VODS.getId())) {
         Logger.debug(LOG_TAG, "getContentForCategory loading movies MY_VODS");
         // Keeps the unexpired on-demand purchases, filtered for resolvable medias; purchases of
         // other types never appear in this category.
         items = filterAvailable(CollectionUtils.filter(getPurchasedProducts(), new Predicate<PurchasedProduct>() {
            @Override
            public boolean test(PurchasedProduct object) {
               return object.getType() == ContentType.ON_DEMAND;
            }
         }));
      } else if (categoryId.equalsIgnoreCase(SystemCategory.TOP_RATED.getId())) {
         Logger.debug(LOG_TAG, "getContentForCategory loading movies TOP_RATED");
         items = getSubscriptionOrderedProducts("top-rated", CacheKey.TOP_RATED_CONTENTS);
      } else if (categoryId.equalsIgnoreCase(SystemCategory.MOST_WATCHED.getId())) {
         Logger.debug(LOG_TAG, "getContentForCategory loading movies MOST_WATCHED");
         items = getSubscriptionOrderedProducts("most-watched", CacheKey.MOST_WATCHED_CONTENTS);
      } else if (org.apache.commons.lang3.StringUtils.isNotBlank(userDcodedParentId)) {
         Logger.debug(LOG_TAG, "Get content for category: " + categoryId);
         items = getProductsForTag(userDcodedParentId);
      } else {
         Logger.debug(LOG_TAG, "getContentForCategory " + categoryId);
         items = getProductsInStoreCategory(categoryId);
      }
      Logger.debug(LOG_TAG,
            "getContentForCategory loaded movies, returns items size: " + items.size());
      return deduplicateByMedia(items);
   }

   /**
    * Fetches the categories carrying the tag, limited by date when the tag's CategoryType is in
    * CATEGORIES_WITH_DATE. Only the first returned category's purchase group ids are resolved to
    * products; repeats and unknown ids are skipped.
    */
   private List<Product> getProductsForTag(String tag)
         throws RestApiException, NoUserLoggedInException {
      final int pw = ConfigurationManager.getInstance()
            .get("local.PURCHASE_PERIOD_DAYS", Integer.class);
      CategoryType type = CategoryType.getInstanceForTag(tag);
      List<Category> categories =
            fetchCategoryGroups(tag, CategoryType.CATEGORIES_WITH_DATE.contains(type)
                  ? org.joda.time.DateTime.now().minusDays(pw) : null);
      List<Product> products = new ArrayList<>();
      if (categories != null && !categories.isEmpty()) {
         List<String> purchaseGroupids = categories.get(0).getPurchaseGroupIds();
         for (String purchaseId : purchaseGroupids) {
            try {
               Product p = getProductById(purchaseId);
               if (!products.contains(p)) {
                  products.add(p);
               }
            } catch (ProductNotFoundException e) {
               Logger.warn(LOG_TAG, "Product with purchase group id "
                     + purchaseId + " was not found.");
            }
         }
      }
      return products;
   }

   /**
    * Expands each content info into the on-demand products for its medias through
    * getRelatedProducts. The set merges products shared by several content infos.
    */
   private List<Product> getProductsForContentInfos(List<ContentInfo> purchaseGroups)
         throws RestApiException, NoUserLoggedInException {
      // here we get content infos, and we want to fetch list of products being able to buy them
      Set<Product> retSet = new HashSet<>();

      for (ContentInfo purchaseGroup : purchaseGroups) {
         retSet.addAll(getRelatedProducts(purchaseGroup.getId()));
      }

      return new ArrayList<>(retSet);
   }

   /**
    * Keeps the first product per content info among single-item on-demand products, in input
    * order; all other products pass through unchanged. A product whose media cannot be resolved
    * has a null content info id and is never skipped. For example, two single-item VOD products
    * whose medias both belong to content info c5 leave only the earlier one.
    */
   private synchronized List<? extends Product> deduplicateByMedia(List<? extends Product> allItems)
                                                         throws NoUserLoggedInException {
      List<Object> alreadyContained = new ArrayList<>();
      List<Product> deduplicatedItems = new ArrayList<>();
      Object id = null;

      // Batch-fetches the missing medias first, so the getPrice calls in the loop mostly hit the
      // cache instead of making one request per item.
      preparePurchaseGroups(allItems);

      for (int i = 0; i < allItems.size(); i++) {
         Product item = allItems.get(i);
         // deduplication shall be applied only on VOD items
         if (item.hasSingleItem() && item.getType() == ContentType.ON_DEMAND) {
            ProductItem pi = item.getItems().get(0);
            ContentMedia contentMedia = getPrice(pi.getId());
            id = contentMedia != null ? contentMedia.getContentInfoId() : null;
            if (id == null || !alreadyContained.contains(id)) {
               alreadyContained.add(id);
            } else {
               continue;
            }
         }
         deduplicatedItems.add(item);
      }
      return deduplicatedItems;
   }

   /**
    * Collects the distinct first-item ids of single-item on-demand products, sorts them and passes
    * them to prefetchPurchaseGroups. Sorting makes the batch boundaries, and so each batch's
    * request, the same for the same set of ids.
    */
   private void preparePurchaseGroups(List<? extends Product> allItems)
                                                             throws NoUserLoggedInException {
      // collect the media ids of single-item VOD products
      // and fetch the content medias which are not cached yet

      List<String> ids = new ArrayList<>();

      for (int i = 0; i < allItems.size(); i++) {
         Product item = allItems.get(i);
         if (item.hasSingleItem() && item.getType() == ContentType.ON_DEMAND) {
            String purchaseGroupId = item.getItems().get(0).getId();
            if (!ids.contains(purchaseGroupId)) {
               ids.add(purchaseGroupId);
            }
         }
      }

      if (!ids.isEmpty()) {
         Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
               return lhs.compareTo(rhs);
            }
         });
         prefetchPurchaseGroups(ids);
      }
   }

   /**
    * Splits the ids into consecutive batches of BATCH_SIZE. A batch is fetched only when at least
    * one of its medias is missing from cache, so a fully cached batch costs no request. For
    * example, 151 ids give two batches: positions 0 to 149, then position 150 alone.
    */
   private void prefetchPurchaseGroups(List<String> ids) throws NoUserLoggedInException {
      // Float division keeps the last partial batch; for example, ceil(151 / 150.0) is 2, whereas
      // integer division would give 1.
      int batches = (int) Math.ceil(ids.size() / ((float) BATCH_SIZE));
      User user = UserManager.getInstance().getCurrentUser();

      for (int batch = 0; batch < batches; batch++) {
         int start = batch * BATCH_SIZE;
         int end = start + BATCH_SIZE;
         if (end > ids.size()) {
            end = ids.size();
         }
         // subList returns a view of ids. fetchContentMediaList sorts that view in place, which
         // writes through to ids, but since ids is already sorted the order stays the same.
         List<String> batchContent = ids.subList(start, end);
         boolean batchCached = allCached(batchContent);

         if (!batchCached) {
            // The returned list is not needed here, because the callee caches every media it
            // receives.
            fetchContentMediaList(user, batchContent);
         }
      }
   }

   /**
    * Returns true for an empty list and false as soon as one id has no cached media.
    */
   private boolean allCached(List<String> batchContent) {
      for (int i = 0; i < batchContent.size(); i++) {
         if (getCachedContentMedia(batchContent.get(i)) == null) {
            return false;
         }
      }
      return true;
   }

   /**
    * Searches the unexpired purchases first, then the visible on-demand subscription products,
    * matching ids ignoring case. A purchase therefore wins over a subscription product with the
    * same id, and products of other types are found only when they are purchased.
    */
   @Override
   public synchronized Product getProductById(String prodId)
         throws RestApiException, NoUserLoggedInException, ProductNotFoundException {
      if (prodId == null) {
         throw new ProductNotFoundException("Product id is NULL!");
      }
      for (PurchasedProduct purchase : getPurchasedProducts()) {
         if (purchase.getId().equalsIgnoreCase(prodId) && !purchase.isExpired()) {
            return purchase;
         }
      }
      for (SubscriptionProduct product : getSubscriptionsByType(ContentType.ON_DEMAND)) {
         if (product.getId().equalsIgnoreCase(prodId)) {
            return product;
         }
      }
      throw new ProductNotFoundException("Product with id " + prodId + " was not found.");
   }

   /**
    * Requests the region's store categories carrying the given tag. When startDate is given, it is
    * sent as a yyyy-MM-dd date with the time of day dropped, limiting results to purchase periods
    * starting after it.
    */
   private List<Category> fetchCategoryGroups(String tag, org.joda.time.DateTime startDate)
         throws RestApiException, NoUserLoggedInException {
      RequestParams rp = new RequestParams();
      rp.add("tag", tag);
      rp.add("language", LocalizationManager.getInstance().getCountryCode());
      if (startDate != null) {// just send the date, not the time
         rp.add("purchase_period_start_gt_date",
               org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd").print(startDate));
      }
      User user = UserManager.getInstance().getCurrentUser();
      CacheResponse<List<Category>>
            cr =
            RestApiClient.getInstance()
                  .getCachedList(new CategoryCache(), CategoryCache.class,
                        getStoreCategoriesByUser(user),
                        rp,
                        true);
      // An empty or missing body becomes null, which every caller checks before using the list.
      return (cr.getBody() != null && !cr.getBody().isEmpty()) ? cr.getBody() : null;
   }

   /**
    * When local.FILTER_CONTENT_MEDIAS is on, keeps only products with at least one item whose
    * content media can be resolved. When it is off, the input list itself is returned. The setting
    * is unboxed, so a missing value throws a NullPointerException.
    */
   private <T extends Product> List<T> filterAvailable(List<T> products)
                                                                 throws NoUserLoggedInException {
      if (!ConfigurationManager.getInstance()
            .get("local.FILTER_CONTENT_MEDIAS", Boolean.class)) {
         return products;
      }
      // Prefetching in batches first means the per-item getPrice checks below mostly hit the
      // cache.
      preparePurchaseGroups(products);
      List<T> list = new ArrayList<>();
      list.addAll(CollectionUtils.filter(products, new Predicate<T>() {
         @Override
         public boolean test(T object) {
            ContentMedia cm = null;
            List<ProductItem> items = object.getItems();
            for (ProductItem mi : items) {
               try {
                  cm = getPrice(mi.getId());
               } catch (NoUserLoggedInException e) {
                  e.printStackTrace();
               }
               if (cm != null) {
                  return true;
               }
            }
            return false;
         }
      }));
      return list;
   }

   /**
    * Returns the region's server categories that carry no tag, cached per region in
    * USER_STORE_CATEGORY_LIST. Unlike getStoreCategories, no system categories are added.
    */
   @Override
   public List<Category> getAllProductDetails() throws NoUserLoggedInException, RestApiException {
      String userId = String.valueOf(UserManager.getInstance().getCurrentUser().getRegionId());
      List<Category> allItems = CacheManager.getInstance().get(CacheKey.USER_STORE_CATEGORY_LIST, userId, List.class);
      if (allItems == null) {
         CacheResponse<List<Category>> response = fetchCategoriesResponse();
         // keep only categories without a tag
         allItems = CollectionUtils.filter(response.getBody(), new Predicate<Category>() {
            @Override public boolean test(Category object) {
               return object.getTag() == null;
            }
         });
         CacheManager.getInstance().putWithExpiry(CacheKey.USER_STORE_CATEGORY_LIST, userId, allItems, response.getMaxAge());
      }
      return allItems;
   }

   /**
    * Requests the region's categories in one page of up to 500, in the current language. The
    * caller decides how to filter and cache the response.
    */
   private CacheResponse<List<Category>> fetchCategoriesResponse() throws NoUserLoggedInException, RestApiException {
      User user = UserManager.getInstance().getCurrentUser();
      String url = getStoreCategoriesByUser(user);
      RequestParams rp = new RequestParams();
      rp.add("page_size", "500");
      rp.add("language",
            LocalizationManager.getInstance().getCountryCode());
      return RestApiClient.getInstance().getCachedList(new CategoryCache(),
            CategoryCache.class, url, rp, true);
   }

   /**
    * Returns the region's visible products of one type, including those of private subscriptions,
    * filtered for resolvable medias. They are cached under AVAILABLE_VOD_PRODUCTS with the key
    * profileId_TYPE (for example 42_LIVE), whatever the type.
    */
   @Override
   public List<SubscriptionProduct> getSubscriptionsByType(ContentType type) throws NoUserLoggedInException, RestApiException {
      User user = UserManager.getInstance().getCurrentUser();

      List<SubscriptionProduct> products;

      String userId = Long.toString(user.getProfileId())+"_"+type.name();
      products = CacheManager.getInstance().get(CacheKey.AVAILABLE_VOD_PRODUCTS, userId, List.class);

      if (products == null) {
         CacheResponse<List<SubscriptionProduct>> cr = getSubscriptionsResponse(user, type);
         products = filterAvailable(cr.getBody());

         CacheManager.getInstance().putWithExpiry(CacheKey.AVAILABLE_VOD_PRODUCTS, userId, products, cr.getMaxAge());
      }
      return products;
   }

   /**
    * Builds the visible-products request for one purchase item type in a single page of up to
    * 10000 entries. The private subscription ids are added only when there are any.
    */
   private CacheResponse<List<SubscriptionProduct>> getSubscriptionsResponse(User user,
                                                                             ContentType type) throws RestApiException, NoUserLoggedInException {
      // creating url
      String url = getVisibleProductsUrl(user);
      //get the private subscription id list
      String privateIds = getActiveSubscriptionIds();
      // creating request params
      RequestParams rp = new RequestParams();
      rp.add("page_size", "10000");
      rp.add("include_details", "true");
      rp.add("language",
            LocalizationManager.getInstance().getCountryCode());
      rp.add("purchase_item_type", type.toParamString());
      if (!privateIds.isEmpty()) {
         rp.add("include_private_subscription_id_list", privateIds);
      }
      return RestApiClient.getInstance().getCachedList(new ItemCache(),
            ItemCache.class,url, rp, true);
   }
}
