/*
 * Gson-mapped ad block. AdvertisingManager keys loaded blocks by id, matches contentIds against a
 * requested content id, and groups the matches by position. contentType decides how getAds fills
 * the block, and duration is the time budget spent on video ads.
 */
package tv.fenlebex.library.managers.advertising.api.block;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import tv.fenlebex.library.managers.advertising.api.ad.AdType;

public class AdBlock implements Serializable {

    @SerializedName("id")
    private long id;

    @SerializedName("position")
    private long position;

    @SerializedName("duration")
    private int duration;

    @SerializedName("contentIds")
    private ArrayList<String> contentIds;

    @SerializedName("contentType")
    private AdType contentType;

    /**
     * Boxed so that a missing JSON key stays null; getAds reads it only for VIDEO_FIXED blocks and
     * returns no ad when it is null.
     */
    @SerializedName("fixedVideoClipAdId")
    private Long fixedVideoClipAdId;

    public long getId() {
        return id;
    }

    public long getPosition() {
        return position;
    }

    public int getDuration() {
        return duration;
    }

    public ArrayList<String> getContentIds() {
        return contentIds;
    }

    public AdType getContentType() {
        return contentType;
    }

    public Long getFixedVideoClipAdId() {
        return fixedVideoClipAdId;
    }
}
