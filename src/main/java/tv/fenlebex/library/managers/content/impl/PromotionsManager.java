/*
 * Returns promotion banners for the current user's profile, taken from CacheManager under the
 * PROMOTIONS key when present. On a miss it builds the URL from configuration and the user's
 * region, requests it through the REST client's cached call with the country code as the language
 * parameter, and stores the body with the response's max age as expiry. PROMOTIONS_REFRESHED is
 * dispatched only after such a download, not on a cache hit. The single instance is created lazily
 * by getInstance.
 */
package tv.fenlebex.library.managers.content.impl;

import java.util.List;

import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.banner.BannerProvider;
import tv.fenlebex.library.managers.content.api.banner.model.Banner;
import tv.fenlebex.library.managers.content.lists.PromotionList;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.CacheResponse;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 * Provides methods to retrieve banners (promotions) from the platform.
 */
public class PromotionsManager implements BannerProvider {

    private static PromotionsManager instance;

    private PromotionsManager() {
        // singleton
    }

    public static PromotionsManager getInstance() {

        if (instance == null) {
            instance = new PromotionsManager();
        }

        return instance;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Banner> getBanners() throws RestApiException, NoUserLoggedInException {
        // do we have promotions in cache?
        User user = UserManager.getInstance().getCurrentUser();
        // Cache entries are keyed by profile id, so each profile has its own banner list.
        List<Banner> banners = CacheManager.getInstance().get(CacheKey.PROMOTIONS, String.valueOf(user.getProfileId()), List.class);

        if (banners == null) {
            // not in cache -> download and store
            String language = LocalizationManager.getInstance().getCountryCode();
            RequestParams params = new RequestParams();
            params.add("language", language);

            String url = buildPromotionsUrl(user);
            CacheResponse response = RestApiClient.getInstance().getCached(PromotionList.class, url, params);
            // Unchecked cast; getCached is given PromotionList as the response type, whose cache
            // object is its banner list.
            banners = (List<Banner>) response.getBody();

            // The response's max age becomes the cache entry's expiry.
            CacheManager.getInstance().putWithExpiry(CacheKey.PROMOTIONS, String.valueOf(user.getProfileId()),
                    banners, response.getMaxAge());
            EventBus.getInstance().dispatch(EventType.PROMOTIONS_REFRESHED);
        }

        return banners;
    }

    /**
     * Joins the middleware address and the promotions path from configuration, then replaces every
     * {regionId} with the user's region id; address A plus path /r/{regionId}/p with region 7
     * gives A/r/7/p.
     */
    private String buildPromotionsUrl(User user) {

        ConfigurationStore config = ConfigurationManager.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append(config.get("local.MIDDLEWARE_ADDRESS", String.class))
                .append(config.get("local.PROMOTIONS_LIST_URL", String.class));

        return sb.toString().replace("{regionId}",  String.valueOf(user.getRegionId()));
    }
}
