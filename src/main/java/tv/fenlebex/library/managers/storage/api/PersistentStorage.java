package tv.fenlebex.library.managers.storage.api;

import java.io.IOException;

/**
 * The persistent storage manager used to write/read to/from file.
 * 
 */
public interface PersistentStorage {

	/**
	 * The object goes to the named file under the app files directory and replaces any earlier
	 * content.
	 */
	void write(Object object, String file) throws IOException;

	/**
	 * Returns what write stored under the same file name. It fails if the file is missing or its
	 * class can't be loaded.
	 */
	Object read(String file) throws IOException, ClassNotFoundException;

	/**
	 * Puts a string value in the cache, keyed by key.
	 * 
	 */
	void put(String key, String value);

	/**
	 * Retrieves a string value from the cache.
	 * 
	 */
	String get(String key);
}
