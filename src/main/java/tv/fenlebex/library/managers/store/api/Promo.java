package tv.fenlebex.library.managers.store.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import tv.fenlebex.library.managers.media.api.model.details.MediaResource;

/**
 * Promotional media; mediaResources stays null when the key is missing from the JSON.
 */
public class Promo implements Serializable {

    @SerializedName("id")
    private String mediaId;

    @SerializedName("mediaResources")
    private ArrayList<MediaResource> mediaResources;

    public Promo() {
        //For serializer
    }

    /**
     * Id of the promotional media (the trailer), to be played like any other media.
     */
    public String getMediaId() {
        return mediaId;
    }

    /**
     * May return null; there is no empty-list fallback.
     */
    public ArrayList<MediaResource> getMediaResources() {
        return mediaResources;
    }
}
