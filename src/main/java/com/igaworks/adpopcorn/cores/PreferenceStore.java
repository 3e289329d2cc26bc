/*
 * Keeps one shared instance that wraps SharedPreferences and opens the private file named by the
 * group on each call. A missing key returns the default passed in.
 */
package com.igaworks.adpopcorn.cores;

import android.content.Context;

/**
 * Reads and writes the SDK's preferences; the group names the preference file.
 */
public class PreferenceStore {

	private static PreferenceStore instance;

	/**
	 * Synchronized so two threads cannot create two instances.
	 */
	public static synchronized PreferenceStore getInstance() {
		if (instance == null)
			instance = new PreferenceStore();
		return instance;
	}

	public String getString(Context context, String group, String key, String defaultValue) {
		return context.getSharedPreferences(group, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public void putString(Context context, String group, String key, String value) {
		// commit writes to disk synchronously and blocks the calling thread until the write is
		// done.
		context.getSharedPreferences(group, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public int getInt(Context context, String group, String key, int defaultValue) {
		return context.getSharedPreferences(group, Context.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public void putInt(Context context, String group, String key, int value) {
		context.getSharedPreferences(group, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public boolean getBoolean(Context context, String group, String key, boolean defaultValue) {
		return context.getSharedPreferences(group, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}
}
