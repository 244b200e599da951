package tv.fenlebex.library.managers.advertising.api.ad;

import com.google.gson.annotations.SerializedName;

/**
 * Ad content type.
 */
public enum AdType {

    /**
     * The banner ad type.
     */
    @SerializedName("BANNER")
    BANNER,

    /**
     * The video ad type.
     */
    @SerializedName("VIDEOCLIP")
    VIDEO,

    /**
     * The fixed video clip ad type.
     */
    @SerializedName("VIDEOCLIP_FIXED")
    VIDEO_FIXED
}
