/*
 * Keeps integer counts in one private preferences file that every call fetches afresh, so callers
 * share nothing but the file. Writes use commit, which finishes saving before it returns.
 */
package com.norletor.apps;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts kept in the app's preferences, such as the "clickgocount" of Go taps.
 */
public class CallCountStore {

	private static final String PREFNAME = "CallCount";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
	}

	/** Returns the count stored under key, or 0 when none is. */
	public static int getInt(Context context, String key) {
		// A key never stored, or one removed by reset, reads as 0.
		return prefs(context).getInt(key, 0);
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	/** Clears every count. */
	public static void reset(Context context) {
		prefs(context).edit().clear().commit();
	}
}
