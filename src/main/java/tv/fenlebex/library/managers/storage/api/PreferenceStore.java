/*
 * Typed key-value preference storage: every call names its key and a Context used to reach the
 * store, and each put returns a boolean result.
 */
package tv.fenlebex.library.managers.storage.api;

import android.content.Context;

public interface PreferenceStore {

	boolean putString(final String value, final String key, final Context context);

	String getString(final String key, final Context context);
	
	boolean putLong(final long value, final String key, final Context context);

	long getLong(final String key, final Context context);
	
	boolean putBoolean(final boolean value, final String key, final Context context);

	boolean getBoolean(final String key, final Context context);

}
