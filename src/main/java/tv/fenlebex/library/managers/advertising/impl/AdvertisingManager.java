/*
 * Lazily created singleton that serves ad blocks and ads for the current user and tracks how often
 * each ad was watched. Blocks and ads are fetched from middleware URLs built with the user's
 * region id and kept in CacheManager under the user's profile id in three maps: blocks by block
 * id, ads by ad id, and watch counts by ad id. getBlocksByContentId and getAds both start from
 * loadBlocks; getAds then fills the ad and count caches through loadAds and cacheAds, and
 * markAdsWatched raises counts. The enabled flag is recomputed from the license on each license
 * refresh or user login event.
 */
package tv.fenlebex.library.managers.advertising.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.MapSorter;
import tv.fenlebex.library.managers.advertising.api.AdvertisingService;
import tv.fenlebex.library.managers.advertising.api.ad.Ad;
import tv.fenlebex.library.managers.advertising.api.ad.AdType;
import tv.fenlebex.library.managers.advertising.api.block.AdBlock;
import tv.fenlebex.library.managers.advertising.api.response.AdBlocksResponse;
import tv.fenlebex.library.managers.advertising.api.response.AdsResponse;
import tv.fenlebex.library.managers.cache.api.CacheStore;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.AdvertisementWatchedEvent;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.license.impl.LicenseServiceImpl;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.library.managers.rest.api.CacheResponse;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

public class AdvertisingManager implements AdvertisingService, EventListener {

    private static final String TAG = "a";
    /**
     * Shared by init and getInstance; whichever runs first creates it, and with it the event
     * registration done in the constructor.
     */
    private static AdvertisingManager instance;
    /**
     * Static and false until the first LICENSE_REFRESHED or USER_LOGGED_IN event reaches onEvent,
     * because the constructor does not call refreshEnabled itself.
     */
    private static boolean adsEnabled;

    private AdvertisingManager() {
        EventBus.getInstance().register(this, new EventType[]{EventType.LICENSE_REFRESHED, EventType.USER_LOGGED_IN});
    }

    /**
     * Initialize.
     */
    public static void init() {
        // Does the same creation as getInstance without returning the instance; calling it early
        // lets the event registration happen before the first license or login event.
        if (instance == null) instance = new AdvertisingManager();

    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static AdvertisingService getInstance() {
        if (instance == null) instance = new AdvertisingManager();
        return instance;
    }

    @Override
    public void markAdsWatched(List<Long> adsIds) throws NoUserLoggedInException {

        // The profile id as a decimal string is the cache sub-key used for every cached map in
        // this class.
        String userId = Long.toString(UserManager.getInstance().getCurrentUser().getProfileId());
        Map<Long, Integer> adIds = CacheManager.getInstance().get(CacheKey.ADVERTISEMENT_IDS, userId, Map.class);

        // Only ids already in the counts map are incremented; unknown ids and a missing map are
        // skipped. For example, counts {5=0, 7=2} and adsIds [7, 9] give {5=0, 7=3}. The change is
        // made on the map the cache returned and is not put back here.
        if (adIds != null) {
            for (Long adId : adsIds) {
                Integer count = adIds.get(adId);
                if (count != null) {
                    adIds.put(adId, count + 1);
                }
            }
        }

        // Dispatched even when no count changed, so listeners see every call.
        EventBus.getInstance().dispatch(EventType.ADVERTISEMENT_WATCHED, new AdvertisementWatchedEvent(adsIds));
    }

    @Override
    public Map<Long, AdBlock> getBlocksByContentId(String contentId) throws RestApiException, NoUserLoggedInException {
        // Map for loaded ad blocks.
        // Key is a position of loaded block in a video clip.
        // Value is loaded block.
        Map<Long, AdBlock> loadedBlocks = new HashMap<>();

        // loadBlocks never returns null; after a failed fetch it is empty, and so is the result.
        Map<Long, AdBlock> blocks = loadBlocks();

        // Iterate through all blocks.
        for (AdBlock block : blocks.values()) {
            List<String> ids = block.getContentIds();
            // If block has a desired video clip id.
            for (int i = 0; i < ids.size(); i++) {
                // The containsKey check keeps the first block met for each position, and HashMap
                // iteration decides which of several blocks sharing a position that is. For
                // example, blocks A and B both at position 0 and both listing the id give a single
                // entry for position 0.
                if (ids.get(i).equals(contentId) && !loadedBlocks.containsKey(block.getPosition())) {
                    // Add ad block to a map.
                    loadedBlocks.put(block.getPosition(), block);
                }
            }
        }

        return loadedBlocks;
    }

    /**
     * Returns an empty list for an unknown block id. When ads or watch counts are missing from the
     * cache, it loads ads and reads the cache again, returning an empty list if they are still missing.
     */
    @Override
    public List<Ad> getAds(long blockId) throws NoUserLoggedInException, RestApiException {

        String userId = Long.toString(UserManager.getInstance().getCurrentUser().getProfileId());
        // Watch counts and ads are separate cache entries, and either may be missing on its own;
        // the branch below handles each case.
        Map<Long, Integer> watchedIds = CacheManager.getInstance().get(CacheKey.ADVERTISEMENT_IDS, userId, Map.class);
        Map<Long, Ad> loadedAds = CacheManager.getInstance().get(CacheKey.ADVERTISING_ADS, userId, Map.class);
        // List of ad that has to be returned.
        List<Ad> ads = new ArrayList<>();

        // Checking if an ad block was fetched.
        AdBlock adBlock = loadBlocks().get(blockId);

        // loadBlocks returns an empty map after a failed fetch, so that case also ends here with
        // an empty list.
        if (adBlock == null) {
            return new ArrayList<>(0);
        }

        // loadAds stores both cache entries through cacheAds on success, so reading them again
        // normally finds them.
        if (loadedAds == null || watchedIds == null) {
            if (loadedAds == null) {
                loadAds();
            } else {
                // Ads are cached but counts are not: cacheAds rebuilds the counts with 0 for every
                // cached ad and rewrites the ads entry.
                cacheAds(new ArrayList<>(loadedAds.values()), userId);
            }
            // The results of loadAds and cacheAds are not used directly; both maps are read from
            // the cache again so they come from the same place.
            watchedIds = CacheManager.getInstance().get(CacheKey.ADVERTISEMENT_IDS, userId, Map.class);
            loadedAds = CacheManager.getInstance().get(CacheKey.ADVERTISING_ADS, userId, Map.class);
            if (loadedAds == null || watchedIds == null) {
                return new ArrayList<>(0);
            }
        }

        // For VIDEO blocks the block duration is the budget, and each picked ad's duration is
        // subtracted from it.
        int timeInBlock = adBlock.getDuration();

        // sort ads by watch count
        Map<Long, Integer> sortedWatchedIds = MapSorter.sortByValue(watchedIds);

        // BANNER blocks and blocks with no content type match neither branch and yield an empty
        // list.
        if (adBlock.getContentType() == AdType.VIDEO_FIXED) {
            // If content type is VIDEO_FIXED then the block contains one fixed ad.
            // Fetching FIXED ad id from block.
            Long fixedAdId = adBlock.getFixedVideoClipAdId();

            // A fixed block gives at most one ad, and none when the id is null or the ad is absent
            // from the cached ads.
            if (fixedAdId != null) {
                Ad foundAd = loadedAds.get(fixedAdId);
                // Checking if the fixed ad was loaded from server.
                if (foundAd != null) {
                    ads.add(foundAd);
                }
            }

        } else if (adBlock.getContentType() == AdType.VIDEO) {
            // If block contains video ads pick them in watch count order
            for (Long key : sortedWatchedIds.keySet()) {
                // Terminate cycle if time is exceeded.
                if (timeInBlock < 0) {
                    // The check runs before an ad is added, so the ad that drives the budget below
                    // zero is still returned, and a budget of exactly 0 still takes one more ad.
                    // For example, a budget of 30 with ads of 20, 10 and 5 in count order goes 30,
                    // 10, 0, -5, so all three are returned and a fourth would stop the loop.
                    break;
                }

                // Getting ad by id.
                Ad ad = loadedAds.get(key);
                // cacheAds writes the counts with only the ids of the ads it caches, so these keys
                // come from the same ad list as loadedAds.
                ads.add(ad);
                timeInBlock -= ad.getDuration();
            }
        }

        return ads;
    }


    /**
     * Returns the cached blocks when present; otherwise fetches, keys blocks by id and caches the
     * map only when the response has a body. A null body or a failed fetch leaves nothing cached,
     * so the next call fetches again.
     */
    private Map<Long, AdBlock> loadBlocks() throws RestApiException, NoUserLoggedInException {
        String userId = Long.toString(UserManager.getInstance().getCurrentUser().getProfileId());
        Map<Long, AdBlock> loadedBlocks = CacheManager.getInstance().get(CacheKey.ADVERTISING_BLOCKS, userId, Map.class);

        if (loadedBlocks == null) {
            loadedBlocks = new HashMap<>();

            try {
                AdBlocksResponse data = fetchBlocks().getBody();

                if (data != null) {
                    List<AdBlock> blocks = data.getBlocks();
                    // A body without a list still caches an empty map, which stops further fetches
                    // for this user while that entry lasts.
                    if (blocks != null) {
                        for (AdBlock block : blocks) {
                            loadedBlocks.put(block.getId(), block);
                        }
                    }

                    CacheManager.getInstance().put(CacheKey.ADVERTISING_BLOCKS, userId, loadedBlocks);

                }

            } catch (RestApiException e) {
                // The exception is logged and swallowed, so callers get the empty map rather than
                // a RestApiException.
                Logger.error(TAG, e);
            }
        }

        return loadedBlocks;
    }

    /**
     * Follows the same cache-first pattern as loadBlocks. A fetched list goes through cacheAds,
     * which also writes the watch counts, while a missing body or list returns an empty map
     * without caching.
     */
    private Map<Long, Ad> loadAds() throws RestApiException, NoUserLoggedInException {
        String userId = Long.toString(UserManager.getInstance().getCurrentUser().getProfileId());
        Map<Long, Ad> loadedAds = CacheManager.getInstance().get(CacheKey.ADVERTISING_ADS, userId, Map.class);


        if (loadedAds == null) {
            loadedAds = new HashMap<>();

            try {
                AdsResponse data = fetchAds().getBody();

                List<Ad> ads = data != null ? data.getAds() : null;

                if (ads != null) {
                    return cacheAds(ads, userId);
                }

            } catch (RestApiException e) {
                Logger.error(TAG, e);
            }
        }

        return loadedAds;
    }

    /**
     * Builds the id-to-ad map, gives each new ad a count of 0 while keeping existing counts, and
     * drops counts for ids no longer in the list. For example, counts {1=3, 2=1} with ads [2, 4]
     * give counts {2=1, 4=0}. With duplicate ids the later ad replaces the earlier one.
     */
    private Map<Long, Ad> cacheAds(List<Ad> ads, String userId) {

        CacheStore cacheStore = CacheManager.getInstance();
        List<Long> ids = new ArrayList<>(ads.size());

        Map<Long, Integer> adIds = cacheStore.get(CacheKey.ADVERTISEMENT_IDS, userId, Map.class);

        Map<Long, Ad> loadedAds = new HashMap<>(ads.size());

        if (adIds == null) {
            adIds = new HashMap<>(ads.size());
        }

        for (Ad ad : ads) {

            if (adIds.get(ad.getId()) == null) {
                adIds.put(ad.getId(), 0);
            }
            ids.add(ad.getId());

            // store new ad
            loadedAds.put(ad.getId(), ad);
        }

        // keep watch counts only for ads that are still available
        adIds.keySet().retainAll(ids);

        // Counts are stored with expiry Integer.MAX_VALUE, while the ads map uses the plain put
        // below.
        cacheStore.putWithExpiry(CacheKey.ADVERTISEMENT_IDS, userId, adIds, Integer.MAX_VALUE);
        cacheStore.put(CacheKey.ADVERTISING_ADS, userId, loadedAds);

        return loadedAds;

    }

    @Override
    public boolean isEnabled() {
        return adsEnabled;
    }

    /**
     * Any exception from the license check, not only a missing license, leaves ads disabled; the
     * error is logged.
     */
    private void refreshEnabled() {
        try {
            adsEnabled = LicenseServiceImpl.getInstance().hasLicense(LicenseFeature.TARGETADVERT);
        } catch (Exception e) {
            adsEnabled = false;
            Logger.error(TAG, e);
        }
    }

    /**
     * Joins the middleware address and the blocks path from configuration, then replaces every
     * {regionId} with the user's region id. For example, a path ending in /blocks/{regionId} with
     * region 12 ends in /blocks/12.
     */
    private String getBlocksUrl(User user) {

        ConfigurationStore config = ConfigurationManager.getInstance();

        String url = config.get("local.MIDDLEWARE_ADDRESS", String.class);
        url += config.get("local.ADVERTISING_BLOCKS_URL", String.class);
        url = url.replace("{regionId}", String.valueOf(user.getRegionId()));

        return url;
    }

    /**
     * Builds the URL the same way as getBlocksUrl, using the ads path key.
     */
    private String getAdsUrl(User user) {

        ConfigurationStore config = ConfigurationManager.getInstance();

        String url = config.get("local.MIDDLEWARE_ADDRESS", String.class);
        url += config.get("local.ADVERTISING_ADS_URL", String.class);
        url = url.replace("{regionId}", String.valueOf(user.getRegionId()));

        return url;
    }

    @Override
    public void onEvent(EventType eventType, Event meta) {
        // Either event re-reads the TARGETADVERT license into adsEnabled; other event types are
        // ignored.
        if (eventType == EventType.LICENSE_REFRESHED || eventType == EventType.USER_LOGGED_IN) {
            refreshEnabled();
        }
    }

    /**
     * The current user supplies only the region id for the URL; loadBlocks reads the body of the
     * returned CacheResponse.
     */
    private CacheResponse<AdBlocksResponse> fetchBlocks() throws RestApiException, NoUserLoggedInException {

        User user = UserManager.getInstance().getCurrentUser();
        return RestApiClient.getInstance().getCachedOnly(AdBlocksResponse.class, getBlocksUrl(user), null);
    }

    private CacheResponse<AdsResponse> fetchAds() throws RestApiException, NoUserLoggedInException {
        User user = UserManager.getInstance().getCurrentUser();

        return RestApiClient.getInstance().getCachedOnly(AdsResponse.class, getAdsUrl(user), null);
    }
}
