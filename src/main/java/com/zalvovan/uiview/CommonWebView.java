/*
 * Provides a singleton plug-in that opens a web page in a dialog over the current activity, and
 * takes part in the UI-view and deep-link plug-in callbacks. The static show methods find the
 * foreground activity and skip the page if it was marked as hidden for today. Then, on the UI
 * thread, they set the session cookies, optionally unlock rotation, and build and show the dialog.
 * The dialog is kept on the singleton so that close, onDestroy and onConfigurationChanged can
 * reach it. A deep link carrying a "url" query parameter opens a page through the same path. When
 * a session is created, the plug-in version is reported once each time it changes.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.common.CommonWebViewDataManager;
import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;
import com.zalvovan.uiview.common.CommonWebViewDialog;
import com.zalvovan.uiview.common.CommonWebViewLog;
import com.zalvovan.util.CookieHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CommonWebView implements IUIView, IDeepLink {
    /**
     * This is set only by setLocation, and it is static, so every caller sees the last id
     * assigned.
     */
    public static int COMMON_WEBVIEW;

    private static final String VERSION = "1.3.0.4007.4";

    private static final String TAG = CommonWebView.class.getName();

    private CommonWebViewDialog commonWebViewDialog = null;

    /**
     * 모듈과 NUI Base Kit 에서의 부가기능의 키 값을 지정하는 메소드입니다.
     *
     * @param id 키 값
     */
    @Override
    public void setLocation(int id, int extra) {
        // extra is ignored; only id is kept.
        CommonWebView.COMMON_WEBVIEW = id;
    }

    /**
     * 로드할 Url 을 알 수 없으므로 항상 실패합니다.
     * show(String url, UIViewListener listener) 를 사용하십시오.
     *
     * @param listener UI View listener
     */
    @Override
    public void show(int id, @Nullable final UIView.UIViewListener listener) {
        Log.w(TAG, "Cannot know url to load");
        Log.w(TAG, "Use this API: show(String url, UIViewListener listener)");
        if(listener != null) {
            listener.onFailed();
        }
    }

    @Override
    public void close() {
        // Dismissing fires the OnDismissListener installed in show, so close also restores the
        // orientation and calls onClosed.
        if(commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.dismiss();
        }
    }

    @Override public void onResume() { }
    @Override public void onPause() { }
    @Override public void onStop() { }
    @Override public void onDestroy() {
        if(commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The change is forwarded only while the dialog is visible; a dialog that is missing or
        // dismissed is ignored.
        if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.onConfigurationChanged();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onDeepLink(Uri uri) {
        if(uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            return;
        }

        // getQueryParameter returns the decoded value, so the page address must be URL-encoded
        // inside the deep link.
        String url = uri.getQueryParameter("url");
        if(TextUtils.isEmpty(url)) {
            Log.w(TAG, "onDeepLink: query param url is null or empty");
            return;
        }

        // This listener only logs, except for onRewarded, which chains to the rewarded deep link
        // supplied by CommonWebViewDeepLinkManager.
        show(url, new UIView.UIViewListener() {
            @Override public void onOpened() { Log.d(TAG, "CommonWebView Opened"); }
            @Override public void onClosed() { Log.d(TAG, "CommonWebView Closed"); }
            @Override public void onFailed() { Log.d(TAG, "CommonWebView Failed"); }
            @Override public void onRewarded() {
                Log.d(TAG, "CommonWebView Rewarded");

                final Uri uri = CommonWebViewDeepLinkManager.getRewardedUri();

                CommonWebViewDeepLinkManager.startDeepLink(uri);
            }
        });
    }

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // isNewVersion also records the current version, so the report is sent only on the first
        // session after VERSION changes.
        if( isNewVersion(context) == true) {
            String kitName = "CommonWebView";
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            CommonWebViewLog.sendNewVersion(kitName, VERSION, gameCode);
        }
    }

    @Override public void onInitializedSession() {}
    @Override public void onSignedSession() {}
    @Override public void onUpdatedSession(int errorCode) {}

    /**
     * 웹 페이지를 열기 위한 인터페이스입니다.
     * 기본 CommonWebViewConfiguration 을 사용합니다.
     *
     * @param url      열고자하는 페이지의 Url
     * @param uiViewListener UI View listener
     */
    public static void show(String url, UIView.UIViewListener uiViewListener) {
        // Uses a configuration built with every builder default.
        CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().build();

        show(url, configuration, uiViewListener);
    }

    /**
     * 웹 페이지를 열기 위한 인터페이스입니다.
     *
     * @param url      열고자하는 페이지의 Url
     * @param configuration 웹 뷰 설정
     * @param uiViewListener UI View listener
     */
    public static void show(final String url, final CommonWebViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        // Without an activity there is nothing to attach the dialog to. The result is reported as
        // onFailed on the caller's thread.
        if(activity == null) {
            Log.w(TAG, "activity is null");
            if(uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        // Compares the date stored for this URL with today's date, both in yyyyMMdd form in the
        // default locale. A match means the page was hidden for today: the caller gets onClosed,
        // not onFailed, and no dialog is built. date.equals is called directly, so
        // loadTransactions must return a non-null string.
        String date = CommonWebViewDataManager.loadTransactions(activity.getApplicationContext(), url);

        SimpleDateFormat sdformat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        String systemTime = sdformat.format(new Date());

        if(date.equals(systemTime)) {
            Log.i(TAG, "Not Show Today");
            if(uiViewListener != null) {
                uiViewListener.onClosed();
            }
            return;
        }

        // The dialog and orientation changes must run on the UI thread. onOpened therefore fires
        // there later, while the early exits above report on the caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set default theme
                int theme = com.zalvovan.Configuration.UIVIEW_DEFAULT_THEME;

                // The cookies are set before the dialog exists, so the first page load already
                // carries them.
                Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();

                CookieHelper.setZalvovanCookies(activity, cookies);

                // The current orientation is captured before it is changed, so the dismiss
                // listener can put it back. This is done only when rotation is enabled.
                final int oldOrientation = activity.getRequestedOrientation();
                if(configuration.isUseRotation()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }

                CommonWebView commonWebView = CommonWebView.getInstance();

                // Stored on the singleton so that close, onDestroy and onConfigurationChanged act
                // on the most recently shown dialog.
                commonWebView.commonWebViewDialog = new CommonWebViewDialog(activity, theme, url, configuration, uiViewListener);

                // Runs on every dismissal, whether it comes from the user, close or onDestroy. It
                // restores the orientation and then calls onClosed.
                commonWebView.commonWebViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(configuration.isUseRotation()) {
                            activity.setRequestedOrientation(oldOrientation);
                        }

                        if(uiViewListener != null) {
                            uiViewListener.onClosed();
                        }
                    }
                });
                commonWebView.commonWebViewDialog.show();

                // onOpened is called after show() returns, not from within the dialog.
                if(uiViewListener != null) {
                    uiViewListener.onOpened();
                }
            }
        });
    }

    /**
     * Has a side effect. When the stored version differs from VERSION, it writes VERSION and
     * returns true, so the next call returns false until VERSION changes again.
     */
    boolean isNewVersion(Context context) {
        String oldVersion = CommonWebViewDataManager.getVersion(context);
        boolean result = false;
        if (!oldVersion.equals(VERSION)) {
            CommonWebViewDataManager.setVersion(context, VERSION);
            result = true;
        }
        return result;
    }

    /**
     * Private, so instances come only from getInstance. The version is logged once, when the
     * holder class first creates the instance.
     */
    private CommonWebView() {
        android.util.Log.i(TAG, "[Plug-in Version] CommonWebView : " + VERSION);
    }

    public static CommonWebView getInstance() {
        return CommonWebViewHolder.instance;
    }

    /**
     * The holder class is loaded only on the first getInstance call. The JVM's class
     * initialization then creates exactly one instance, even if several threads call it at once.
     */
    private static class CommonWebViewHolder {
        static final CommonWebView instance = new CommonWebView();
    }

}
