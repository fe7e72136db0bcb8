package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * An SDK plug-in. The session creates it through its static getInstance() and calls these hooks.
 */
public interface IRequest {
    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    void onUpdatedSession(int code);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
