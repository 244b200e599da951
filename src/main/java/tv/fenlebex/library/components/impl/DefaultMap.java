/*
 * Holds a key-value map behind DefaultMapInterface, starting from an empty HashMap or from a map
 * passed in, which is kept as the same object rather than copied. setMap replaces it, while
 * addToMap and add write into whichever map is current. Subclasses must supply
 * createFromJsonObject to fill the map from JSON text, and getCacheObject, whose return type is
 * narrowed here to a map of LicenseFeature flags.
 */
package tv.fenlebex.library.components.impl;

import java.util.HashMap;
import java.util.Map;

import tv.fenlebex.library.components.api.DefaultMapInterface;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.managers.license.api.LicenseFeature;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public abstract class DefaultMap<K,V> implements DefaultMapInterface<K,V> {

    private Map<K,V> map;

    public abstract void createFromJsonObject(String jsonObject) throws MethodNotSupportedException;

    public DefaultMap() {
        map = new HashMap<>();
    }

    public DefaultMap(Map<K,V> map) {
        this.map = map;
    }

    @Override
    public Map<K, V> getMap() {
        return map;
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public void setMap(Map<K,V> map) {
        this.map = map;
    }

    public void addToMap(Map<K,V> map) {
        // Entries from the argument overwrite existing ones with equal keys; a null argument
        // throws NullPointerException.
        this.map.putAll(map);
    }

    @Override
    public V add(K key, V value) {
        // Returns the value previously stored under the key, or null if there was none, so a null
        // result cannot tell a new key from one that was mapped to null.
        return map.put(key, value);
    }

    @Override
    public abstract Map<LicenseFeature, Boolean> getCacheObject() throws NoUserLoggedInException;
}
