/*
 * Holds one recording identifier that Gson fills from the JSON key idRecording; the value is null
 * when that key is absent.
 */
package tv.fenlebex.library.managers.content.api.recording.details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents a recording
 */
public class RecordingId implements Serializable {
    @SerializedName("idRecording")
    private String recordingId;

    /**
     * Returns recording id
     *
     * @return
     */
    public String getRecordingId() {
        return recordingId;
    }
}
