/*
 * Holds one channel record that Gson fills from JSON through the @SerializedName keys, plus a
 * mosaic layout set after parsing. In ContentManager.getChannels the summaries are parsed first,
 * then each mosaic entry whose channel id is in the map is attached with setMosaicConfig, and only
 * then are the summaries joined with the user's records into Channel objects. A key missing from
 * the JSON leaves a boxed field null and a boolean field false. The getters return the stored
 * references, so the lists are shared with callers.
 */
package tv.fenlebex.library.managers.content.api.channel.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.ChannelMediaType;
import tv.fenlebex.library.managers.content.api.channel.mosaic.MosaicConfig;
import tv.fenlebex.library.managers.media.api.model.details.MediaResource;

/**
 * One channel of the region's channel list as read by Gson: what the channel is and which streams
 * it has. The user's own settings for the channel are in ChannelDetails.
 */
public class ChannelSummary implements Serializable {

    /**
     * Also the value Channel.getId returns; ContentManager compares it with equals while stepping
     * through channels, so lists it walks rely on it being non-null.
     */
    @SerializedName("id") private String id;
    @SerializedName("uid") private String uid;
    @SerializedName("name") private String name;
    /**
     * Boxed, so it may be null; ContentManager sorts channels without a number after all numbered
     * ones and skips them when searching by number.
     */
    @SerializedName("number") private Integer number;
    @SerializedName("description") private String description;
    @SerializedName("imageUrl") private String imageUrl;
    @SerializedName("backgroundImageUrl") private String backgroundImageUrl;
    @SerializedName("ageRating") private Integer ageRating;
    /**
     * The primitive boolean fields here read as false whenever their key is absent from the JSON.
     */
    @SerializedName("adult") private boolean adult;
    @SerializedName("hd") private boolean hd;
    @SerializedName("catchUp") private boolean catchUp;
    @SerializedName("recordingEnabled") private boolean recordingEnabled;
    @SerializedName("live") private boolean live;
    /**
     * Used by ContentManager as a category id, to choose the category a channel is shown in when
     * no category was picked.
     */
    @SerializedName("groupId") private Long groupId;
    @SerializedName("mediaType") private ChannelMediaType mediaType;
    /**
     * Streams for watching the channel live.
     */
    @SerializedName("liveMediaResources") private List<MediaResource> liveMediaResources;
    /**
     * Streams that also allow going back in time (timeshift).
     */
    @SerializedName("mediaResources") private List<MediaResource> mediaResources;

    /**
     * Not part of the JSON: mosaic channels get their layout from the mosaic list.
     */
    private MosaicConfig mosaicConfig;

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public Integer getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public Integer getAgeRating() {
        return ageRating;
    }

    public boolean isAdult() {
        return adult;
    }

    public boolean isHd() {
        return hd;
    }

    public boolean hasCatchUp() {
        return catchUp;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public boolean isLive() {
        return live;
    }

    public Long getGroupId() {
        return groupId;
    }

    public ChannelMediaType getMediaType() {
        return mediaType;
    }

    /**
     * Returns the list itself, not a copy, so changes made by a caller show up in this summary and
     * in every Channel built from it.
     */
    public List<MediaResource> getLiveMediaResources() {
        return liveMediaResources;
    }

    public List<MediaResource> getMediaResources() {
        return mediaResources;
    }

    public MosaicConfig getMosaicConfig() {
        return mosaicConfig;
    }

    /**
     * Changing this after the channel map has been cached also changes what the cached Channel
     * objects return, since they read it through the same summary.
     */
    public void setMosaicConfig(MosaicConfig mosaicConfig) {
        this.mosaicConfig = mosaicConfig;
    }
}
