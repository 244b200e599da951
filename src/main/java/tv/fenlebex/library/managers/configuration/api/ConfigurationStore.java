package tv.fenlebex.library.managers.configuration.api;

/**
 * Maps configuration keys to their values.
 */
public interface ConfigurationStore {
    /**
     * Retrieve the value of a configuration key and interpret it as a given type.
     *
     * @param key  Key (name) of the configuration option
     * @param type Type to interpret the retrieved value to
     * @param <T>  Type to interpret the value to
     * @return Value of the configuration option converted to specified type
     * @throws IllegalArgumentException If the value cannot be provided as the given type
     */
    <T> T get(Object key, Class<T> type) throws IllegalArgumentException;

    /**
     * Store the value for a key.
     *
     * @param key   Name of the configuration option to set
     * @param value Value to store for the given key
     */
    void put(Object key, Object value);

    /**
     * Check if a value for the specified key exists in the store.
     *
     * @param key Key to look for
     * @return <code>true</code> if the key exists, <code>false</code> otherwise
     */
    boolean contains(Object key);
}
