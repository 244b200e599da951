/*
 * Implements PreferenceStore over the app's default SharedPreferences, looked up from the given
 * Context on every call. Each put removes the key, then stores the new value and commits
 * synchronously, returning what commit returns; each get falls back to a fixed default when the
 * key is absent.
 */
package tv.fenlebex.library.managers.storage.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import tv.fenlebex.library.managers.storage.api.PreferenceStore;

@SuppressLint("CommitPrefEdits")
public class SharedPreferenceStore implements PreferenceStore {

	public static SharedPreferenceStore create() {
		return new SharedPreferenceStore();
	}


	@Override
	public boolean putString(String value, String key, Context context) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.remove(key);
		ed.apply();
		ed.putString(key, value);
		return ed.commit();
	}

	@Override
	public String getString(String key, Context context) {
		// An absent key reads as null.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}


	@Override
	public boolean putBoolean(boolean value, String key, Context context) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.remove(key);
		ed.apply();
		ed.putBoolean(key, value);
		return ed.commit();
	}

	@Override
	public boolean getBoolean(String key, Context context) {
		// An absent key reads as false, the same as a stored false.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
	}

	@Override
	public boolean putLong(long value, String key, Context context) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.remove(key);
		ed.apply();
		ed.putLong(key, value);
		return ed.commit();
	}

	@Override
	public long getLong(String key, Context context) {
		// An absent key reads as Integer.MIN_VALUE widened to long, that is -2147483648, rather
		// than zero.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, Integer.MIN_VALUE);
	}

}
