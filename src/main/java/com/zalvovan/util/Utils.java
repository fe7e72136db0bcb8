/*
 * Static helpers for the SDK: resolving resources by name in the app's package, converting dp to
 * pixels, checking classes and permissions, reading device and app details, and converting JSON to
 * plain maps and lists and back.
 */
package com.zalvovan.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.TypedValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /** 0 when the resource does not exist. */
    public static int getResourceId(Context context, String type, String name) {
        // Looks the name up at run time in the app's own package, so the resource must belong to
        // that package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return getResourceId(context, "id", name);
    }

    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, "layout", name);
    }

    public static int dpToPixel(float dp, Context context) {
        // applyDimension multiplies by the screen density and the cast truncates: 3 dp at density
        // 2.625 gives 7.875, returned as 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean containsClass(String className) {
        try {
            // forName initializes the class, which runs its static initializers; only
            // ClassNotFoundException becomes false.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean checkPermission(Context context, String permission) {
        // Checks against this app's own package, so the result says whether this app holds the
        // permission.
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The versionName, or null. */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Manifest meta-data string, null when absent. */
    public static String getMetaDataString(Context context, String key) {
        return com.cynovia.common.Log.getStringFromMetadata(context, key);
    }

    /** The device's offset from UTC, e.g. "+0900". */
    public static String getTimeZoneOnLog() {
        return new SimpleDateFormat("Z", Locale.US).format(new Date());
    }

    /** Objects become maps, arrays lists, JSON null null; numbers stay as parsed (Integer when they fit). */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value goes through fromJSON, which calls back into toMap for nested objects.
            // Example: {"a":[1,null,{"b":true}]} gives a → [1, null, {b=true}].
            map.put(key, fromJSON(json.get(key)));
        }
        return map;
    }

    private static Object fromJSON(Object value) throws JSONException {
        // JSONObject.NULL is a single sentinel object, so it is compared by identity and turned
        // into Java null.
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJSON(array.get(i)));
            }
            return list;
        }
        return value;
    }

    /** Maps become JSONObjects, collections and arrays JSONArrays. */
    public static Object toJSON(Object value) {
        // A Java null comes back as JSONObject.NULL.
        return JSONObject.wrap(value);
    }
}
