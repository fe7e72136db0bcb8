/*
 * Finds the views of an already inflated web-view dialog, wires their click handlers, and applies
 * a CommonWebViewConfiguration to their visibility, enabled state and stroke colors. The
 * constructor stores the activity, dialog, child WebView, full-screen view and configuration, then
 * runs initLayout. Each step of initLayout looks up views through dialog.findViewById and keeps
 * them in fields. A missing close button or web view frame throws an Error; any other missing view
 * is only logged and leaves its field null. Listeners navigate the shared WebView, open or share
 * its current URL, or pass a date-and-URL record to CommonWebViewDataManager before dismissing the
 * dialog.
 */
package com.zalvovan.uiview.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CommonWebView layout data 관리 클래스
 */
public class CommonWebViewLayout {
    private static final String TAG = CommonWebViewLayout.class.getName();

    /**
     * All view fields start null and stay null when their lookup fails or is skipped, so callers
     * of the getters must be ready for null.
     */
    private Activity activity = null;
    private CommonWebViewDialog dialog = null;
    private ImageButton backPressedButton = null;
    private ImageButton forwardButton = null;
    private ImageButton refreshButton = null;
    private ImageButton stopButton = null;
    private ImageButton browserButton = null;
    private ImageButton shareButton = null;
    private Button closeButton = null;
    private Button floatingBackButton = null;
    private LinearLayout controllerLayout = null;
    private LinearLayout titlebarLayout = null;
    private TextView titleTextView = null;
    private WebView webView = null;
    private FrameLayout webViewView = null;
    private FrameLayout fullScreenView = null;
    private RelativeLayout notShowToday = null;
    private CheckBox notShowTodayCheckBox = null;
    private TextView notShowTodayTextView = null;
    private ProgressBar progressBar = null;
    private View errorView = null;

    /**
     * Read only while the init steps run; the listeners never consult it, so changes to the
     * configuration after construction do not reach views already set up here.
     */
    private CommonWebViewConfiguration configuration = null;

    /**
     * CommonWebViewLayout 생성자,
     * layout resource 는 xml 파일 명으로 선언
     * @param activity activity
     * @param dialog 다이얼로그
     * @param webView webView(자식 웹뷰)
     * @param fullScreenView 전체 화면 뷰
     * @param configuration CommonWebView configuration 설정 정보
     */
    public CommonWebViewLayout(Activity activity, CommonWebViewDialog dialog, WebView webView, FrameLayout fullScreenView, CommonWebViewConfiguration configuration) {
        // The fields are assigned before initLayout because every init step reads the dialog,
        // activity, webView, configuration or fullScreenView. The dialog must already hold the
        // inflated layout, or every lookup returns null and the first required view throws.
        this.activity = activity;
        this.dialog = dialog;
        this.webView = webView;
        this.configuration = configuration;
        this.fullScreenView = fullScreenView;

        initLayout();
    }

    /**
     * XML을 읽어서 layout 초기화
     */
    public void initLayout() {
        // initCloseButton and initWebView throw an Error when their views are missing, so
        // construction fails there; the other steps tolerate missing views. initWebView attaches
        // the WebView before initFloatingBack reads webView.canGoBack to decide whether to show
        // the floating back button.
        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initFloatingBack();
        initController();
        initProgressBar();
        initNotShowToday();
    }

    /*
     * Title Bar Close 버튼
     */
    private void initCloseButton() {
        // Unlike most lookups, a missing close button throws Error instead of logging. Error is
        // not an Exception, so a catch of Exception around the constructor does not stop it.
        closeButton = (Button) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_close"));
        if (closeButton == null) {
            throw new Error("nm_common_webview_close is not found. nm_common_webview.xml is modified?");
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : closeButton");
                // 모달 종료
                dialog.dismiss();
            }
        });
    }

    /*
     * Title Bar
     */
    private void initTitleBar() {
        titlebarLayout = (LinearLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_titlebar"));
        if (titlebarLayout == null) {
            Log.w(TAG, "nm_common_webview_titlebar is not found. nm_common_webview.xml is modified?");
        } else {
            // The title text view is looked up only when the bar exists. The bar's visibility is
            // set only when both are found; otherwise the bar keeps the visibility from the layout
            // XML, and titleTextView is kept just for getTitleTextView.
            titleTextView = (TextView) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_title"));
            if (titleTextView == null) {
                Log.w(TAG, "nm_common_webview_title is not found. nm_common_webview.xml is modified?");
            } else {
                /*
                 * Title Bar 설정
                 */
                if (configuration.isUseTitleBar()) {
                    titlebarLayout.setVisibility(View.VISIBLE);
                } else {
                    titlebarLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /*
     * 테두리 선 쓰기 설정
     */
    private void initStroke() {
        // An empty or null configured color falls back to the default. A non-empty but unparsable
        // value such as "#12" reaches Color.parseColor, which throws IllegalArgumentException, and
        // the catch blocks apply the same default. NumberFormatException is a subclass of
        // IllegalArgumentException, so both catches end alike.
        String strokeColor = configuration.getStrokeColor();
        if (TextUtils.isEmpty(strokeColor)) {
            strokeColor = "#FFCC00";
        }

        /*
         * 모달 내부 테두리 선 쓰기 설정
         */
        if (configuration.isUseTitleBar()) {
            View titleStrokeView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_title_stroke_view"));
            if (titleStrokeView == null) {
                Log.w(TAG, "nm_common_webview_stroke_view is not found. nm_common_webview.xml is modified?");
                // Returning here also skips the dimmed stroke below, so with the title bar on and
                // this view missing, the dimmed border keeps the color from its XML background.
                return;
            }
            try {
                int color = Color.parseColor(strokeColor);
                titleStrokeView.setBackgroundColor(color);
            } catch (NumberFormatException e) {
                int color = Color.parseColor("#FFCC00");
                titleStrokeView.setBackgroundColor(color);
            } catch (IllegalArgumentException e) {
                int color = Color.parseColor("#FFCC00");
                titleStrokeView.setBackgroundColor(color);
            }
        }

        /*
         * 테두리 선 쓰기 설정
         */
        if (configuration.isUseDim()) {
            View dimmedStrokeView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_dimmed_stroke_view"));
            if (dimmedStrokeView == null) {
                Log.w(TAG, "nm_common_webview_dimmed_stroke_view is not found. nm_common_webview.xml is modified?");
            } else {
                // The stroke width is 6 dp, converted to pixels through Utils.dpToPixel. The
                // view's background must be a GradientDrawable, such as a shape drawable, or the
                // cast throws ClassCastException.
                int px = Utils.dpToPixel(6.0f, dialog.getContext());
                GradientDrawable drawable = (GradientDrawable)dimmedStrokeView.getBackground();
                try {
                    int color = Color.parseColor(strokeColor);
                    drawable.setStroke(px, color);
                } catch (NumberFormatException e) {
                    int color = Color.parseColor("#FFCC00");
                    drawable.setStroke(px, color);
                } catch (IllegalArgumentException e) {
                    int color = Color.parseColor("#FFCC00");
                    drawable.setStroke(px, color);
                }
            }
        }
    }

    /*
     * Floating Back
     */
    private void initFloatingBack() {
        // Going back is guarded by canGoBack, so a click with no history does nothing.
        floatingBackButton = (Button) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_floating_back"));
        if (floatingBackButton == null) {
            Log.w(TAG, "floatingBackButton is not found. nm_common_webview.xml is modified?");
        } else {
            floatingBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "User Click : floatingBackButton");
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });

            /*
             * 오늘은 그만 보기 사용 시 Floating Back 버튼 여백 설정
             */
            if (!configuration.isUseDim() && configuration.isUseNotShowToday()) {
                // The cast requires the button's parent to be a LinearLayout. LayoutParams margins
                // are in pixels, so this adds 16 pixels at any screen density, and only when
                // dimming is off and the not-show-today row is on.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)floatingBackButton.getLayoutParams();
                params.bottomMargin = 16;
                floatingBackButton.setLayoutParams(params);
            }

            // The button is made visible only when it is configured and the WebView already has
            // back history at construction; otherwise it keeps its XML visibility, and nothing in
            // this class changes it later.
            if (configuration.isUseFloatingBackButton() && webView != null && webView.canGoBack()) {
                floatingBackButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * 컨트롤러 영역( Back, Forward, Refresh, Stop, Browser, Share )
     */
    private void initController() {
        // Each controller button is looked up only after the previous one is found. One missing
        // button therefore leaves it and every later button null, and the bar's visibility and
        // enabled states are then never applied.
        controllerLayout = (LinearLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_controller"));
        if (controllerLayout == null) {
            Log.w(TAG, "nm_common_webview_controller is not found. nm_common_webview.xml is modified?");
        } else {
            backPressedButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_backpressed"));
            if (backPressedButton == null) {
                Log.w(TAG, "nm_common_webview_backpressed is not found. nm_common_webview.xml is modified?");
            } else {
                backPressedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "User Click : backPressedButton");
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                });

                forwardButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_forward"));
                if (forwardButton == null) {
                    Log.w(TAG, "nm_common_webview_forward is not found. nm_common_webview.xml is modified?");
                }
                else {
                    forwardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "User Click : forwardButton");
                            if (webView != null && webView.canGoForward()) {
                                webView.goForward();
                            }
                        }
                    });

                    refreshButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_refresh"));
                    if (refreshButton == null) {
                        Log.w(TAG, "nm_common_webview_refresh is not found. nm_common_webview.xml is modified?");
                    }
                    else {
                        refreshButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "User Click : refreshButton");
                                // Reload swaps the refresh button for the stop button, so the bar
                                // offers a way to cancel the load just started.
                                if (webView != null) {
                                    webView.reload();
                                    refreshButton.setVisibility(View.GONE);
                                    stopButton.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        stopButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_stop"));
                        if (stopButton == null) {
                            Log.w(TAG, "nm_common_webview_stop is not found. nm_common_webview.xml is modified?");
                        }
                        else {
                            stopButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d(TAG, "User Click : stopButton");
                                    if (webView != null) {
                                        // Stopping swaps the pair back, the mirror of the refresh
                                        // listener.
                                        webView.stopLoading();
                                        stopButton.setVisibility(View.GONE);
                                        refreshButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                            browserButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_browser"));
                            if (browserButton == null) {
                                Log.w(TAG, "nm_common_webview_browser is not found. nm_common_webview.xml is modified?");
                            }
                            else {
                                browserButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d(TAG, "User Click : browserButton");
                                        if (webView != null) {
                                            // The current URL goes to whatever app handles
                                            // ACTION_VIEW for it; an empty or null URL makes the
                                            // click do nothing.
                                            String currentUrl = webView.getUrl();
                                            if (!TextUtils.isEmpty(currentUrl)) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                                                activity.startActivity(intent);
                                            }
                                        }
                                    }
                                });

                                shareButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_share"));
                                if (shareButton == null) {
                                    Log.w(TAG, "nm_common_webview_share is not found. nm_common_webview.xml is modified?");
                                }
                                else {
                                    shareButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.d(TAG, "User Click : shareButton");
                                            if (webView != null) {
                                                // The current URL is put as EXTRA_TEXT of a
                                                // plain-text ACTION_SEND intent, which is started
                                                // directly without a chooser.
                                                String currentUrl = webView.getUrl();

                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                intent.putExtra(Intent.EXTRA_TEXT, currentUrl);
                                                intent.setType("text/plain");
                                                activity.startActivity(intent);
                                            }
                                        }
                                    });

                                    /*
                                     * BottomToolBar 설정
                                     */
                                    if (configuration.isUseControllerBar()) {
                                        // The per-button options change only the enabled state,
                                        // not visibility, so a disabled button still shows on the
                                        // bar.
                                        controllerLayout.setVisibility(View.VISIBLE);

                                        if (configuration.getControllerBarConfiguration().isUseBack()) {
                                            backPressedButton.setEnabled(true);
                                        } else {
                                            backPressedButton.setEnabled(false);
                                        }

                                        if (configuration.getControllerBarConfiguration().isUseForward()) {
                                            forwardButton.setEnabled(true);
                                        } else {
                                            forwardButton.setEnabled(false);
                                        }

                                        // Both branches show stop and hide refresh; only the
                                        // enabled state of the pair depends on isUseRefresh. With
                                        // it off, the stop button is visible but disabled.
                                        if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                                            stopButton.setVisibility(View.VISIBLE);
                                            refreshButton.setVisibility(View.GONE);

                                            stopButton.setEnabled(true);
                                            refreshButton.setEnabled(true);
                                        } else {
                                            stopButton.setVisibility(View.VISIBLE);
                                            refreshButton.setVisibility(View.GONE);

                                            stopButton.setEnabled(false);
                                            refreshButton.setEnabled(false);
                                        }

                                        if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                                            browserButton.setEnabled(true);
                                        } else {
                                            browserButton.setEnabled(false);
                                        }

                                        if (configuration.getControllerBarConfiguration().isUseShare()) {
                                            shareButton.setEnabled(true);
                                        } else {
                                            shareButton.setEnabled(false);
                                        }
                                    } else {
                                        controllerLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Progress Bar (로딩바)
     */
    private void initProgressBar() {
        progressBar = (ProgressBar) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_progressbar"));
        if (progressBar == null) {
            Log.w(TAG, "nm_common_webview_progressbar is not found. nm_common_webview.xml is modified?");
        } else {
            // Hidden at start; other code reaches it through getProgressBar to show loading.
            progressBar.setVisibility(View.GONE);
        }
    }

    /*
     * 오늘은 그만 보기
     */
    private void initNotShowToday() {
        notShowToday = (RelativeLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_not_show_today"));
        if (notShowToday == null) {
            Log.w(TAG, "nm_common_webview_not_show_today is not found. nm_common_webview.xml is modified?");
        } else {
            // The row is hidden when the option is off, but its click listener below is still
            // attached whenever the checkbox is found.
            if (configuration.isUseNotShowToday()) {
                notShowToday.setVisibility(View.VISIBLE);
            } else {
                notShowToday.setVisibility(View.GONE);
            }

            notShowTodayCheckBox = (CheckBox) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_checkbox"));
            if (notShowTodayCheckBox == null) {
                Log.w(TAG, "nm_common_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
            } else {
                // The listener sits on the whole row, not the checkbox, and the checkbox's checked
                // state is never read. Any click on the row saves a record and closes the dialog.
                notShowToday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A record is saved only when the WebView shows a non-empty URL, while the
                        // URL stored comes from dialog.getUrl(), not from the WebView. The dialog
                        // closes in both cases.
                        if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
                            // The pattern gives an eight-digit day stamp, four-digit year then
                            // two-digit month and day, taken in the device's default time zone.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                            Date systemDate = new Date();
                            String systemTime = dateFormat.format(systemDate);

                            JSONObject doNotShowToday = new JSONObject();
                            try {
                                // The record holds the stamp under "date" and the dialog URL under
                                // "url". If put throws, the error is printed and the record is
                                // still saved with whatever keys were added before.
                                doNotShowToday.put("date", systemTime);
                                doNotShowToday.put("url", dialog.getUrl());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.v(TAG, "User clicked checkbox. save info.\n" + doNotShowToday);

                            // 오늘은 그만보기 URL 저장하고,
                            CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), doNotShowToday);
                        }

                        // 모달 종료
                        dialog.dismiss();
                    }
                });

                // The text view is only looked up and stored; nothing here sets its text or a
                // listener on it.
                notShowTodayTextView = (TextView) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_textview"));
                if (notShowTodayTextView == null) {
                    Log.w(TAG, "nm_common_webview_textview is not found. nm_promotion_v2_view.xml is modified?");
                }
            }
        }
    }

    /*
     * Error View
     */
    private void initErrorView() {
        errorView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_error_layout"));
        if (errorView == null) {
            Log.w(TAG, "nm_common_webview_error_layout is not found. nm_common_webview.xml is modified?");
        } else {
            // Clicking the error view reloads the WebView. This class never shows or hides the
            // view, so its visibility is left to the layout and to code that uses getErrorView.
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "errorView click");
                    if (webView != null) {
                        webView.reload();
                    }
                }
            });
        }
    }

    /*
     * WebView Setting
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // Like the close button, a missing frame throws Error, since the WebView would have
        // nowhere to be attached.
        webViewView = (FrameLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_webview"));
        if (webViewView == null) {
            throw new Error("nm_common_webview_webview is not found. nm_common_webview.xml is modified?");
        }

        if (webView != null) {
            // A view can have only one parent, so addView would throw IllegalStateException if the
            // WebView were still attached elsewhere. The cast requires that old parent to be a
            // FrameLayout.
            if (webView.getParent() != null) {
                FrameLayout parent = (FrameLayout) webView.getParent();
                parent.removeView(webView);
            }

            // Index 0 puts the WebView first in the frame's child order, so the frame's other
            // children draw on top of it.
            webViewView.addView(webView, 0);
        }

        // The video frame is used only when a full-screen view was passed, and it must exist in
        // the layout then. The full-screen view is moved out of any old parent the same way as the
        // WebView.
        FrameLayout videoView = (FrameLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_Frame"));
        if (fullScreenView != null) {
            if (fullScreenView.getParent() != null) {
                FrameLayout parent = (FrameLayout) fullScreenView.getParent();
                parent.removeView(fullScreenView);
            }

            videoView.addView(fullScreenView);
        }
    }

    /*
     *  getter methods
     */
    public WebView getWebView(){ return webView; }
    /**
     * Each of these can return null when its view was not found, or when it was skipped because an
     * earlier view in its chain was missing.
     */
    public FrameLayout getWebViewFrameLayout() { return webViewView; }
    public FrameLayout getFullScreenView() { return fullScreenView; }
    public ProgressBar getProgressBar() { return progressBar; }
    public LinearLayout getControllerLayout() { return controllerLayout; }
    public ImageButton getBackPressedButton() { return backPressedButton; }
    public ImageButton getForwardButton() { return forwardButton; }
    public ImageButton getRefreshButton() { return refreshButton; }
    public ImageButton getStopButton() { return stopButton; }
    public Button getFloatingBackButton() { return floatingBackButton; }
    public LinearLayout getTitlebarLayout() { return titlebarLayout; }
    public TextView getTitleTextView() { return titleTextView; }
    public View getErrorView() { return errorView; }
}
