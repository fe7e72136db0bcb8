/*
 * Keeps string values in private SharedPreferences files named by the caller, and reopens the file
 * by name on each call.
 */
package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
	public static SharedPreferences create(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String read(Context context, String name, String key) {
		// Gives null for a key that was never written.
		return create(context, name).getString(key, null);
	}

	public static void update(Context context, String name, String key, String value) {
		// commit writes to disk before it returns, unlike apply.
		create(context, name).edit().putString(key, value).commit();
	}
}
