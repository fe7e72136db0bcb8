/*
 * Process-wide holder of the game's activity and its application context. Both are filled by
 * setActivity during session creation and read by the rest of the SDK, and both getters return
 * null before that.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

/**
 * The game's activity, set by Session.createSession.
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();

    private Activity activity;
    private Context applicationContext;

    public static ActivityManager getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // The application context is taken once here, so callers that need only a context do not
        // have to go through the activity.
        this.applicationContext = activity.getApplicationContext();
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
