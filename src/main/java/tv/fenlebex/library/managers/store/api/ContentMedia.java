/*
 * Describes one playable media entry of a catalogue title as Gson reads it. It holds its id and
 * owning content id, its media resources, quality, 3D flag, and the language codes of its audio
 * tracks and subtitles. getAudioLanguages and getSubtitleLanguages turn those codes into display
 * names. The optional Promo carries the trailer's own media.
 */
package tv.fenlebex.library.managers.store.api;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.LocaleUtils;

import java.io.Serializable;
import java.util.ArrayList;

import tv.fenlebex.library.managers.media.api.model.details.MediaResource;

public class ContentMedia implements Serializable {

    @SerializedName("promo")
    private Promo promo;
    @SerializedName("audios")
    private ArrayList<String> audios;

    @SerializedName("contentInfoId")
    private String contentInfoId;

    @SerializedName("id")
    private String id;

    @SerializedName("mediaResources")
    private ArrayList<MediaResource> mediaResources;

    @SerializedName("quality")
    private String quality = "";

    @SerializedName("threeD")
    private boolean threeD;

    @SerializedName("name")
    private String name;

    @SerializedName("subtitles")
    private ArrayList<String> subtitles;

    public ContentMedia() {
        //Dummy Constructor for serializers
    }

    public Promo getPromo() {
        return promo;
    }

    public String getContentInfoId() {
        return contentInfoId;
    }

    public String getId() {
        return id;
    }

    public ArrayList<MediaResource> getMediaResources() {
        return mediaResources;
    }

    public String getQuality() {
        return quality;
    }

    public boolean isThreeD() {
        return threeD;
    }

    public ArrayList<String> getAudios() {
        return audios;
    }

    /**
     * Converts each code with LocaleUtils.toLocale and names its language in the device's default
     * locale; for example, "de" gives "German" on an English device. A null list yields an empty
     * list, and a code LocaleUtils cannot parse throws IllegalArgumentException. Order is kept,
     * and "de" and "de_DE" both give "German", so names can repeat.
     */
    public ArrayList<String> getAudioLanguages() {
        ArrayList<String> audioLanguages = new ArrayList<>();
        if (audios == null) {
            return audioLanguages;
        }

        for (String audio : audios) {
            audioLanguages.add(LocaleUtils.toLocale(audio).getDisplayLanguage());
        }

        return audioLanguages;
    }

    /**
     * Works like getAudioLanguages but for subtitle codes, with the same empty result for a null
     * list and the same parsing rules.
     */
    public ArrayList<String> getSubtitleLanguages() {
        ArrayList<String> subtitleLanguages = new ArrayList<>();
        if (subtitles == null) {
            return subtitleLanguages;
        }

        for (String subtitle : subtitles) {
            subtitleLanguages.add(LocaleUtils.toLocale(subtitle).getDisplayLanguage());
        }

        return subtitleLanguages;
    }

    @Override
    public String toString() {
        return String.format("ContentMedia(id: %s, contentInfoId: %s, name: %s)", id, contentInfoId, name);
    }
}
