package tv.fenlebex.library.managers.advertising.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.managers.advertising.api.ad.Ad;
import tv.fenlebex.library.managers.advertising.api.block.AdBlock;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * Handles advertisements logic.
 */
public interface AdvertisingService extends Serializable {

    /**
     * Gets ad blocks for a specified content.
     * The map item key represents ad block position and the map item
     * value is an ad block object that is attached to content at
     * that position.
     *
     * @param contentId the content id
     * @return the map of ad blocks
     * @throws RestApiException     the rest api exception
     * @throws NoUserLoggedInException login status error
     */
    Map<Long, AdBlock> getBlocksByContentId(String contentId) throws RestApiException, NoUserLoggedInException;

    /**
     * Gets ads by specified ad block.
     *
     * @param blockId the advertisement block id to find ads for
     * @return the ads
     * @throws NoUserLoggedInException login status error
     * @throws RestApiException        the rest api exception
     */
    List<Ad> getAds(long blockId) throws NoUserLoggedInException, RestApiException;

    /**
     * Sets ads as watched by a user.
     *
     * @param adsIds the array of ids of ads to set as watched
     * @throws NoUserLoggedInException the no user logged in exception
     */
    void markAdsWatched(List<Long> adsIds) throws NoUserLoggedInException;

    /**
     * Checks if advertising is enabled.
     *
     * @return the boolean
     */
    boolean isEnabled();
}
