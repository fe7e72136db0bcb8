/*
 * Turns a location id into a page. setLocation() ties the id to one of the URL keys the subclass
 * passed in, picked by extra. show() looks that key up in the session's URL table and hands the
 * URL to open(). GameReview overrides open() and close() to use its own dialog.
 */
package com.zalvovan.uiview;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;

import java.util.HashMap;
import java.util.Map;

/**
 * A view plug-in whose pages come from the session's URL table, one URL key per location extra.
 * The page opens in the common web view unless a subclass opens it otherwise.
 */
public abstract class WebPageView implements IUIView {
    private static final String TAG = WebPageView.class.getName();

    private final String[] urlKeys;
    private final Map<Integer, String> keys = new HashMap<Integer, String>();

    protected WebPageView(String... urlKeys) {
        this.urlKeys = urlKeys;
    }

    @Override
    public void setLocation(int id, int extra) {
        // extra indexes urlKeys, so it must lie between 0 and urlKeys.length - 1, and a repeated
        // id keeps only its last key. Example: TermsOfService's setLocation(5, 1) ties id 5 to
        // "locationInfoUrl".
        keys.put(id, urlKeys[extra]);
    }

    @Override
    public void show(int id, UIView.UIViewListener listener) {
        // An id that was never set, or a key whose session URL is null or empty, ends in onFailed
        // without opening anything.
        String url = keys.containsKey(id) ? SessionImpl.getInstance().getUrl(keys.get(id)) : null;
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "no page for id " + id);
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        open(url, listener);
    }

    protected void open(String url, UIView.UIViewListener listener) {
        CommonWebView.show(url, listener);
    }

    @Override public void close() { CommonWebView.getInstance().close(); }

    @Override public void onResume() { }
    @Override public void onPause() { }
    @Override public void onStop() { }
    @Override public void onDestroy() { }
    @Override public void onConfigurationChanged(Configuration newConfig) { }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }
    @Override public void onCreatedSession() { }
    @Override public void onInitializedSession() { }
    @Override public void onSignedSession() { }
    @Override public void onUpdatedSession(int errorCode) { }
}
