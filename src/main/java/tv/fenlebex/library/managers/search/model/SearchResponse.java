/*
 * Pairs a search query and its criteria with the hits it returned, mapped by Gson from
 * searchQuery, searchCriteria and searchResults; the constructor stores the given lists by
 * reference and the getters return them.
 */
package tv.fenlebex.library.managers.search.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The search response of {@link SearchApi}.
 * 
 */
public class SearchResponse implements Serializable {

	@SerializedName("searchQuery")
	private String query;
	@SerializedName("searchCriteria")
	private List<SearchCriteria> criteria;
	@SerializedName("searchResults")
	private List<SearchHit> results;

	public SearchResponse(String query, List<SearchCriteria> criteria, List<SearchHit> results) {
		this.query = query;
		this.criteria = criteria;
		this.results = results;
	}

	public List<SearchHit> getResults() {
		return this.results;
	}

	public String getQuery() {
		return query;
	}

	public List<SearchCriteria> getCriteria() {
		return criteria;
	}

}
