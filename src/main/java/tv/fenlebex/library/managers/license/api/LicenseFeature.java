/*
 * Lists the license feature names and maps a text key onto one of them; fromString compares the
 * text against each constant's name ignoring case, so "vod" or "Vod" yields VOD.
 */
package tv.fenlebex.library.managers.license.api;

public enum LicenseFeature {
    ADVANCEDHOTELSERVICES,
    BILLING,
    CHAT,
    CONTACTS,
    EPG,
    EPGPVR,
    FACEBOOK,
    GAMES,
    HELPMENU,
    HOMEPVR,
    HOTELSERVICES,
    INSTANTPVR,
    LIVETV,
    LOCALPVR,
    MEDIASHARING,
    MOD,
    MOSAICS,
    NVOD,
    OPENAPI,
    PAYPERVIEW,
    PICTURES,
    PIP,
    PREPAID,
    PROMOTIONS,
    RECOMMENDLIVETV,
    RECOMMENDVOD,
    RECORDINGS_ADOPTION,
    RECORDSERIES,
    RSSREADER,
    SEARCH,
    STARTOVERTV,
    TARGETADVERT,
    TIMESHIFTING,
    TVCOMMERCE,
    TVINTERRUPT,
    TWITTER,
    USERSERVICES,
    USERSTATISTICS,
    VOD,
    VOIPCALLCONTROL,
    VOIPCALLINDICATOR,
    VOIPLOG,
    VOIPMWI,
    WEATHER,
    WEBACCESS,
    WEBTV,
    ADOPT_EPISODE;


    /**
     * Returns null rather than throwing when nothing matches, including for null text, so callers
     * must check the result before using it.
     */
    public static LicenseFeature fromString(String text) {
        for (LicenseFeature feature : LicenseFeature.values()) {
            if (feature.toString().equalsIgnoreCase(text)) {
                return feature;
            }
        }

        return null;
    }
}
