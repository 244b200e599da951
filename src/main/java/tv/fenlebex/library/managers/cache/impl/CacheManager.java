/*
 * Keeps an in-memory cache of arbitrary objects under composite string keys, with a parallel map
 * holding the moment each entry expires. Expiry periods per CacheKey come from the inherited
 * configuration store, which initialize fills from a bundled JSON resource. put looks those
 * periods up, while putWithExpiry takes an explicit one. get treats expired entries as absent but
 * leaves them stored; they leave the maps only through remove, removeAll or clearCache, which a
 * background handler thread reruns at a configured minute interval. The singleton is restored from
 * stored data when available before the JSON is applied.
 */
package tv.fenlebex.library.managers.cache.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import tv.fenlebex.library.R;
import tv.fenlebex.library.core.CacheKey;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.StreamUtils;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.cache.api.CacheStore;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.callbacks.ConfigurationRefreshListener;
import tv.fenlebex.library.managers.configuration.BaseConfigurationManager;

public class CacheManager extends BaseConfigurationManager implements CacheStore, ConfigurationRefreshListener {

    private static final String LOG_TAG = "a";

    /**
     * Singleton set by initialize; getInstance calls initialize while it is still null.
     */
    private static CacheManager instance;

    /**
     * Expiry moment per composite key, sharing its keys with values; the write and removal methods
     * here update both maps together.
     */
    private final Map<String, Date> expiryTimes = new ConcurrentHashMap<String, Date>();

    /**
     * Cached objects by composite key; ConcurrentHashMap lets the cleanup thread iterate while
     * other threads read and write.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    /**
     * Synchronized so concurrent first calls build a single instance. The order matters: the
     * instance must exist before the expiry JSON is merged into it, and the cleanup timer is
     * scheduled last so its first pass runs against a configured cache. A failed read of the JSON
     * resource is logged and start-up continues.
     */
    public static synchronized void initialize() {
        if (instance == null) {
            Logger.debug(LOG_TAG, "Cache manager not initialized... Initialization is now in progress...!!!");

            // Tries to restore a previously stored manager from "AppCache.data"; if none comes
            // back, a fresh empty one is created.
            Object tmpInstance = loadFromStorage("AppCache.data");
            if (tmpInstance != null) {
                Logger.debug(LOG_TAG, "Inited from file");
                instance = (CacheManager) tmpInstance;
            } else {
                Logger.debug(LOG_TAG, "Cannot init from file, creating new manager");
                instance = new CacheManager();
            }
            try {
                String json = StreamUtils.readAll(InitializationManager.getInstance().getContext().getResources()
                        .openRawResource(R.raw.cache_expiry_times_json));
                // Passes this manager as the refresh listener, so its onSuccess and onFinished are
                // the callbacks for this load.
                instance.refreshFromLocalJson(null, json, true, true, instance);
            } catch (IOException e) {
                Logger.error(LOG_TAG, "Initialize cache manager from local json file failed: ", e);
            }
            instance.printCacheSize();

            instance.scheduleCleanup();

        }
    }

    /**
     * Runs cleanup on a dedicated HandlerThread rather than on the caller's thread. Each task
     * schedules the next one only from its completion listener, so passes never overlap and the
     * gap is counted from the end of one pass. For example, a configured value of 30 gives
     * 1,800,000 ms between passes. If the timer key is absent, ConfigurationManager.get throws
     * IllegalArgumentException before anything is scheduled.
     */
    private void scheduleCleanup() {
        final long cleanupInterval = TimeUnit.MINUTES.toMillis(ConfigurationManager.getInstance()
                .get("local.AUTOMATIC_CACHE_CLEANUP_MIN_TIMER", Integer.class));
        HandlerThread handlerThread = new HandlerThread("HandlerThread2");
        handlerThread.start();
        final Handler handler = new Handler(handlerThread.getLooper());

        CacheCleanupTask.CleanupListener listener = new CacheCleanupTask.CleanupListener() {
            @Override
            public void onCleanupComplete() {
                Log.d(LOG_TAG, "onCleanComplete: Cache cleanup complete");
                // Hands this same listener to the new task, so every completed pass queues the
                // next one.
                handler.postDelayed(new CacheCleanupTask(this), cleanupInterval);
                Log.d(LOG_TAG, "onCleanComplete: Restart Cache Cleanup Process");
            }
        };

        handler.postDelayed(new CacheCleanupTask(listener), cleanupInterval);
    }

    /**
     * One cleanup pass. It is static, holds no reference to a CacheManager, and reaches the cache
     * through getInstance.
     */
    private static class CacheCleanupTask implements Runnable {

        CleanupListener listener;

        CacheCleanupTask(CleanupListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            Logger.debug(LOG_TAG, "Interval cache cleanup started!");
            try {
                CacheManager.getInstance().clearCache(false);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            } finally {
                // Running in finally means the next pass is still scheduled when clearCache
                // throws, for example on a bad cast of a cached program.
                listener.onCleanupComplete();
            }
        }

        interface CleanupListener {
            void onCleanupComplete();
        }

    }


    private void printCacheSize() {
        Logger.info(LOG_TAG, "Print cache size DISABLED");
    }

    /**
     * The null check here is not synchronized, but initialize is, and it checks instance again
     * before building.
     */
    public static CacheStore getInstance() {
        if (instance == null) {
            initialize();
        }
        return instance;
    }

    /**
     * Private, so instances come only from initialize, either newly built or restored from
     * storage.
     */
    private CacheManager() {
    }

    @Override
    public void put(CacheKey cacheKey, String param, Object object) {
        // Clears any previous entry under the same key first, then stores the value with a fresh
        // expiry. With 300 seconds configured for the CacheKey, an entry put at time t stays valid
        // until t + 300 s.
        remove(cacheKey, param);
        String key = buildKey(cacheKey, param);
        values.put(key, object);
        expiryTimes.put(key, computeExpiryDate(cacheKey));

        onEntryStored(cacheKey);
    }

    private void onEntryStored(CacheKey cacheKey) {
    }

    @Override
    public void putWithExpiry(CacheKey cacheKey, String param, Object object, int expiryTimeInSeconds) {
        remove(cacheKey, param);

        String key = buildKey(cacheKey, param);
        values.put(key, object);
        expiryTimes.put(key, Clock.add(Clock.now(), Calendar.SECOND, expiryTimeInSeconds));
        onEntryStored(cacheKey);
    }

    @Override
    public void remove(CacheKey cacheKey, String param) {
        String key = buildKey(cacheKey, param);
        values.remove(key);
        expiryTimes.remove(key);
    }

    private Date computeExpiryDate(CacheKey cacheKey) {
        return Clock.add(Clock.now(), Calendar.SECOND, getExpirySeconds(cacheKey));
    }

    /**
     * Resolves the period in three steps: the key's own configured value if it is present and at
     * least 10, otherwise the DEFAULT key's value, otherwise 10. For example, a key set to 5 with
     * DEFAULT set to 60 gives 60, and both below 10 gives 10. If DEFAULT is not configured at all,
     * fetch throws IllegalArgumentException instead of falling back.
     */
    private int getExpirySeconds(CacheKey cacheKey) {
        int expirySeconds = -1;

        if (super.contains(cacheKey.toString())) {
            expirySeconds = fetch(cacheKey.toString(), Integer.class);
        }

        if (expirySeconds < 10) {
            Logger.error(LOG_TAG,
                    "Expiration time for key " + cacheKey + " does not exist or is to small. Setting expiration time for "
                            + CacheKey.DEFAULT + " key.");
            expirySeconds = fetch(CacheKey.DEFAULT.toString(), Integer.class);
        }

        if (expirySeconds < 10) {
            Logger.error(LOG_TAG, "Expiration time for key " + CacheKey.DEFAULT
                    + " is to small. Setting expiration time on 10 seconds.");
            expirySeconds = 10;
        }
        return expirySeconds;
    }

    @Override
    public <T> T get(CacheKey cacheKey, String param, Class<T> clazz) {
        String key = buildKey(cacheKey, param);

        if (hasEntry(cacheKey, param)) {
            if (isExpired(key)) {
                Logger.debug(LOG_TAG, cacheKey + " @ " + param + " has expired, expiry date :"
                        + String.valueOf(this.expiryTimes.get(key)));
                return null;
            } else {
                return clazz.cast(values.get(key));
            }
        }

        return null;
    }

    @Override
    public <T> T getIfValid(CacheKey cacheKey, String param, Class<T> clazz, boolean ignoreSlowCache) throws IllegalArgumentException {
        String key = buildKey(cacheKey, param);
        if (hasEntry(cacheKey, param) && (ignoreSlowCache || !isExpired(key))) {
            return clazz.cast(values.get(key));
        }
        return null;
    }

    /**
     * Checks presence only, regardless of expiry.
     */
    public boolean hasEntry(CacheKey cacheKey, String param) {
        return values.containsKey(buildKey(cacheKey, param));
    }

    @Override
    public void removeAll(CacheKey cacheKey) {
        // Drops every entry whose composite key starts with the CacheKey's text, which means all
        // params under that key. Removing through the key-set iterator also removes the value.
        for (Iterator<String> iterator = values.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (key.startsWith(cacheKey.toString())) {
                iterator.remove();
                expiryTimes.remove(key);
            }
        }
    }

    @Override
    public synchronized void clearCache(boolean invalidateAllFast) {
        Logger.debug(LOG_TAG, "clearCache, clear all? " + (invalidateAllFast ? "YES" : "NO"));
        if (invalidateAllFast) {
            removeAll(CacheKey.MW_EPG);
            removeAll(CacheKey.DVB_EPG);
            removeAll(CacheKey.EPG_PROGRAMS);
        } else {
            long itemsRemoved = 0;
            Iterator<Map.Entry<String, Date>> iterator = expiryTimes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Date> entry = iterator.next();

                // Matches by substring rather than prefix, and casts the stored value to Program,
                // so any other value type under such a key throws ClassCastException.
                if (entry.getKey().contains(CacheKey.EPG_PROGRAMS.toString())) {
                    Program program = (Program) values.get(entry.getKey());

                    int epgOffset = ConfigurationManager.getInstance()
                            .get("epg.client.MAX_DAYS_OFFSET", Integer.class);

                    // With an offset of 7, a program that started and ended 8 days ago is removed.
                    // One that started 8 days ago but ends in 6 days is kept, because only one
                    // bound lies beyond the offset.
                    if (Math.abs(Clock.daysBetween(Clock.now(), program.getStartDate())) > epgOffset
                            && Math.abs(Clock.daysBetween(Clock.now(), program.getEndDate())) > epgOffset) {
                        values.remove(entry.getKey());
                        iterator.remove();

                        Log.d(LOG_TAG, "clearCache: REMOVE: " + program);
                        itemsRemoved++;
                    }

                }
                if (entry.getKey().contains(CacheKey.MW_EPG.toString()) && isExpired(entry.getKey())) {
                    values.remove(entry.getKey());
                    iterator.remove();
                }

                if (entry.getKey().contains(CacheKey.DVB_EPG.toString()) && isExpired(entry.getKey())) {
                    values.remove(entry.getKey());
                    iterator.remove();
                }
            }
            // The count covers only program removals; expired MW_EPG and DVB_EPG entries dropped
            // above are not included.
            Logger.info(LOG_TAG, "Removed " + itemsRemoved + " expired cache entries");
        }
    }

    private boolean isExpired(String key) {
        // A key with no expiry date is never expired; a key counts as expired once its date is
        // strictly before now.
        return expiryTimes.containsKey(key) && expiryTimes.get(key).before(Clock.now());
    }

    @Override
    public void onSuccess() {
        Integer epgProgramExpiry = getExpirySeconds(CacheKey.EPG_PROGRAMS);
        Integer mwExpiry = getExpirySeconds(CacheKey.MW_EPG);
        if (epgProgramExpiry < mwExpiry) {
            Logger.info(LOG_TAG, "Expiration time for key " + CacheKey.EPG_PROGRAMS
                    + " is smaller then expiration time for key " + CacheKey.MW_EPG
                    + ". Setting expiration time to key " + CacheKey.MW_EPG + ".");
            epgProgramExpiry = mwExpiry;
        }
        put(CacheKey.EPG_PROGRAMS, epgProgramExpiry);
    }

    @Override
    public void onFinished() {
    }

    @Override
    public int getAgeSeconds(CacheKey cacheKey, String param) {
        String key = buildKey(cacheKey, param);

        Date expiry = expiryTimes.get(key);
        if (expiry == null) {
            return 0;
        }

        int age = Seconds.secondsBetween(DateTime.now(), new DateTime(expiry)).getSeconds();
        if (age < 0) {
            return 0;
        }
        return age;
    }

    private String buildKey(CacheKey cacheKey, String param) {
        // Joins the CacheKey's text and param with an underscore: key text "X" and param "42" give
        // "X_42", and a null param becomes the text "null".
        return cacheKey.toString() + "_" + param;
    }

    /**
     * Reads this manager's own inherited values and throws when a key is missing or its value is
     * null, rather than returning null.
     */
    private <T> T fetch(Object key, Class<T> clazz) throws IllegalArgumentException {
        Object value = super.getValue(key);

        if (value == null) {
            throw new IllegalArgumentException("Key not exist! Key = " + key);
        }

        return clazz.cast(value);
    }
}
