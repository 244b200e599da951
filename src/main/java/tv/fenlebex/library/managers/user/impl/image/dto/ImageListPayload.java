/*
 * Gson payload for a list of strings read from the JSON field named list; it exposes only a
 * getter.
 */
package tv.fenlebex.library.managers.user.impl.image.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ImageListPayload implements Serializable
{
    @SerializedName("list")
    private List<String> items;

    public List<String> getItems()
    {
        return items;
    }
}
