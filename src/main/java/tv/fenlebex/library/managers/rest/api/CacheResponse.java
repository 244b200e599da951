package tv.fenlebex.library.managers.rest.api;

import android.util.Log;

/**
 * Utility to return data along with the max age (cache time) associated with the result.
 * The max age falls back to a default value (1 day) when given as -1.
 */
public class CacheResponse<T> {

    /** Response body. */
    private T body;

    /** Max age of response in seconds */
    private int maxAge;

    private boolean fromCache;

    /**
     * Build the cached response.
     * @param body body of response
     * @param maxAge max age of responses in seconds
     */
    public CacheResponse(T body, int maxAge, boolean fromCache) {

        this.body = body;
        this.maxAge = maxAge;
        this.fromCache = fromCache;

        // -1 means no max age was given and becomes one day: 86400 seconds.
        if (this.maxAge == -1) {
            this.maxAge = 86400;
        }
        // Logging reads body's class through toString, so body must be non-null here.
        Log.d(this.getClass().getSimpleName(), this.toString());
    }

    /**
     * Gets the response body object.
     * @return body object
     */
    public T getBody() {
        return body;
    }

    /**
     * Gets the max age of the response in seconds.
     * @return max age of the response
     */
    public int getMaxAge() {
        return maxAge;
    }

    public boolean getFromCache(){
        return fromCache;
    }

    @Override
    public String toString() {
        return "CacheRestResponse{" +
                "FROM CACHE: " + fromCache +
                ", body=" + body.getClass().getSimpleName() +
                ", maxAge=" + maxAge +
                '}';
    }
}
