/*
 * Key-value configuration store filled from JSON, taken either from the server or from a local
 * string, with helpers to read and write whole objects in persistent storage. Subclasses call the
 * protected refresh, parse and storage methods. Failures in these are logged rather than thrown.
 */
package tv.fenlebex.library.managers.configuration;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.StreamUtils;
import tv.fenlebex.library.managers.callbacks.ConfigurationRefreshListener;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;
import tv.fenlebex.library.managers.storage.impl.PersistentStorageManager;

public abstract class BaseConfigurationManager implements Serializable {

    /**
     * The accessors tolerate a null map: reads give null or false, and put creates a new map.
     */
    private Map<Object,Object> values = new HashMap<>();


    protected BaseConfigurationManager() {}

    public Object getValue(Object key) {
        if (values == null) {
            return null;
        }
        return values.get(key);
    }

    public void put(Object key, Object value) {
        if (values == null) {
            values = new HashMap<>();
        }
        values.put(key, value);
    }

    public boolean contains(Object key) {
        if (values == null) {
            return false;
        }
        return values.containsKey(key);
    }

    /**
     * Any exception from the storage read is logged and becomes null, so a failed read looks the
     * same as an absent value.
     */
    protected static Object loadFromStorage(String filename) {
        Object result;
        try {
            Logger.debug("DefaultManager", "Initialization from storage!!!");
            result = PersistentStorageManager.getInstance().read(filename);
        } catch (Exception e) {
            Logger.error("DefaultManager", "Initialization from storage failed: " + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Fetches fileName through RestApiClient and parses the body with a null file name passed on.
     * onFinished is called after success and after any exception alike; onSuccess is never called
     * here.
     */
    protected void refreshFromServer(final String fileName, final boolean persistentDateBased, final boolean encryptConfig, final ConfigurationRefreshListener refreshListener) {
        try {
            parseConfiguration(null, new JSONObject(RestApiClient.getInstance().get(fileName).getBody()), persistentDateBased, encryptConfig);
        } catch (Exception e) {
            Logger.error("DefaultManager", "Exception occurred in refresh configuration: ", e);
        }
        refreshListener.onFinished();
    }

    /**
     * onSuccess is reached only when localJson parses as a JSONObject, because parseConfiguration
     * swallows its own errors; onFinished is never called here.
     */
    protected void refreshFromLocalJson(String fileName, String localJson, boolean persistentDateBased, boolean encryptConfig, ConfigurationRefreshListener refreshListener) {
        try {
            Logger.info("DefaultManager", "Refresh configuration from local json!!!");
            parseConfiguration(fileName, new JSONObject(localJson), persistentDateBased, encryptConfig);
            refreshListener.onSuccess();
        } catch (Exception e) {
            Logger.error("DefaultManager", "Initialization from local json: ", e);
        }
    }

    /**
     * Recreates a null map, then hands it with the file name and both flags to
     * StreamUtils.parseJson; any exception there is logged and dropped.
     */
    protected void parseConfiguration(String fileName, JSONObject jo, boolean persistentDateBased, boolean encryptConfig) {
        try {
            if (values == null) {
                values = new HashMap<>();
            }
            StreamUtils.parseJson(values, jo, fileName, persistentDateBased, encryptConfig);
        } catch (Exception e) {
            Logger.error("DefaultManager", "Exception occurred in parsing json: ", e);
        }
    }

    /**
     * Synchronized per instance so this manager's writes do not overlap. IOException and
     * OutOfMemoryError are logged; other exceptions propagate.
     */
    protected synchronized void saveToStorage(Object object, String filename) {
        try {
            PersistentStorageManager.getInstance().write(object, filename);
        } catch (IOException e) {
            Logger.error("DefaultManager", e);
        } catch (OutOfMemoryError e) {
            Logger.error("DefaultManager", e);
        }
    }
}
