/*
 * Declares the REST operations a client offers: cached reads that return a CacheResponse typed by
 * the caller, plain and signed verb calls that return a RestResponse, and cache clearing. Every
 * request method reports failure by throwing RestApiException rather than returning an error
 * value.
 */
package tv.fenlebex.library.managers.rest.api;

import tv.fenlebex.library.components.api.DefaultNextListInterface;
import tv.fenlebex.library.managers.rest.api.oauth.OAuthCredentials;

public interface RestClient {

    /**
     * Return the user agent used for all rest requests
     *
     * @return user agent
     */
    public String getUserAgent();

    public String getBaseUrl();

    /**
     * Clears the cache
     */
    public void clearCache();

    /**
     * The cached variants take the target Class as a raw type, so T is chosen at the call site and
     * nothing in the signature ties it to clazz.
     */
    public <T> CacheResponse<T> getCached(Class clazz, final String resource, final RequestParams params) throws RestApiException;

    /**
     * Unlike the other cached reads, the list variant also takes a DefaultNextListInterface and an
     * enableCache flag.
     */
    public <T> CacheResponse<T> getCachedList(DefaultNextListInterface nextInterface, Class clazz, final String resource, final RequestParams params, boolean enableCache) throws RestApiException;

    public <T> CacheResponse<T> getCachedOrFetch(Class clazz, final String resource, final RequestParams params) throws RestApiException;

    public <T> CacheResponse<T> getCachedOnly(Class clazz, final String resource, final RequestParams params) throws RestApiException;

    public RestResponse get(String resource, RequestParams params) throws RestApiException;

    public RestResponse get(String resource) throws RestApiException;

    /**
     * Plain GET without OAuth signing, cache or timeouts, for addresses outside the middleware.
     */
    public RestResponse getUnauthenticated(String resource) throws RestApiException;

    public RestResponse getAuthenticated(String resource, RequestParams params, OAuthCredentials oAuthCreds) throws RestApiException;

    /**
     * Accepts maxAge as a long, while RestResponse reports its max age as an int.
     */
    public RestResponse getWithMaxAge(String resource, RequestParams params, long maxAge) throws RestApiException;

    public RestResponse post(String resource, RequestParams params) throws RestApiException;

    public RestResponse post(String resource) throws RestApiException;

    public RestResponse put(String resource, RequestParams params) throws RestApiException;

    public RestResponse put(String resource) throws RestApiException;

    public RestResponse delete(String resource, RequestParams params) throws RestApiException;

    public RestResponse delete(String resource) throws RestApiException;
}
