package com.zalvovan.uiview.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Keeps the common web view's "not show today" dates (keyed by URL) and the kit version.
 */
public class CommonWebViewDataManager {
    private static final String NAME = "NM_COMMON_WEBVIEW";
    private static final String VERSION = "version";
    private static final String URL_PREFIX = "url:";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The yyyyMMdd date the URL was last muted on, or "". */
    public static String loadTransactions(Context context, String url) {
        return preferences(context).getString(URL_PREFIX + url, "");
    }

    /** Saves {"date": yyyyMMdd, "url": url}. */
    public static void saveTransaction(Context context, JSONObject transaction) {
        preferences(context).edit().putString(URL_PREFIX + transaction.optString("url"), transaction.optString("date")).apply();
    }

    public static String getVersion(Context context) {
        return preferences(context).getString(VERSION, "");
    }

    public static void setVersion(Context context, String version) {
        preferences(context).edit().putString(VERSION, version).apply();
    }
}
