/*
 * Gson model for the top level of a search response; only the items array is mapped and other keys
 * are ignored.
 */
package tv.fenlebex.library.managers.youtube.search;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResponse implements Serializable {

    @SerializedName("items")
    private ArrayList<SearchItem> items;

    public ArrayList<SearchItem> getItems() {
        return this.items;
    }
}
