package tv.fenlebex.library.managers.media.api.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import tv.fenlebex.library.core.Clock;

/**
 * The model class for Verimatrix drm grant.
 * Containing corresponding key information
 */

public class DrmVerimatrix implements Serializable {

    /**
     * When printed, this is added to Clock.currentTimeMillis() and passed to Date, so it is treated as
     * milliseconds.
     */
    @SerializedName("validPeriod")
    private long validPeriod;
    @SerializedName("keyServer")
    private String keyServer;
    @SerializedName("companyName")
    private String companyName;
    @SerializedName("vUid")
    private String vUid;

    public String getKeyServer() {
        return keyServer;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getVUid() {
        return vUid;
    }

    @Override
    public String toString() {

        // The valid-till time is worked out on every call. It shows validPeriod from now, not from
        // when the grant arrived.
        return String.format(Locale.US, "DrmVerimatrix [keyServer: %s, companyName: %s, vUID: %s, valid till: %s]",
                keyServer,
                companyName,
                vUid,
                new Date(Clock.currentTimeMillis() + validPeriod));
    }
}
