/*
 * Gson model for one image entry, holding only its url field.
 */
package tv.fenlebex.library.managers.youtube.search;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ImageUrl implements Serializable {

    @SerializedName("url")
    public String url;

    public String getUrl() {
        return this.url;
    }
}
