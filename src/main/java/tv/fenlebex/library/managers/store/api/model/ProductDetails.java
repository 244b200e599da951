/*
 * Extra product metadata from JSON, with fields defaulting to empty strings and an empty genre
 * list; duration arrives as a string and is parsed on read.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import tv.fenlebex.library.core.Logger;

/**
 * @summary Store significant data about product's metadata
 */
public class ProductDetails implements Serializable {
  @SerializedName("description")
  private String description = "";

  @SerializedName("director")
  private String director = "";

  @SerializedName("year")
  private String year = "";

  @SerializedName("hd")
  private String hd = "";

  @SerializedName("duration")
  private String duration = "";

  @SerializedName("cast")
  private String cast = "";

  @SerializedName("genres")
  private ArrayList<String> genres = new ArrayList<>();

  public ArrayList<String> getGenres() {
    return genres;
  }

  public String getDescription() {
    return description;
  }

  public String getDirector() {
    return director;
  }

  /**
   * An empty or null duration gives 0; "5400" gives 5400. A non-numeric value such as "90 min"
   * logs a warning and also gives 0.
   */
  public long getDuration() {
    try {
      return duration != null && duration.length() > 0 ? Long.parseLong(duration) : 0;
    } catch (NumberFormatException e) {
      Logger.warn("ProductDetails", "Duration cannot be cast to long: " + duration);
      return 0L;
    }
  }

  public String getCast() {
    return cast;
  }
}
