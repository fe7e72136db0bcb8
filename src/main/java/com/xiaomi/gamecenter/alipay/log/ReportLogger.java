/*
 * Writes pay status report messages to logcat at info level under one fixed tag.
 */
package com.xiaomi.gamecenter.alipay.log;

public class ReportLogger {
    private static final String TAG = "PayStatusReport";

    public static void log(String message) {
        android.util.Log.i(TAG, message);
    }
}
