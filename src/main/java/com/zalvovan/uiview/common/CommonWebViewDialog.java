/*
 * Shows one URL in a WebView inside a dialog and keeps the layout's bars and error view in step
 * with loading. onCreate() builds the WebView first, then has CommonWebViewLayout wire it into the
 * inflated layout, and only then loads the URL, because the client callbacks read layout. Links
 * with the commonwebview scheme never load; a reward link records its deep link and tells the
 * listener. The WebView is destroyed on dismiss.
 */
package com.zalvovan.uiview.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

/**
 * The dialog of the common web view: the nm_common_webview layout, wired by CommonWebViewLayout,
 * around a WebView that loads the URL. A page rewards the player by opening
 * commonwebview://reward?url=(the deep link to start for the reward).
 */
public class CommonWebViewDialog extends ZalvovanDialog {
    private static final String TAG = CommonWebViewDialog.class.getName();

    private static final String SCHEME = "commonwebview";
    private static final String REWARD_HOST = "reward";

    private final Activity activity;
    private final String url;
    private final CommonWebViewConfiguration configuration;
    /**
     * May be null; every call on it is guarded.
     */
    private final UIView.UIViewListener listener;

    private WebView webView;
    private CommonWebViewLayout layout;

    public CommonWebViewDialog(Activity activity, int theme, String url, CommonWebViewConfiguration configuration, UIView.UIViewListener listener) {
        super(activity, theme);
        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        this.listener = listener;
    }

    /** The URL the dialog was opened with. */
    public String getUrl() {
        return url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The WebView must exist before initViews(), which passes it to CommonWebViewLayout.
        webView = new WebView(activity);
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new CommonWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress goes to the bar whenever one exists, even when isUseProgressBar() is
                // off and the bar stays hidden.
                if (layout.getProgressBar() != null) {
                    layout.getProgressBar().setProgress(newProgress);
                }
            }
        });

        initViews();
        webView.loadUrl(url);
    }

    private void initViews() {
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_common_webview"));
        layout = new CommonWebViewLayout(activity, this, webView, null, configuration);
    }

    /** Rebuilds the layout around the same WebView. */
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        // A new content view and CommonWebViewLayout are built around the same WebView, and
        // loadUrl is not called again, so the page stays as it was.
        initViews();
    }

    /** The WebView goes with the closed dialog. */
    @Override
    public void dismiss() {
        super.dismiss();
        // Destroyed after super.dismiss(), so each showing needs a new dialog.
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and closes the dialog only when there is no earlier
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Keeps the progress bar, the controller buttons, the title and the error view in step with
     * page loads, and takes the reward link.
     */
    private class CommonWebViewClient extends WebViewClient {
        /**
         * Set by onReceivedError and cleared at each page start, so onPageFinished shows the error
         * view only for a failure in the current load.
         */
        private boolean isError = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Returning false lets the WebView load ordinary links itself; every commonwebview
            // link is consumed by returning true.
            if (!SCHEME.equals(uri.getScheme())) {
                return false;
            }
            if (REWARD_HOST.equals(uri.getHost())) {
                String deepLink = uri.getQueryParameter("url");
                CommonWebViewDeepLinkManager.setRewardedUri(deepLink == null ? null : Uri.parse(deepLink));
                if (listener != null) {
                    listener.onRewarded();
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            isError = false;
            if (configuration.isUseProgressBar() && layout.getProgressBar() != null) {
                layout.getProgressBar().setProgress(0);
                layout.getProgressBar().setVisibility(View.VISIBLE);
            }
            setLoading(view, true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.w(TAG, "onReceivedError : " + failingUrl);
            isError = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (layout.getProgressBar() != null) {
                layout.getProgressBar().setVisibility(View.GONE);
            }
            setLoading(view, false);
            if (layout.getTitleTextView() != null) {
                layout.getTitleTextView().setText(view.getTitle());
            }
            if (layout.getErrorView() != null) {
                // When an error view exists, it and the web frame swap, so one of them is visible
                // after each load.
                layout.getErrorView().setVisibility(isError ? View.VISIBLE : View.GONE);
                layout.getWebViewFrameLayout().setVisibility(isError ? View.GONE : View.VISIBLE);
            }
        }

        /** Stop shows while a page loads, refresh otherwise; back and forward follow history. */
        private void setLoading(WebView view, boolean loading) {
            // Without a controller bar, or with no stop button in the layout, no button is
            // touched, back and forward included.
            if (!configuration.isUseControllerBar() || layout.getStopButton() == null) {
                return;
            }
            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                layout.getStopButton().setVisibility(loading ? View.VISIBLE : View.GONE);
                layout.getRefreshButton().setVisibility(loading ? View.GONE : View.VISIBLE);
            }
            if (configuration.getControllerBarConfiguration().isUseBack()) {
                layout.getBackPressedButton().setEnabled(view.canGoBack());
            }
            if (configuration.getControllerBarConfiguration().isUseForward()) {
                layout.getForwardButton().setEnabled(view.canGoForward());
            }
        }
    }
}
