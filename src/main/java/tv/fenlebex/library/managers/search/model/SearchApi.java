package tv.fenlebex.library.managers.search.model;

import java.util.List;

import tv.fenlebex.library.managers.content.api.ContentType;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

/**
 * The search API.
 * 
 */
public interface SearchApi {

	/**
	 * Whether search is available.
	 */
	public boolean isEnabled();

	/**
	 * Retrieves the saved {@link SearchResponse}.
	 * 
	 * @return the {@link SearchResponse}
	 * @throws NoUserLoggedInException if there is a user who is not logged in
	 */
	public SearchResponse getSavedSearch() throws NoUserLoggedInException;

	/**
	 * Retrieves a {@link List} of {@link SearchHit}s from <code>Rest API</code>.
	 * 
	 * @param query the given search query
	 * @param criteria the search criteria
	 * @return the {@link List} of {@link SearchHit}s
	 * @throws RestApiException if there is a rest service error
	 * @throws NoUserLoggedInException if there is a user who is not logged in
	 */
	public List<SearchHit> search(String query, List<SearchCriteria> criteria) throws RestApiException, NoUserLoggedInException;

	/**
	 * Retrieves a {@link List} of {@link ContentWebResourceHit}s from <code>Content Web Resouces</code>.
	 * 
	 * @param textToSearch the text to search for
	 * @param contentType the content type
	 * @return the {@link List} of {@link ContentWebResourceHit}s
	 */
	public List<ContentWebResourceHit> searchContentHits(String textToSearch, ContentType contentType);

	/**
	 * Refresh search manager.
	 * 
	 * @return <code>true</code> if refresh is successful; <code>false</code> otherwise
	 * @throws RestApiException if there is a rest service error
	 * @throws NoUserLoggedInException if there is a user who is not logged in
	 */
	public boolean refresh() throws RestApiException, NoUserLoggedInException;

}
