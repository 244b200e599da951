/*
 * Checks CacheManager's expiry and lifetime rules on private instances built by reflection, so the
 * shared cache keeps its state. cacheWith sets lifetimes for the DEFAULT, SEARCH_RESULTS and
 * PURCHASED_PRODUCTS names. One test checks that an expired entry is hidden from normal reads,
 * returned only when asked for regardless, and removed by cleanup. The other checks that the
 * lifetime comes from the key's own setting or DEFAULT, with a ten-second floor.
 */
package tv.fenlebex.library.managers.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.fenlebex.library.core.CacheKey;

/** Channel, EPG, store and search lists are served from this cache until their lifetime ends. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    /** A fresh instance with the given lifetimes, so the process-wide cache is left alone. */
    private static CacheManager cacheWith(int defaultSeconds, int searchSeconds, int purchasedSeconds) throws Exception {
        // The no-argument constructor is not public, so it is opened by reflection.
        Constructor<CacheManager> constructor = CacheManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        CacheManager cache = constructor.newInstance();
        cache.put("DEFAULT", defaultSeconds);
        cache.put("SEARCH_RESULTS", searchSeconds);
        cache.put("PURCHASED_PRODUCTS", purchasedSeconds);
        return cache;
    }

    @Test
    public void expiredEntryIsHiddenServedOnlyWhenSlowCacheIgnoredAndDroppedByCleanup() throws Exception {
        CacheManager cache = cacheWith(300, 600, 300);
        // A negative expiry makes the entry expired from the start.
        cache.putWithExpiry(CacheKey.MW_EPG, "old", "stale", -1);
        cache.put(CacheKey.MW_EPG, "new", "fresh");

        assertNull(cache.get(CacheKey.MW_EPG, "old", String.class));
        assertNull(cache.getIfValid(CacheKey.MW_EPG, "old", String.class, false));
        // Passing true returns the entry even though it has expired.
        assertEquals("stale", cache.getIfValid(CacheKey.MW_EPG, "old", String.class, true));
        assertEquals("fresh", cache.get(CacheKey.MW_EPG, "new", String.class));

        // Cleanup with false removes only expired entries; the fresh one stays.
        cache.clearCache(false);
        assertFalse(cache.hasEntry(CacheKey.MW_EPG, "old"));
        assertTrue(cache.hasEntry(CacheKey.MW_EPG, "new"));
    }

    @Test
    public void lifetimeComesFromTheKeyThenDefaultWithATenSecondFloor() throws Exception {
        CacheManager cache = cacheWith(300, 600, 5);
        cache.put(CacheKey.SEARCH_RESULTS, "q", "hits");
        // A key's own lifetime under ten seconds is ignored and DEFAULT, 300 s, applies.
        cache.put(CacheKey.PURCHASED_PRODUCTS, "u", "list");   // 5 s is below the floor: DEFAULT
        cache.put(CacheKey.PROMOTIONS, "p", "list");           // no own setting: DEFAULT
        assertSecondsLeft(600, cache.getAgeSeconds(CacheKey.SEARCH_RESULTS, "q"));
        assertSecondsLeft(300, cache.getAgeSeconds(CacheKey.PURCHASED_PRODUCTS, "u"));
        assertSecondsLeft(300, cache.getAgeSeconds(CacheKey.PROMOTIONS, "p"));

        CacheManager tooShort = cacheWith(3, 3, 3);
        tooShort.put(CacheKey.PROMOTIONS, "p", "list");
        // All lifetimes are 3 s, below the floor, so the entry gets 10 s.
        assertSecondsLeft(10, tooShort.getAgeSeconds(CacheKey.PROMOTIONS, "p"));
    }

    /** Allows a few seconds for the time the test itself takes. */
    private static void assertSecondsLeft(int expected, int actual) {
        // The value must lie between expected minus 3 and expected; for 600, any of 597 to 600
        // passes.
        assertTrue(actual + " s left, expected " + expected, actual <= expected && actual >= expected - 3);
    }
}
