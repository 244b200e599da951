/*
 * Turns search response JSON into a SearchResponse with Gson. Keys missing from the input leave
 * fields null, and malformed input throws.
 */
package tv.fenlebex.library.managers.youtube.search;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class SearchResponseParser {

    public static SearchResponse parse(final String jsonInput) {
        final Gson gson = new Gson();
        SearchResponse videoSearchResultSet =
                gson.fromJson(jsonInput, new TypeToken<SearchResponse>() {
                }.getType());
        return videoSearchResultSet;
    }
}
