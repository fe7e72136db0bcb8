/*
 * Gates logcat output behind a static debug flag that onCreate reads from the app manifest's
 * meta-data, so Print, PrintError, PrintWarning and PrintStackTrace write nothing until that flag
 * is true. All three print methods share one tag, which starts as "Seed9" and can be replaced with
 * SetTagString. The metadata readers look up this package's own ApplicationInfo.
 */
package com.cynovia.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {
	
	private static String tag = "Seed9";
	public static boolean debug = false;
	
	private static final String KEY_BOOL_DEBUG = "com.cynovia.common.Log.debug";
	
	/**
	 * Returns null when the key is absent, the bundle has no meta-data, or the package lookup
	 * fails.
	 */
	public static String getStringFromMetadata(Context c, String key) {
		String result = null;
		try {
	         ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
	         if (ai != null && ai.metaData != null) {
	           result = ai.metaData.getString(key);
	         } 
		} catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace();
		}	    
		
	    return result;
	}
	
	public static boolean getBooleanFromMetadata(Context c, String key, boolean def) {
		boolean result = def;
		try {
	         ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
	         if (ai != null && ai.metaData != null) {
	           result = ai.metaData.getBoolean(key, def);
	         } 
		} catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace();
		}	    
		
	    return result;
	}

	/**
	 * Call this before logging; until then debug stays false unless a caller sets the public field
	 * directly.
	 */
	public static void onCreate(Context c) {
		debug = getBooleanFromMetadata(c, Log.KEY_BOOL_DEBUG, false);
	}

	public static void SetTagString(String tagString) {
		tag = tagString;
	}
	
	public static void Print(String message) {
		if(debug) {
			android.util.Log.d(tag, message);
		}
	}
	
	public static void PrintError(String message) {
		if(debug) {
			android.util.Log.e(tag, message);
		}
	}
	
	public static void PrintWarning(String message) {
		if(debug) {
			android.util.Log.w(tag, message);
		}
	}

	/**
	 * Renders the whole trace into one string so it becomes a single error entry; like PrintError,
	 * it only logs while debug is true.
	 */
	public static void PrintStackTrace(java.lang.Exception exc) {
		StringWriter swExc = new StringWriter();
		exc.printStackTrace(new PrintWriter(swExc));

		PrintError(swExc.toString());
	}
}
