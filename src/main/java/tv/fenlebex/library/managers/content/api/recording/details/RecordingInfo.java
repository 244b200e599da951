package tv.fenlebex.library.managers.content.api.recording.details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.media.api.model.details.MediaResource;

/**
 * Represents a recording item
 */
public class RecordingInfo implements Serializable {

    /**
     * Start and end are milliseconds and default to 0 when absent from the JSON.
     */
    @SerializedName("start")
    private long start;

    @SerializedName("end")
    private long end;

    @SerializedName("idRecording")
    private String recordingId;

    @SerializedName("idProgram")
    private String programId;

    @SerializedName("idChannel")
    private String channelId;

    @SerializedName("title")
    private String title;

    @SerializedName("parentalRating")
    private Integer parentalRating;

    @SerializedName("seriesUid")
    private String seriesUid;

    @SerializedName("recordingType")
    private RecordingType recordingType;

    @SerializedName("mediaResources")
    private List<MediaResource> mediaResources;

    /**
     * Returns recording start date
     *
     * @return
     */
    public Date getStartDate() {
        // Returns a new Date on each call, so callers cannot change the stored start.
        return new Date(start);
    }

    /**
     * Sets recording start date in milliseconds
     */
    public void setStart(Long millis) {
        // Unboxing a null argument throws NullPointerException.
        this.start = millis;
    }

    /**
     * Returns recording end date
     *
     * @return
     */
    public Date getEndDate() {
        return new Date(end);
    }

    /**
     * Sets recording end date in milliseconds
     */
    public void setEnd(Long millis) {
        this.end = millis;
    }

    /**
     * Returns recording id
     *
     * @return
     */
    public String getRecordingId() {
        return recordingId;
    }

    /**
     * Returns program id
     *
     * @return
     */
    public String getProgramId() {
        return programId;
    }

    /**
     * Returns channel id
     *
     * @return
     */
    public String getChannelId() {
        return channelId;
    }

    /**
     * Returns the recording title
     *
     * @return
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the parental rating
     *
     * @return
     */
    public Integer getParentalRating() {
        return parentalRating;
    }

    /**
     * Returns recording type
     *
     * @return
     */
    public RecordingType getRecordingType() {
        return recordingType;
    }

    /**
     * Returns duration in millis
     * @return
     */
    public long getDurationMillis() {
        // Example: start 1000 and end 61000 give 60000. The result is negative if end precedes
        // start.
        return end - start;
    }

    /**
     * Returns a list of media resources
     *
     * @return
     */
    public List<MediaResource> getMediaResources() {
        return mediaResources;
    }

    /**
     * Checks if the recording is still in progress
     *
     * @return
     */
    public boolean isInProgress() {
        // One second is added to now, so an instant recording ending within the next second
        // already counts as finished. For example, an end 500 ms from now gives false. Other
        // recording types are never in progress.
        long now = Clock.currentTimeMillis();
        now += 1000;
        return recordingType == RecordingType.INSTANT && getEndDate().after(new Date(now));
    }

    /**
     * Returns the series uid
     * @return
     */
    public String getSeriesUid() {
        return seriesUid;
    }


    @Override
    public String toString() {
        // Calls isInProgress, so the text depends on the current clock.
        return String.format("RecordingInfo [id : %s, start: %s, end: %s, inProgress: %b, type: %s", recordingId, new Date(start), new Date(end), isInProgress(), getRecordingType());
    }

    /**
     * Same effect as setEnd, but the primitive parameter cannot be null.
     */
    public void setEndMillis(long finalEnd) {
        this.end = finalEnd;
    }
}
