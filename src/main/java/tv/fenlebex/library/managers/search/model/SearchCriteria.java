/*
 * Fields a search can match on; each constant keeps its own name in JSON through Gson.
 */
package tv.fenlebex.library.managers.search.model;

import com.google.gson.annotations.SerializedName;

/**
 * A search criterion of {@link SearchApi}.
 * 
 */
public enum SearchCriteria {
	@SerializedName("NAME")
	NAME,
	@SerializedName("DESCRIPTION")
	DESCRIPTION,
	@SerializedName("GENRE")
	GENRE,
	@SerializedName("CAST")
	CAST;
}
