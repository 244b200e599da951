/*
 * Holds the descriptive metadata of a title, filled by Gson through the no-argument constructor.
 * Every field starts as an empty string, zero or an empty list. Keys missing from the JSON
 * therefore keep these defaults, and the empty instance that ContentInfo.getDetails creates
 * returns them unchanged. Only six values have getters here.
 */
package tv.fenlebex.library.managers.store.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MovieDetails implements Serializable {

    /**
     * Defaults to the string "0", not to an empty string like the other text fields.
     */
    @SerializedName("ageRatingDescription")
    private String ageRatingDescription = "0";

    @SerializedName("year")
    private int year = 0;

    @SerializedName("director")
    private String director = "";

    @SerializedName("genres")
    private ArrayList<String> genres = new ArrayList<>();

    @SerializedName("actors")
    private String actors = "";

    @SerializedName("producer")
    private String producer = "";

    @SerializedName("id")
    private String id = "";

    @SerializedName("description")
    private String description = "";

    @SerializedName("awards")
    private String awards = "";

    @SerializedName("countries")
    private String countries = "";

    @SerializedName("imdbRating")
    private float imdbRating = (float) 0.0;

    @SerializedName("metascore")
    private float metascore = (float) 0.0;

    @SerializedName("rottenTomatoes")
    private int rottenTomatoes = 0;

    @SerializedName("imdbId")
    private String imdbId = "";

    @SerializedName("imdbVotes")
    private String imdbVotes = "";

    @SerializedName("languages")
    private ArrayList<String> languages = new ArrayList<>();

    public MovieDetails() {
        //For serializer
    }

    public int getRottenTomatoes() {
        return rottenTomatoes;
    }

    public String getDirector() {
        return director;
    }

    /**
     * Returns the list itself, so a caller that changes it changes this object.
     */
    public ArrayList<String> getGenres() {
        return genres;
    }

    public String getActors() {
        return actors;
    }

    public String getDescription() {
        return description;
    }

    public float getImdbRating() {
        return imdbRating;
    }
}
