/*
 * Carries the series id from a program's seriesInfo JSON object, returned through
 * Program.getSeriesInfo.
 */
package tv.fenlebex.library.managers.content.api.epg.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SeriesInfo implements Serializable {

    @SerializedName("seriesId") private String seriesId;

    public String getSeriesId() {
        return seriesId;
    }
}
