/*
 * Gson model for a result snippet holding title, description, thumbnails and the raw publishedAt
 * string, which getPublishDate parses on each call.
 */
package tv.fenlebex.library.managers.youtube.search;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.fenlebex.library.core.Logger;

public class VideoSnippet implements Serializable {

    @SerializedName("publishedAt")
    private String publishedAt;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("thumbnails")
    private Thumbnails thumbnails;

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public Thumbnails getThumbnails() {
        return this.thumbnails;
    }

    public Date getPublishDate() {
        // The pattern needs three-digit milliseconds and a literal Z. Z is matched as text, so the
        // value is interpreted in the JVM default time zone.
        final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        try {
            // A null publishedAt makes parse throw NullPointerException, which this catch does not
            // handle. A string that does not match is logged and gives null.
            return format.parse(this.publishedAt);
        } catch (ParseException e) {
            Logger.error("YoutubeVideoSnippetResult", e);
            return null;
        }
    }
}
