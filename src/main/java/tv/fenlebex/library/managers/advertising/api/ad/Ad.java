/*
 * Gson-mapped ad from the ads endpoint, each field filled from the JSON key in its SerializedName.
 * AdvertisingManager keys ads by id and subtracts duration from a block's time budget when picking
 * video ads.
 */
package tv.fenlebex.library.managers.advertising.api.ad;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import tv.fenlebex.library.managers.media.api.model.details.MediaResource;

public class Ad implements Serializable {

    @SerializedName("id")
    private long id;

    @SerializedName("duration")
    private int duration;

    @SerializedName("mediaResources")
    private ArrayList<MediaResource> mediaResources;

    @SerializedName("skippableAd")
    private boolean skippableAd;

    public long getId() {
        return id;
    }

    public int getDuration() {
        return duration;
    }

    public ArrayList<MediaResource> getMediaResources() {
        return mediaResources;
    }

    public boolean isSkippable() {
        return skippableAd;
    }
}
