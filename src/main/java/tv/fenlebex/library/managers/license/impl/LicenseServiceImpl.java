package tv.fenlebex.library.managers.license.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.cache.impl.CacheManager;
import tv.fenlebex.library.managers.configuration.api.ConfigurationStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.library.managers.license.api.LicenseService;
import tv.fenlebex.library.managers.license.impl.model.LicenseMap;
import tv.fenlebex.library.managers.rest.api.CacheResponse;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;

/**
 *
 * Implementation of {@link LicenseService}.
 */
public class LicenseServiceImpl implements LicenseService {

    private static final String TAG = "a";

    private static LicenseServiceImpl instance = null;

    private LicenseServiceImpl() {

    }

    /**
     * Single shared instance, created on the first call.
     */
    public static LicenseService getInstance() {
        if (instance == null) {
            instance = new LicenseServiceImpl();
        }

        return instance;
    }

    /**
     * Returns the licenses cached under the current profile id, and fetches and caches them on a
     * miss. Synchronized so a second caller waits for the first fetch and then finds the cached
     * map.
     */
    private synchronized Map<LicenseFeature, Boolean> loadLicenses()
            throws NoUserLoggedInException, RestApiException {

        User user = UserManager.getInstance().getCurrentUser();
        Map<LicenseFeature, Boolean> licenses = CacheManager.getInstance().get(
                CacheKey.USER_LICENSES,
                String.valueOf(user.getProfileId()),
                Map.class
        );

        if (licenses != null) {
            return licenses;
        }

        // cache miss, let's do fresh fetch
        CacheResponse cacheResponse =
                RestApiClient.getInstance().getCachedOrFetch(
                        LicenseMap.class,
                        buildLicensesUrl(user),
                        null);
        licenses = (Map<LicenseFeature, Boolean>) cacheResponse.getBody();

        // save downloaded info into cache
        CacheManager.getInstance().putWithExpiry(
                CacheKey.USER_LICENSES,
                String.valueOf(user.getProfileId()),
                licenses,
                cacheResponse.getMaxAge());

        // Posted only after a fresh fetch, never on a cache hit.
        EventBus.getInstance().dispatch(EventType.LICENSE_REFRESHED);

        return licenses;
    }

    /**
     * Loads current user's licenses and checks if all of them are included in the list.
     *
     * @param features list of features to check.
     *
     * @return True if all licenses are present, false otherwise.
     *
     * @throws RestApiException in case of communication problems.
     */
    @Override
    public boolean hasLicenses(List<LicenseFeature> features)
            throws IllegalArgumentException, RestApiException, NoUserLoggedInException {

        // Null or empty input throws instead of passing an empty requirement.
        if (features == null || features.isEmpty()) { // empty set
            throw new IllegalArgumentException("License service argument is null or empty.");
        }

        Map<LicenseFeature, Boolean> licenses = loadLicenses();

        // Every feature must pass. The first missing or false entry returns false.
        for (LicenseFeature feature : features) {
            if (!licenses.containsKey(feature)) { // api doesn't contain required entry
                return false; // quit immediately licenses don't match
            }

            switch (feature) {
                case VOD:
                    boolean vodEnabled = true;

                    // The VOD can be disabled by two ways:
                    // 1) The license is not granted
                    // 2) The tab-video is not enabled.
                    try {
                        // Integer.parseInt throws NumberFormatException, a subclass of
                        // IllegalArgumentException, for null or non-numeric values. vodEnabled
                        // then stays true and only the license decides.
                        int tvtVOD =
                                Integer.parseInt(
                                        ThemeManager.getInstance().getValue("tab-video",
                                                String.class));

                        // Any non-zero value enables the tab, and "0" disables it.
                        vodEnabled = (tvtVOD != 0);
                    } catch (IllegalArgumentException e) {
                        Logger.warn(TAG, "Cannot find TAB_VIDEO value within");
                    }

                    if (!vodEnabled || !licenses.get(feature)) {
                        return false;
                    }

                    break;

                default:
                    // By default we take into consideration just the license.
                    if (licenses.get(feature) == null
                            || !licenses.get(feature)) {
                        // api has invalid value for the entry
                        return false; // quit immediately licenses don't match
                    }
            }
        }

        return true; // all licenses checked
    }

    /**
     * Loads current user's licenses and checks if given license is included in the list.
     *
     * @param license to check.
     *
     * @return True if license is present, false otherwise.
     * @throws RestApiException in case of communication problems.
     * @throws NoUserLoggedInException if not user is logged in
     */
    @Override
    public boolean hasLicense(LicenseFeature license)
            throws IllegalArgumentException, RestApiException, NoUserLoggedInException {
        if (license == null) { // invalid input
            throw new IllegalArgumentException("License service argument is null or empty.");
        }

        // Goes through hasLicenses, so the VOD tab rule applies here too.
        List<LicenseFeature> licenses = new ArrayList<>();
        licenses.add(license);

        return hasLicenses(licenses);
    }

    /**
     * Joins the middleware address and the licenses path, then fills in {regionId} and {userId}.
     * {userId} gets the profile id.
     */
    private String buildLicensesUrl(User user) {
        ConfigurationStore config = ConfigurationManager.getInstance();

        return (config.get(
                "local.MIDDLEWARE_ADDRESS", String.class)
                + config.get("local.USER_LICENSES_URL", String.class))
                .replace("{regionId}", String.valueOf(user.getRegionId()))
                .replace("{userId}", String.valueOf(user.getProfileId()));

    }
}
