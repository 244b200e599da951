/*
 * Declares a cache in which each entry is addressed by a CacheKey plus a string parameter. It
 * offers reads that check expiry, removal of one entry or a whole key group, writes with a timed
 * expiry, and bulk cleanup.
 */
package tv.fenlebex.library.managers.cache.api;

import tv.fenlebex.library.core.CacheKey;

public interface CacheStore {

    <T> T get(CacheKey key, String param, Class<T> clazz) throws IllegalArgumentException;

    <T> T getIfValid(CacheKey key, String param, Class<T> clazz, boolean ignoreSlowCache) throws IllegalArgumentException;

    void removeAll(CacheKey key);

    void remove(CacheKey key, String param);

    void put(CacheKey key, String param, Object value);

    void putWithExpiry(CacheKey key, String param, Object value, int expiryTimeInSeconds);

    void clearCache(boolean invalidateAllFast);

    int getAgeSeconds(CacheKey cacheKey, String param);
}
