/*
 * Kinds of search hit; Gson reads MOVIE from the JSON name INFO.
 */
package tv.fenlebex.library.managers.search.model;

import com.google.gson.annotations.SerializedName;

/**
 * The {@link SearchHit} type.
 * 
 */
public enum HitType {
	@SerializedName("PROGRAM")
	PROGRAM,
	@SerializedName("INFO")
	MOVIE,
	YOUTUBE,
}
