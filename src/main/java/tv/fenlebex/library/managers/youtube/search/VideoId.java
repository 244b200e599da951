/*
 * Gson model for a result's id object, keeping only the videoId string.
 */
package tv.fenlebex.library.managers.youtube.search;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideoId implements Serializable {
    @SerializedName("videoId")
    private String videoId;

    public String getVideoId() {
        return this.videoId;
    }
}
