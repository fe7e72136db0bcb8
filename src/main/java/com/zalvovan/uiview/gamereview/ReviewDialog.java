/*
 * Shows a web page for a game review inside a dialog, with optional title bar, controller bar
 * (back, forward, refresh/stop, browser, share), progress bar, error view and coloured stroke, all
 * switched by a GameReviewViewConfiguration. onCreate builds one WebView and a full-screen holder,
 * then initViews inflates a layout and wires each part; onConfigurationChanged inflates again and
 * moves the same WebView and view state into the new layout, so the loaded page survives. A
 * WebViewClient drives the chrome on each load and watches for the result URL (which marks the
 * review as sent and closes the dialog) or a gamereview deep link. A WebChromeClient shows page
 * alerts and confirms as native dialogs and hosts full-screen custom views.
 */
package com.zalvovan.uiview.gamereview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

public class ReviewDialog extends ZalvovanDialog {

    private static final String TAG = ReviewDialog.class.getName();

    /**
     * Cleared by dismiss; the JavaScript dialog handlers check it before building an AlertDialog.
     */
    private Activity      activity;
    private String        url;
    /**
     * Any navigation whose URL contains this string counts as a submitted review.
     */
    private String        resultUrl;
    /**
     * System UI flags given by the caller, put back on the decor view when the immersive mode is
     * NONE.
     */
    private int           systemUiVisibility;
    /**
     * Set only in shouldOverrideUrlLoading when the result URL is reached, just before the dialog
     * dismisses itself.
     */
    private boolean       isSendReview = false;
    private WebView       webView;
    /**
     * Layout container that holds the WebView; it is hidden together with the WebView while the
     * error view shows.
     */
    private FrameLayout   webViewFame;
    /**
     * Black, full-size holder for a page's custom view; created once in createWebView and moved
     * into each newly inflated frame by initWebView.
     */
    private FrameLayout   fullScreenView;
    private Button        closeButton;
    private View          errorView;
    private ProgressBar   progressBar;
    private TextView      titleTextView;
    private TextView      notShowTodayTextView;
    private CheckBox      notShowTodayCheckBox;
    private RelativeLayout notShowToday;
    private LinearLayout  titlebarLayout;
    private Button        titleBarBackButton;
    private LinearLayout  controllerLayout;
    private ImageButton   backButton;
    private ImageButton   forwardButton;
    private ImageButton   refreshButton;
    private ImageButton   stopButton;
    private ImageButton   browserButton;
    private ImageButton   shareButton;

    /**
     * Kept as fields so onBackPressed can ask the chrome client to close a shown custom view.
     */
    GameReviewWebViewClient   gameReviewWebViewClient;
    GameReviewWebChromeClient gameReviewWebChromeClient;

    private GameReviewViewConfiguration configuration;

    /**
     * The result URL is derived once here by appending "/result", so a base ending in /review
     * gives a result URL ending in /review/result; nothing is loaded until onCreate.
     */
    public ReviewDialog(Activity activity, int theme, String url, GameReviewViewConfiguration configuration, int systemUiVisibility) {
        super(activity, theme);

        this.activity = activity;
        this.url      = url;
        this.resultUrl = url + "/result";
        this.configuration = configuration;
        this.systemUiVisibility = systemUiVisibility;
    }

    /**
     * Lets the owner learn after dismissal whether the page reached the result URL; stays false if
     * the user closed the dialog any other way.
     */
    public boolean getIsSendReview() {
        return isSendReview;
    }

    /**
     * Turns page JavaScript dialogs into native AlertDialogs and shows HTML custom views in
     * fullScreenView.
     */
    private class GameReviewWebChromeClient extends WebChromeClient {

        /**
         * Non-null customView means a custom view is currently attached to fullScreenView; the
         * callback is kept to tell the WebView when it is hidden.
         */
        private WebChromeClient.CustomViewCallback customViewCallback;
        private View                               customView;

        /**
         * Returning true tells the WebView the app handles the alert, so every path must confirm
         * or cancel the JsResult or the page's script stays blocked.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            Log.w(TAG, "onJsAlert : "+message);

            if (activity == null) {
                Log.w("webview", "this activity is null");
                // With no activity, or one that is finishing, no dialog can be shown, so the alert
                // is cancelled at once.
                result.cancel();
            } else if(activity.isFinishing()) {
                Log.w("webview", "this activity is closed");
                result.cancel();
            } else {
                // Not cancelable, so the OK button is the only way out and it always confirms the
                // result.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                }).setCancelable(false).create();

                dialog.show();
            }

            // True on every branch, including the cancel ones, so the WebView never falls back to
            // its own dialog.
            return true;
        }

        /**
         * Same rules as onJsAlert, with OK mapping to confirm (true in the page) and Cancel to
         * cancel (false).
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            Log.w(TAG, "onJsConfirm : "+message);

            if (activity == null) {
                Log.w("webview", "this activity is null");
                result.cancel();
            } else if(activity.isFinishing()) {
                Log.w("webview", "this activity is closed");
                result.cancel();
            } else {
                // Not cancelable, so the JsResult is always settled by one of the two buttons.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create();

                dialog.show();
            }

            return true;
        }

        /**
         * Progress is only pushed while the bar is visible; setProgressBar resets it to 0 at each
         * page start and hides it at each finish.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            if (progressBar != null) {

                if (progressBar.getVisibility() == View.VISIBLE) {

                    progressBar.setProgress(newProgress);
                }
            }
        }

        /**
         * Only one custom view is shown at a time: a second request while one is showing is
         * refused by reporting it hidden straight away.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            Log.d(TAG, "onShowCustomView");

            if (customView != null) {
                callback.onCustomViewHidden();

            } else {

                // The holder is made visible first, then the page's view is added and remembered
                // for onHideCustomView.
                fullScreenView.setVisibility(View.VISIBLE);
                fullScreenView.addView(view);
                customView       = view;
                customViewCallback = callback;
            }
        }

        /**
         * The requested orientation is ignored; the request is handled like the two-argument form.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {

            onShowCustomView(view, callback);
        }

        /**
         * Called by the WebView or by onBackPressed; does nothing if no custom view is showing, so
         * a repeated call is harmless.
         */
        @Override
        public void onHideCustomView() {

            Log.d(TAG, "onHideCustomView");

            if (customView != null) {

                fullScreenView.setVisibility(View.GONE);
                fullScreenView.removeView(customView);
                // Tells the WebView the custom view is gone so the page can leave its full-screen
                // state.
                customViewCallback.onCustomViewHidden();

                customView = null;
            }
        }
    }

    /**
     * Keeps the dialog chrome in step with page loads and intercepts result and deep-link URLs.
     */
    private class GameReviewWebViewClient extends WebViewClient {

        public static final String GAME_REVIEW_SCHEME = "gamereview";
        public static final String CLICK_HOST         = "click";
        public static final String DEEPLINK_PATH      = "/deeplink";

        /**
         * Set by onReceivedError and read in onPageFinished to choose between the page and the
         * error view; cleared at each new load or navigation.
         */
        private boolean isError = false;

        /**
         * Start of a load: clears the error flag, shows the progress bar from 0, updates
         * back/forward enablement and swaps refresh for stop.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            Log.v(TAG, "onPageStarted : " + url);

            isError = false;

            setProgressBar(View.VISIBLE);
            setBackForward(view);
            setStop();

            super.onPageStarted(view, url, favicon);
        }

        /**
         * Returns true (the WebView does not load the URL) for an empty URL, the result URL and
         * any URL starting with the gamereview scheme; other URLs go to the default handling,
         * which returns false and so loads them in this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Defaults to true so the empty, result and gamereview branches all block the load
            // without setting it again.
            boolean result = true;

            Log.v(TAG, "shouldOverrideUrlLoading : " + url);

            isError = false;

            if (TextUtils.isEmpty(url)) {

                Log.e(TAG, "url is null");

            } else if (url.contains(resultUrl)) {

                // Recorded before dismiss so the flag is already set when the owner reacts to the
                // dismissal.
                isSendReview = true;

                dismiss();

            } else if (url.startsWith(GAME_REVIEW_SCHEME)) {

                // Any URL starting with the scheme text is swallowed, but only host click with
                // path /deeplink and a non-empty url query parameter starts a deep link; the rest
                // are dropped silently or with a log.
                Uri uri = Uri.parse(url);

                if (CLICK_HOST.equals(uri.getHost()) && DEEPLINK_PATH.equals(uri.getPath())) {

                    String deepLinkUrl = uri.getQueryParameter("url");

                    if (!TextUtils.isEmpty(deepLinkUrl)) {

                        Uri deepLinkUri = Uri.parse(deepLinkUrl);

                        GameReviewDeepLinkManager.startDeepLink(deepLinkUri);

                    } else {

                        Log.e(TAG, "click event: deeplink url is null");
                    }
                }

            } else {

                // Normal pages are left to the base class, whose result decides whether the
                // WebView loads them itself.
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }

        /**
         * End of a load: title, progress, error view, navigation buttons and the refresh button
         * are all refreshed from the finished page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            Log.v(TAG, "onPageFinished : " + url);

            setTitle(view);
            setProgressBar(View.GONE);
            // Must run after onReceivedError for the same load has set isError, otherwise a failed
            // page would show instead of the error view.
            setErrorView(view);
            setBackForward(view);
            setRefresh();

            super.onPageFinished(view, url);
        }

        /**
         * Only records the failure; the view swap waits for onPageFinished.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            Log.w(TAG, "onReceivedError : " + failingUrl);

            isError = true;

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Does nothing when the configuration turns the bar off, so a disabled bar stays hidden
         * through every load.
         */
        private void setProgressBar(int visibility) {

            if (configuration.isUseProgressBar() && progressBar != null) {

                progressBar.setProgress(0);
                progressBar.setVisibility(visibility);
            }
        }

        /**
         * Enablement follows the WebView history only for buttons the configuration uses; unused
         * buttons keep the state initController gave them.
         */
        private void setBackForward(WebView webView) {

            if (configuration.isUseControllerBar() && controllerLayout != null) {

                if (configuration.getControllerBarConfiguration().isUseBack() && backButton != null) {

                    if (webView.canGoBack()) backButton.setEnabled(true);
                    else                     backButton.setEnabled(false);
                }

                if (configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null) {

                    if (webView.canGoForward()) forwardButton.setEnabled(true);
                    else                        forwardButton.setEnabled(false);
                }
            }
        }

        /**
         * Refresh and stop share one slot: after a load finishes refresh shows, during a load stop
         * shows (see setStop).
         */
        private void setRefresh() {

            if (configuration.isUseControllerBar() && controllerLayout != null) {

                if (configuration.getControllerBarConfiguration().isUseRefresh() && refreshButton != null && stopButton != null) {

                    refreshButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                }
            }
        }

        private void setStop() {

            if (configuration.isUseControllerBar() && controllerLayout != null) {

                if (configuration.getControllerBarConfiguration().isUseRefresh() && refreshButton != null && stopButton != null) {

                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Needs the WebView, error view, title text and frame all present; if any is missing it
         * only logs and leaves visibility unchanged.
         */
        private void setErrorView(WebView webView) {

            if (webView == null) {

                Log.w(TAG, "webView is null");

            } else if (errorView == null) {

                Log.w(TAG, "errorView is null");

            } else if (titleTextView == null) {

                Log.w(TAG, "titleTextView is null");

            } else if (webViewFame == null) {

                Log.w(TAG, "webViewFame is null");

            } else {
                // On error the page, its frame and the title are hidden and the tappable error
                // view is shown; on success the reverse.
                if (isError) {
                    webViewFame.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    titleTextView.setVisibility(View.GONE);
                } else {
                    webViewFame.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    titleTextView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Logs and changes nothing if the WebView or any title bar view is missing.
         */
        private void setTitle(WebView webView) {

            if (webView == null) {

                Log.w(TAG, "webView is null");

            } else if (titlebarLayout == null) {

                Log.w(TAG, "titlebarLayout is null");

            } else if (titleTextView == null) {

                Log.w(TAG, "titleTextView is null");

            } else if (titleBarBackButton == null) {

                Log.w(TAG, "titleBarBackButton is null");

            } else {

                // With the title bar on it always shows, and its back button shows only when there
                // is history to go back to.
                if (configuration.isUseTitleBar() == true) {

                    titlebarLayout.setVisibility(View.VISIBLE);
                    titleTextView.setVisibility(View.VISIBLE);

                    if (webView.canGoBack()) titleBarBackButton.setVisibility(View.VISIBLE);
                    else                     titleBarBackButton.setVisibility(View.GONE);

                } else {

                    // With the title bar off, a detail title bar appears only after leaving the
                    // first page (canGoBack) and only if detail mode is on; otherwise the whole
                    // bar is hidden.
                    if (webView.canGoBack() && configuration.isUseDetailTitleBar() == true) {

                        titlebarLayout.setVisibility(View.VISIBLE);
                        titleBarBackButton.setVisibility(View.VISIBLE);
                        titleTextView.setVisibility(View.VISIBLE);

                    } else {

                        titlebarLayout.setVisibility(View.GONE);
                        titleBarBackButton.setVisibility(View.GONE);
                        titleTextView.setVisibility(View.GONE);
                    }
                }

                // The title text is set on every path, even when the bar is hidden, so it is ready
                // if the bar shows later.
                String titleText = getWebViewTitle(webView);

                titleTextView.setText(titleText);
            }
        }

        /**
         * Returns "" for an empty title, for any title containing "://" (such as a bare URL shown
         * as the title) or one longer than 50 characters; a 51-character title therefore shows
         * nothing, a 50-character one shows in full.
         */
        private String getWebViewTitle(final WebView webView) {

            String result = "";

            String title = webView.getTitle();

            if (TextUtils.isEmpty(title)) {

            } else if (title.contains("://") || title.length() > 50) {

            } else {

                result = title;
            }

            return result;
        }
    }

    /**
     * Builds the WebView and full-screen holder once per dialog; neither is attached to a layout
     * here, that happens in initWebView.
     */
    private void createWebView() {

        webView = new WebView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        // Pages need JavaScript; the onCreate annotation silences the lint warning for this call.
        webView.getSettings().setJavaScriptEnabled(true);

        // On SDK levels above 14 the text zoom is pinned at 100 percent so page text ignores the
        // system font scale.
        if (Build.VERSION.SDK_INT > 14) {
            webView.getSettings().setTextZoom(100);
        }

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Both clients are created and attached here, before any URL is loaded in onCreate.
        gameReviewWebViewClient   = new GameReviewWebViewClient();
        gameReviewWebChromeClient = new GameReviewWebChromeClient();
        webView.setWebViewClient(gameReviewWebViewClient);
        webView.setWebChromeClient(gameReviewWebChromeClient);
        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(frameParam);
        fullScreenView.setBackgroundColor(Color.BLACK);
        // Starts hidden; onShowCustomView makes it visible when the page asks for a custom view.
        fullScreenView.setVisibility(View.GONE);
    }

    /**
     * Safe to call more than once: each call inflates a fresh layout and each init step copies
     * state from the views held in the fields before replacing them.
     */
    private void initViews() {

        // The dimmed variant is a separate layout; the dim flag also changes title bar and stroke
        // colours below.
        if (configuration.isUseDim()) {

            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_opinion_dimmed_view"));

        } else {

            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_opinion_view"));
        }

        // Order matters only for initWebView, which must run after setContentView to find its
        // frames; the other steps each look up their own views.
        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initController();
        initProgressBar();
    }

    /**
     * The close button dismisses without reaching the result URL, so isSendReview stays false.
     */
    private void initCloseButton() {

        closeButton = (Button)findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_gamereview_opinion_close"));

        if (closeButton == null) {

            Log.w(TAG, "nm_gamereview_opinion_close is not found. nm_gamereview_opinion_view.xml is modified?");

        } else {

            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.d(TAG, "User Click : closeButton");

                    dismiss();
                }
            });
        }
    }

    /**
     * Only when the bar, its title and the chosen back button are all found are the fields
     * replaced; if any lookup fails the old references are kept.
     */
    private void initTitleBar() {

        LinearLayout newTitlebarLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_titlebar"));

        if (newTitlebarLayout == null) {

            Log.w(TAG, "nm_gamereview_opinion_titlebar is not found. nm_gamereview_opinion_view.xml is modified?");

        } else {

            // title
            TextView newTitleTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_title"));

            if (newTitleTextView == null) {

                Log.w(TAG, "nm_gamereview_opinion_title is not found. nm_gamereview_opinion_view.xml is modified?");

            } else {

                // back
                String idName = "nm_gamereview_opinion_titlebar_back";

                // A dimmed dialog without a title bar uses a light grey bar with black text and
                // the black back-button variant, which is looked up by a different id.
                if (configuration.isUseDim() && configuration.isUseTitleBar() == false) {

                    int colorWhite = Color.parseColor("#e5e5e5");
                    newTitlebarLayout.setBackgroundColor(colorWhite);
                    newTitleTextView.setTextColor(Color.BLACK);

                    idName = "nm_gamereview_opinion_titlebar_back_black";
                }

                Button newTitleBarBackButton = (Button)findViewById(Utils.getViewId(activity.getApplicationContext(), idName));

                if (newTitleBarBackButton == null) {

                    Log.w(TAG, "nm_gamereview_opinion_titlebar_back is not found. nm_gamereview_opinion_view.xml is modified?");

                } else {

                    // The back button steps back in page history and does nothing when there is
                    // none.
                    newTitleBarBackButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (webView != null) {

                                if (webView.canGoBack()) webView.goBack();
                            }
                        }
                    });

                    // Visibility from the configuration is only the first-time value; the block
                    // below overrides it with the previous bar's visibility on re-inflation.
                    if (configuration.isUseTitleBar()) {

                        newTitlebarLayout.setVisibility(View.VISIBLE);

                    } else {

                        newTitlebarLayout.setVisibility(View.GONE);
                    }

                    //next time
                    if (titlebarLayout != null) {

                        // Carries over what setTitle decided for the old layout, so the bar does
                        // not flash back to its configured default after a configuration change.
                        newTitlebarLayout.setVisibility(titlebarLayout.getVisibility());
                    }

                    // From here the fields point at the new views; the old ones are dropped along
                    // with the old layout.
                    titlebarLayout = newTitlebarLayout;

                    //title
                    if (titleTextView != null) {

                        // Keeps the current page title, since no page load happens on re-inflation
                        // to set it again.
                        newTitleTextView.setText(titleTextView.getText());
                    }

                    titleTextView = newTitleTextView;

                    //back
                    if (titleBarBackButton != null) {

                        newTitleBarBackButton.setVisibility(titleBarBackButton.getVisibility());
                    }

                    titleBarBackButton = newTitleBarBackButton;
                }
            }
        }
    }

    /**
     * The stroke colour defaults to #FFCC00 when the configuration gives none; an unparsable
     * colour string is caught and leaves the view's existing colour.
     */
    private void initStroke() {

        String strokeColor = configuration.getStrokeColor();

        if (TextUtils.isEmpty(strokeColor)) {

            strokeColor = "#FFCC00";
        }

        View titleStroke = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_title_stroke_view"));

        if (titleStroke == null) {

            Log.w(TAG, "nm_gamereview_opinion_stroke_view is not found. nm_gamereview_opinion_view.xml is modified?");

        } else {

            // Dim without a title bar uses the same light grey as the title bar, so the configured
            // stroke colour is not used for the title stroke in that case.
            if (configuration.isUseDim() && configuration.isUseTitleBar() == false) {

                try {

                    int colorWhite = Color.parseColor("#e5e5e5");
                    titleStroke.setBackgroundColor(colorWhite);

                } catch (NumberFormatException e) {

                    e.printStackTrace();

                } catch (IllegalArgumentException e) {

                    e.printStackTrace();
                }

            } else {

                try {

                    int color = Color.parseColor(strokeColor);

                    titleStroke.setBackgroundColor(color);

                } catch (NumberFormatException e) {

                    e.printStackTrace();

                } catch (IllegalArgumentException e) {

                    e.printStackTrace();
                }
            }

            // The dimmed layout also has an outer stroke, drawn by changing the stroke of its
            // GradientDrawable background.
            if (configuration.isUseDim()) {

                View dimmedStroke = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_dimmed_stroke_view"));

                if (dimmedStroke == null) {

                    Log.w(TAG, "nm_gamereview_opinion_dimmed_stroke_view is not found. nm_gamereview_opinion_view.xml is modified?");

                } else {

                    // The 6 dp width is converted to pixels for the current screen density before
                    // use.
                    int strokeWidth = Utils.dpToPixel(6.0F, getContext());

                    try {

                        int color = Color.parseColor(strokeColor);

                        // The background of this view is expected to be a GradientDrawable; only
                        // the colour parse failures are caught.
                        GradientDrawable drawable = (GradientDrawable) dimmedStroke.getBackground();

                        drawable.setStroke(strokeWidth, color);

                    } catch (NumberFormatException e) {

                        e.printStackTrace();

                    } catch (IllegalArgumentException e) {

                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The error view doubles as a retry button: tapping it reloads the current page, and the next
     * onPageFinished decides whether it stays visible.
     */
    private void initErrorView() {

        View newErrorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_error_layout"));

        if (newErrorView == null) {

            Log.w(TAG, "nm_gamereview_opinion_error_layout is not found. nm_gamereview_opinion_view.xml is modified?");

        } else {

            newErrorView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.v(TAG, "errorView click");

                    if (webView != null) {

                        webView.reload();
                    }
                }
            });

            //next time
            if (errorView != null) {

                // Keeps the error view shown after re-inflation if the last load failed.
                newErrorView.setVisibility(errorView.getVisibility());
                newErrorView.setEnabled(errorView.isEnabled());
            }

            errorView = newErrorView;
        }
    }

    /**
     * Missing frames here throw an Error instead of logging, since the dialog cannot show the page
     * without them.
     */
    private void initWebView() {

        FrameLayout newWebViewFame = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_webview"));

        if (newWebViewFame == null) {

            throw new Error("nm_gamereview_opinion_webview is not found. nm_gamereview_opinion_view.xml is modified?");
        }

        // webView
        if (webView != null) {

            // A View can have only one parent, so the WebView is removed from the old layout's
            // frame before it is added to the new one.
            if (webView.getParent() != null) {

                FrameLayout old = (FrameLayout)webView.getParent();
                old.removeView(webView);
            }

            // Index 0 puts the WebView under any other children of the frame, such as overlays
            // from the layout.
            newWebViewFame.addView(webView, 0);
        }

        // fullScreenView
        FrameLayout frame = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_frame"));

        if (frame == null) {

            throw new Error("nm_gamereview_opinion_frame is not found. nm_gamereview_opinion_view.xml is modified?");
        }

        if (fullScreenView != null) {

            if (fullScreenView.getParent() != null) {

                FrameLayout old = (FrameLayout)fullScreenView.getParent();
                old.removeView(fullScreenView);
            }

            // Added last so the full-screen holder lies above the frame's other children when it
            // is shown.
            frame.addView(fullScreenView);
        }

        //next time
        if (webViewFame != null) {

            // Keeps the page frame hidden after re-inflation if the error view was showing.
            newWebViewFame.setVisibility(webViewFame.getVisibility());
            newWebViewFame.setEnabled(webViewFame.isEnabled());
        }

        webViewFame = newWebViewFame;
    }

    /**
     * Each button is looked up only if the one before it was found; if any is missing the rest are
     * skipped and all controller fields keep their old views.
     */
    private void initController() {

        LinearLayout newControllerLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_controller"));

        if (newControllerLayout == null) {

            Log.w(TAG, "nm_gamereview_opinion_controller is not found. nm_gamereview_opinion_view.xml is modified?");

        } else {

            // backPressed
            ImageButton newBackPressedButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_backpressed"));

            if (newBackPressedButton == null) {

                Log.w(TAG, "nm_gamereview_opinion_backpressed is not found. nm_gamereview_opinion_view.xml is modified?");

            } else {

                newBackPressedButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.d(TAG, "User Click : backPressedButton");

                        if (webView != null) {

                            if (webView.canGoBack()) webView.goBack();
                        }
                    }
                });

                // forward
                ImageButton newForwardButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_forward"));

                if (newForwardButton == null) {

                    Log.w(TAG, "nm_gamereview_opinion_forward is not found. nm_gamereview_opinion_view.xml is modified?");

                } else {

                    newForwardButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Log.d(TAG, "User Click : forwardButton");

                            if (webView != null) {

                                if (webView.canGoForward()) webView.goForward();
                            }
                        }
                    });

                    // refresh
                    ImageButton newRefreshButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_refresh"));

                    if (newRefreshButton == null) {

                        Log.w(TAG, "nm_gamereview_opinion_refresh is not found. nm_gamereview_opinion_view.xml is modified?");

                    } else {

                        // Starts a reload and swaps to the stop button; the swap uses the fields,
                        // which by click time point at the current layout's buttons.
                        newRefreshButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Log.d(TAG, "User Click : refreshButton");

                                if (webView != null) {

                                    webView.reload();

                                    refreshButton.setVisibility(View.GONE);
                                    stopButton.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        // stop
                        ImageButton newStopButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_stop"));

                        if (newStopButton == null) {

                            Log.w(TAG, "nm_gamereview_opinion_stop is not found. nm_gamereview_opinion_view.xml is modified?");

                        } else {

                            // Stops the load and swaps back to refresh; onPageFinished may also
                            // run setRefresh for the stopped load.
                            newStopButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    Log.d(TAG, "User Click : stopButton");

                                    if (webView != null) {

                                        webView.stopLoading();

                                        stopButton.setVisibility(View.GONE);
                                        refreshButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                            // browser
                            ImageButton newBrowserButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_browser"));

                            if (newBrowserButton == null) {

                                Log.w(TAG, "nm_gamereview_opinion_browser is not found. nm_gamereview_opinion_view.xml is modified?");

                            } else {

                                // Opens the current URL in another app through ACTION_VIEW;
                                // nothing happens when the WebView has no URL yet.
                                newBrowserButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        Log.d(TAG, "User Click : browserButton");

                                        if (webView != null) {

                                            String currentUrl = webView.getUrl();

                                            if (TextUtils.isEmpty(currentUrl) == false) {

                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                                                activity.startActivity(intent);
                                            }
                                        }
                                    }
                                });

                                // share
                                ImageButton newShareButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_share"));

                                if (newShareButton == null) {

                                    Log.w(TAG, "nm_gamereview_opinion_share is not found. nm_gamereview_opinion_view.xml is modified?");

                                } else {

                                    // Sends the current URL as plain text through the system share
                                    // chooser flow started by ACTION_SEND.
                                    newShareButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            Log.d(TAG, "User Click : shareButton");

                                            if (webView != null) {

                                                String currentUrl = webView.getUrl();

                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                intent.putExtra(Intent.EXTRA_TEXT, currentUrl);
                                                intent.setType("text/plain");

                                                activity.startActivity(intent);
                                            }
                                        }
                                    });

                                    // Enablement here is from the configuration; after each load
                                    // setBackForward narrows back and forward to what the history
                                    // allows.
                                    if (configuration.isUseControllerBar()) {

                                        newControllerLayout.setVisibility(View.VISIBLE);

                                        // back
                                        if (configuration.getControllerBarConfiguration().isUseBack()) {

                                            newBackPressedButton.setEnabled(true);

                                        } else {

                                            newBackPressedButton.setEnabled(false);
                                        }

                                        // forward
                                        if (configuration.getControllerBarConfiguration().isUseForward()) {

                                            newForwardButton.setEnabled(true);

                                        } else {

                                            newForwardButton.setEnabled(false);
                                        }

                                        // refresh / stop
                                        if (configuration.getControllerBarConfiguration().isUseRefresh()) {

                                            // Both refresh branches start with stop showing,
                                            // matching a page that is still loading; the flag only
                                            // decides whether either button is enabled.
                                            newStopButton.setVisibility(View.VISIBLE);
                                            newRefreshButton.setVisibility(View.GONE);

                                            newStopButton.setEnabled(true);
                                            newRefreshButton.setEnabled(true);

                                        } else {

                                            newStopButton.setVisibility(View.VISIBLE);
                                            newRefreshButton.setVisibility(View.GONE);

                                            newStopButton.setEnabled(false);
                                            newRefreshButton.setEnabled(false);
                                        }

                                        // browser
                                        if (configuration.getControllerBarConfiguration().isUseBrowser()) {

                                            newBrowserButton.setEnabled(true);

                                        } else {

                                            newBrowserButton.setEnabled(false);
                                        }

                                        // share
                                        if (configuration.getControllerBarConfiguration().isUseShare()) {

                                            newShareButton.setEnabled(true);

                                        } else {

                                            newShareButton.setEnabled(false);
                                        }

                                    } else {

                                        newControllerLayout.setVisibility(View.GONE);
                                    }

                                    // next time
                                    if (controllerLayout != null) {

                                        // On re-inflation every controller view takes the previous
                                        // view's visibility and enablement, overriding the
                                        // configured values just set.
                                        newControllerLayout.setVisibility(controllerLayout.getVisibility());
                                        newControllerLayout.setEnabled(controllerLayout.isEnabled());
                                    }

                                    // Fields are replaced only at this point, after all seven
                                    // controller views were found.
                                    controllerLayout = newControllerLayout;

                                    // back
                                    if (backButton != null) {

                                        newBackPressedButton.setVisibility(backButton.getVisibility());
                                        newBackPressedButton.setEnabled(backButton.isEnabled());
                                    }

                                    backButton = newBackPressedButton;

                                    // forward
                                    if (forwardButton != null) {

                                        newForwardButton.setVisibility(forwardButton.getVisibility());
                                        newForwardButton.setEnabled(forwardButton.isEnabled());
                                    }

                                    forwardButton = newForwardButton;

                                    // refresh
                                    if (refreshButton != null) {

                                        newRefreshButton.setVisibility(refreshButton.getVisibility());
                                        newRefreshButton.setEnabled(refreshButton.isEnabled());
                                    }

                                    refreshButton = newRefreshButton;

                                    // stop
                                    if (stopButton != null) {

                                        newStopButton.setVisibility(stopButton.getVisibility());
                                        newStopButton.setEnabled(stopButton.isEnabled());
                                    }

                                    stopButton = newStopButton;

                                    // browser
                                    if (browserButton != null) {

                                        newBrowserButton.setVisibility(browserButton.getVisibility());
                                        newBrowserButton.setEnabled(browserButton.isEnabled());
                                    }

                                    browserButton = newBrowserButton;

                                    // share
                                    if (shareButton != null) {

                                        newShareButton.setVisibility(shareButton.getVisibility());
                                        newShareButton.setEnabled(shareButton.isEnabled());
                                    }

                                    shareButton = newShareButton;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Configured visibility is the first-time value; on re-inflation the previous bar's visibility
     * and enablement win, so a load in progress keeps its bar.
     */
    private void initProgressBar() {

        ProgressBar newProgressBar = (ProgressBar)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_progressbar"));

        if (newProgressBar == null) {

            Log.w(TAG, "nm_gamereview_opinion_progressbar is not found. nm_gamereview_opinion_view.xml is modified?");

        } else {

            if (configuration.isUseProgressBar()) {

                newProgressBar.setVisibility(View.VISIBLE);

            } else {

                newProgressBar.setVisibility(View.GONE);
            }

            // next time
            if (progressBar != null) {

                newProgressBar.setVisibility(progressBar.getVisibility());
                newProgressBar.setEnabled(progressBar.isEnabled());
            }

            progressBar = newProgressBar;
        }
    }

    private void initNotShowToday() {

        notShowToday = (RelativeLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_not_show_today"));

        if (notShowToday == null) {

            Log.w(TAG, "nm_gamereview_opinion_not_show_today is not found. nm_gamereview_opinion_view.xml is modified?");

        } else {

            if (configuration.isUseNotShowToday()) {

                notShowToday.setVisibility(View.VISIBLE);

            } else {

                notShowToday.setVisibility(View.GONE);
            }

            // checkbox
            notShowTodayCheckBox = (CheckBox)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_checkbox"));

            if (notShowTodayCheckBox == null) {

                Log.w(TAG, "nm_gamereview_opinion_checkbox is not found. nm_gamereview_opinion_view.xml is modified?");

            } else {

                // textview
                notShowTodayTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_opinion_textview"));

                if (notShowTodayTextView == null) {

                    Log.w(TAG, "nm_gamereview_opinion_textview is not found. nm_gamereview_opinion_view.xml is modified?");
                }
            }
        }
    }

    /**
     * The window is hardware accelerated before the views are built; the WebView is created before
     * initViews so initWebView has it to attach.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        createWebView();
        initViews();

        // With local data the dialog loads nothing itself; any content must be put into the
        // WebView some other way.
        if (webView != null && configuration.isUseLocalData() == false) {

            webView.loadUrl(url);
        }
    }

    /**
     * Reapplied on each focus gain, since system UI flags can be lost while the dialog is in the
     * background.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        if (Build.VERSION.SDK_INT >= 11) {

            if (hasFocus) {

                GameReviewViewConfiguration.ImmersiveMode useImmersiveSticky = configuration.getUseImmersiveSticky();

                // NONE restores the flags the caller passed in; USE hides status and navigation
                // bars in sticky immersive mode; any other mode leaves the flags as they are.
                if(useImmersiveSticky == GameReviewViewConfiguration.ImmersiveMode.NONE) {

                    getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);

                } else if(useImmersiveSticky == GameReviewViewConfiguration.ImmersiveMode.USE) {

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            }
        }
    }

    /**
     * Clearing activity makes later JavaScript alerts and confirms cancel instead of showing
     * dialogs on a closed screen. The WebView goes with the closed dialog.
     */
    @Override
    public void dismiss() {

        activity = null;
        url      = null;

        // After super.dismiss the WebView is destroyed and the field cleared, so later clicks and
        // onBackPressed find null and do nothing with it.
        super.dismiss();

        if (webView != null) {

            webView.destroy();
            webView = null;
        }
    }

    /**
     * Back closes a full-screen custom view first, then steps back in page history, and only on
     * the first page falls back to the dialog's default back handling.
     */
    @Override
    public void onBackPressed() {

        if (fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {

            gameReviewWebChromeClient.onHideCustomView();

        } else if (webView != null && webView.canGoBack()) {

            webView.goBack();

        } else {

            super.onBackPressed();
        }
    }

    /**
     * Rebuilds the layout without recreating the WebView, so the current page and its history are
     * kept.
     */
    @Override
    public void onConfigurationChanged() {

        super.onConfigurationChanged();
        initViews();
    }
}
