/*
 * Gson target for the ads endpoint body: the JSON "list" array becomes the ads that loadAds in
 * AdvertisingManager hands to cacheAds.
 */
package tv.fenlebex.library.managers.advertising.api.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import tv.fenlebex.library.managers.advertising.api.ad.Ad;

/**
 * Ads list response.
 */
public class AdsResponse implements Serializable {

    @SerializedName("list")
    private ArrayList<Ad> ads;

    /**
     * Gets ads.
     *
     * @return the ads
     */
    public ArrayList<Ad> getAds() {
        // Null when the body lacks "list"; loadAds checks for this before caching.
        return ads;
    }
}
