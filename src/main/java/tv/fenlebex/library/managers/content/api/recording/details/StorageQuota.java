package tv.fenlebex.library.managers.content.api.recording.details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * StorageQuota class
 */
public class StorageQuota implements Serializable {
    /**
     * Both values default to 0 when their keys are absent from the JSON.
     */
    @SerializedName("limit")
    private long limit;

    @SerializedName("free")
    private long free;

    /**
     * Returns the limit
     *
     * @return
     */
    public long getLimit() {
        return limit;
    }

    /**
     * Returns the free space
     *
     * @return
     */
    public long getFree() {
        return free;
    }
}
