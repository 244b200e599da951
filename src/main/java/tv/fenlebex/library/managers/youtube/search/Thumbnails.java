/*
 * Gson model for a thumbnails object; only the high entry is mapped.
 */
package tv.fenlebex.library.managers.youtube.search;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Thumbnails implements Serializable {

    @SerializedName("high")
    private ImageUrl high;

    public ImageUrl getHigh() {
        return this.high;
    }
}
