package tv.fenlebex.library.managers.content.api.recording.entries;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.details.RecordingInfo;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.media.api.model.details.MediaResource;

/**
 * Represents a recording item
 */
public class RecordingItem implements Serializable {

    /**
     * Every accessor below delegates to this object, so a null value makes them throw
     * NullPointerException.
     */
    @SerializedName("recordingInfo")
    private RecordingInfo recordingInfo;

    // live flag taken from the channel @see updateFromChannel()
    private boolean live;

    // channel number @see updateFromChannel()
    private Integer channelNumber;

    // channel age rating @see updateFromChannel()
    private Integer channelAgeRating;

    /**
     * Constructor
     *
     * @param recordingInfo
     */
    public RecordingItem(RecordingInfo recordingInfo) {
        this.recordingInfo = recordingInfo;
    }

    /**
     * Returns recording start date
     *
     * @return
     */
    public Date getStart() {
        return recordingInfo.getStartDate();
    }

    /**
     * Sets recording start date in milliseconds
     */
    public void setStart(Long millis) {
        recordingInfo.setStart(millis);
    }

    /**
     * Returns recording end date
     *
     * @return
     */
    public Date getEnd() {
        return recordingInfo.getEndDate();
    }

    /**
     * Sets recording end date in milliseconds
     */
    public void setEnd(Long millis) {
        recordingInfo.setEnd(millis);
    }

    /**
     * Returns recording id
     *
     * @return
     */
    public String getRecordingId() {
        return recordingInfo.getRecordingId();
    }

    /**
     * Returns program id
     *
     * @return
     */
    public String getProgramId() {
        return recordingInfo.getProgramId();
    }

    /**
     * Returns channel id
     *
     * @return
     */
    public String getChannelId() {
        return recordingInfo.getChannelId();
    }

    /**
     * Returns duration in millis
     *
     * @return
     */
    public long getDuration() {
        // Computed as end minus start, so it follows any later setStart or setEnd call.
        return recordingInfo.getDurationMillis();
    }

    /**
     * Returns the series uid
     *
     * @return
     */
    public String getSeriesUid() {
        return recordingInfo.getSeriesUid();
    }


    /**
     * Returns the recording type
     *
     * @return
     */
    public RecordingType getType() {
        return recordingInfo.getRecordingType();
    }

    /**
     * Returns the recording title
     *
     * @return
     */
    public String getTitle() {
        // Instant recordings with a null or empty title fall back to the channel name. Any
        // exception from that lookup is logged, and the stored title (null or empty) is returned
        // instead.
        if (getType() == RecordingType.INSTANT && (recordingInfo.getTitle() == null || recordingInfo.getTitle().isEmpty())) {

            try {
                return ContentManager.getInstance().getChannel(recordingInfo.getChannelId()).getName();
            }
            catch (Exception e) {
                Logger.error("Recording", "Recording to string exception", e);
            }
        }
        return recordingInfo.getTitle();
    }

    public Integer getParentalRating() {
        return recordingInfo.getParentalRating();
    }

    /**
     * Returns the live flag taken from the channel @see updateFromChannel();
     *
     * @return
     */
    public boolean isLive() {
        return live;
    }

    /**
     * Returns the channel number @see updateFromChannel();
     *
     * @return
     */
    public Integer getChannelNumber() {
        return channelNumber;
    }

    /**
     * Returns the channel age rating @see updateFromChannel();
     *
     * @return
     */
    public Integer getChannelAgeRating() {
        return channelAgeRating;
    }

    /**
     * Updates live, channel number and channel age rating based on an existing channel
     *
     * @param channel Channel
     */
    public void updateFromChannel(Channel channel) {
        // Takes a snapshot of the channel. Later changes to the channel show only after this is
        // called again. The channel must be non-null.
        this.live = channel.isLive();
        this.channelNumber = channel.getNumber();
        this.channelAgeRating = channel.getAgeRating();
    }


    /**
     * Checks if the recording is still in progress
     *
     * @return
     */
    public boolean isInProgress() {
        return recordingInfo.isInProgress();
    }

    /**
     * Returns a list of media resources
     *
     * @return
     */
    public List<MediaResource> getMediaResources() {
        return recordingInfo.getMediaResources();
    }
}
