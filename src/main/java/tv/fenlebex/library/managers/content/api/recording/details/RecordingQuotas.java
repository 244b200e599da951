/*
 * Groups two storage quotas, one for permanent recordings and one for series, each mapped by Gson
 * from its own JSON key.
 */
package tv.fenlebex.library.managers.content.api.recording.details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * RecordingQuotas class
 */
public class RecordingQuotas implements Serializable {
    /**
     * Either quota is null when the JSON lacks its key.
     */
    @SerializedName("permanent")
    private StorageQuota permanent;

    @SerializedName("series")
    private StorageQuota series;

    /**
     * Returns the permanent
     *
     * @return
     */
    public StorageQuota getPermanent() {
        return permanent;
    }

    /**
     * Returns the series
     *
     * @return
     */
    public StorageQuota getSeries() {
        return series;
    }
}
