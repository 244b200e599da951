/*
 * Gson model for one search result, pairing its id object with a snippet of title, description,
 * publish time and thumbnails.
 */
package tv.fenlebex.library.managers.youtube.search;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SearchItem implements Serializable {

    @SerializedName("id")
    private VideoId id;
    @SerializedName("snippet")
    private VideoSnippet snippet;

    public VideoId getId() {
        return this.id;
    }

    public VideoSnippet getSnippet() {
        return this.snippet;
    }
}
