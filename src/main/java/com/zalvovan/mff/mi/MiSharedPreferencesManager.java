/*
 * Reads and writes the push-use flag and the registration id in the private "mi_push" preferences
 * file. getInstance builds a new wrapper on every call, but each wrapper opens the same file
 * through the application context, so they all see the same values.
 */
package com.zalvovan.mff.mi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Xiaomi build's push settings: whether the player uses push, and MiPush's registration id.
 */
public class MiSharedPreferencesManager {
    private final SharedPreferences prefs;

    private MiSharedPreferencesManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("mi_push", Context.MODE_PRIVATE);
    }

    public static MiSharedPreferencesManager getInstance(Context context) {
        return new MiSharedPreferencesManager(context);
    }

    public boolean getPushUsable() {
        // Push reads as off until setPushUsable(true) has been stored.
        return prefs.getBoolean("pushUsable", false);
    }

    public void setPushUsable(boolean usable) {
        prefs.edit().putBoolean("pushUsable", usable).apply();
    }

    public String getPushRegid() {
        return prefs.getString("pushRegid", null);
    }

    public void setPushRegid(String regId) {
        prefs.edit().putString("pushRegid", regId).apply();
    }
}
