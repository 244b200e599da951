/*
 * Contract for a wrapper around a key-value map: read, replace or merge the map, add single
 * entries, fill it from JSON text, and produce a cache object, which may fail with
 * NoUserLoggedInException.
 */
package tv.fenlebex.library.components.api;

import java.util.Map;

import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public interface DefaultMapInterface<K,V> {

    Map<K, V> getMap();

    boolean isEmpty();

    void setMap(Map<K,V> map);

    void addToMap(Map<K, V> map);

    V add(K key, V value);

    void createFromJsonObject(String json) throws MethodNotSupportedException;

    Object getCacheObject() throws NoUserLoggedInException;
}
