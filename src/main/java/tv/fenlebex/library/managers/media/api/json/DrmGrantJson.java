/*
 * Gson model for a DRM grant response whose "data" array wraps Verimatrix key details.
 * getVerimatrix unwraps the first element and ignores any others.
 */
package tv.fenlebex.library.managers.media.api.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

/**
 * Deserialized DRM grant response
 */

public class DrmGrantJson implements Serializable {

    @SerializedName("data")
    private DrmGrantVerimatrixJsons[] data;

    public DrmVerimatrix getVerimatrix() {

        // Null or empty data gives null, so toString prints "null" instead of failing.
        if (data == null || data.length == 0)
            return null;
        else
            return data[0].DRM_VERIMATRIX;
    }

    @Override
    public String toString() {

        return String.format(
                Locale.US, "DrmGrantJson [DrmGrantVerimatrixJsons: %s]",
                (getVerimatrix() != null) ? getVerimatrix().toString() : "null"
        );
    }

    private class DrmGrantVerimatrixJsons implements Serializable {

        /**
         * This field has no SerializedName, so Gson matches the JSON key DRM_VERIMATRIX by the
         * exact field name.
         */
        private DrmVerimatrix DRM_VERIMATRIX;

    }

}
