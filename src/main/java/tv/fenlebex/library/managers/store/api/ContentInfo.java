/*
 * Holds one catalogue title as Gson reads it, with id, title, poster and age rating at the top
 * level and the remaining metadata in a nested MovieDetails. The getters for director, genres,
 * cast, description and ratings all read through getDetails, so a missing details object yields
 * the MovieDetails defaults. loadPoster and loadThumbnail show either the themed parental-lock
 * image or the poster, depending on ParentalControl.exceedsAgeLimit.
 */
package tv.fenlebex.library.managers.store.api;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.core.ImageConstants;
import tv.fenlebex.library.html.HtmlCleaner;
import tv.fenlebex.library.managers.theme.impl.ImageCache;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;

public class ContentInfo implements Serializable {

    /**
     * Stays null when the JSON has no details object; it is read only through getDetails, which
     * fills it in.
     */
    @SerializedName("details")
    private MovieDetails details;
    @SerializedName("id")
    private String id = "";
    @SerializedName("title")
    private String title = "";
    @SerializedName("poster")
    private String poster = "";
    @SerializedName("ageRating")
    private int ageRating = 0;

    public ContentInfo() {
        //Dummy Constructor for serializers
    }

    /**
     * When the age rating exceeds the parental limit, the lock image goes straight to the callback
     * and the poster is never requested. Otherwise ImageCache loads the poster into the view with
     * the POSTER_IMAGE kind.
     */
    public void loadPoster(ImageView imageView, ImageCallback imageCallback) {
        if (ParentalControl.exceedsAgeLimit(getAgeRating())) {
            try {
                // The cast requires the theme drawable to be a BitmapDrawable. A
                // ClassCastException or any other failure is only logged, and the callback is then
                // not called at all.
                BitmapDrawable parental10Drawable = (BitmapDrawable) ThemeManager.getInstance()
                        .getDrawable(ImageConstants.PARENTAL_LOCK_IMAGE);
                if (parental10Drawable != null) {
                    imageCallback.onImageLoaded(parental10Drawable, imageView);
                }
            } catch (Exception e) {
                Logger.error("ContentInfo", e);
            }
        } else {
            ImageCache.getInstance().display(getPoster(), ImageConstants.POSTER_IMAGE, imageView,
                    imageCallback);
        }
    }

    /**
     * Creates an empty MovieDetails on first use and keeps it in the field, so the detail getters
     * below never dereference null.
     */
    private MovieDetails getDetails() {
        if (details == null) {
            details = new MovieDetails();
        }
        return details;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        // The title passes through HtmlCleaner.unescapeHtml on each read, while the field keeps
        // the raw text that toString prints.
        return HtmlCleaner.unescapeHtml(title);
    }

    public String getPoster() {
        return poster;
    }

    public int getAgeRating() {
        return ageRating;
    }

    public String getDirector() {
        return getDetails().getDirector();
    }

    public ArrayList<String> getGenres() {
        return getDetails().getGenres();
    }

    public String getCast() {
        return getDetails().getActors();
    }

    public String getDescription() {
        return HtmlCleaner.unescapeHtml(getDetails().getDescription());
    }

    public float getImdbRating() {
        return getDetails().getImdbRating();
    }

    public int getRottenTomatoesMeter() {
        return getDetails().getRottenTomatoes();
    }

    /**
     * Uses the same parental-lock branch as loadPoster. The normal path asks ImageCache for the
     * THUMBNAIL_IMAGE kind of the same poster reference.
     */
    public void loadThumbnail(ImageView imageView, ImageCallback imageCallback) {
        if (ParentalControl.exceedsAgeLimit(getAgeRating())) {
            try {
                BitmapDrawable parental10Drawable = (BitmapDrawable) ThemeManager.getInstance()
                        .getDrawable(ImageConstants.PARENTAL_LOCK_IMAGE);
                if (parental10Drawable != null) {
                    imageCallback.onImageLoaded(parental10Drawable, imageView);
                }
            } catch (Exception e) {
                Logger.error("ContentInfo", e);
            }
        } else {
            ImageCache.getInstance().display(getPoster(), ImageConstants.THUMBNAIL_IMAGE, imageView,
                    imageCallback);
        }
    }

    @Override
    public String toString() {
        return String.format("ContentInfo(id: %s, title: %s)", id, title);
    }
}
