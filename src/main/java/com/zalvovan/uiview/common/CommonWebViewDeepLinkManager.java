package com.zalvovan.uiview.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;

/**
 * Starts the deep links web pages hand over, and keeps the one a page gave with its reward.
 */
public class CommonWebViewDeepLinkManager {
    private static final String TAG = CommonWebViewDeepLinkManager.class.getName();

    private static Uri rewardedUri = null;

    public static Uri getRewardedUri() {
        return rewardedUri;
    }

    static void setRewardedUri(Uri uri) {
        rewardedUri = uri;
    }

    /** Opens the deep link through the activity, as a tap on a link to it would. */
    public static void startDeepLink(Uri uri) {
        Activity activity = ActivityManager.getInstance().getActivity();
        if (uri == null || activity == null) {
            Log.w(TAG, "startDeepLink: nothing to start " + uri);
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
