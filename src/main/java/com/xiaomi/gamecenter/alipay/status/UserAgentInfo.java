/*
 * Builds a user-agent string from the app's package name, the Android release and the device maker
 * and model, such as "com.example (Android 14; Google Pixel 8)".
 */
package com.xiaomi.gamecenter.alipay.status;

import android.content.Context;
import android.os.Build;

class UserAgentInfo {
    static String getUserAgent(Context context) {
        return context.getPackageName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }
}
