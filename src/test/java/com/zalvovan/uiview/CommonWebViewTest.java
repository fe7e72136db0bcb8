/*
 * Robolectric tests of CommonWebView, a dialog that wraps a WebView. They cover loading a URL, the
 * toolbar buttons, "not show today", the error view, deep links into and out of the page, and the
 * version log sent once. The tests call the WebViewClient callbacks by hand, read ShadowWebView's
 * back, forward and reload counters, and check the opened, closed and failed events recorded by
 * ViewTestBase's listener.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.CoreTestSupport;
import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.server.GameServer;
import com.zalvovan.uiview.common.CommonWebViewDataManager;
import com.zalvovan.uiview.common.CommonWebViewDialog;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.HashMap;

public class CommonWebViewTest extends ViewTestBase {

    /**
     * Shows the URL and checks that the dialog is a CommonWebViewDialog. Returns the WebView held
     * in the named frame.
     */
    private WebView open(String url) {
        CommonWebView.show(url, listener);
        Dialog dialog = shown();
        assertTrue(dialog instanceof CommonWebViewDialog);
        return webView(dialog, "nm_common_webview_webview");
    }

    @Test
    public void showOpensTheUrlAndItsControlsWork() {
        // Adds a /web page with pages.url("/web2") as its third argument.
        String url = pages.addPage("/web", "Web", pages.url("/web2"));
        WebView webView = open(url);
        Dialog dialog = shown();
        ShadowWebView web = shadowOf(webView);
        assertEquals(url, web.getLastLoadedUrl());
        assertEquals(Arrays.asList("opened"), events);

        // the page loads, then a link on it
        WebViewClient client = web.getWebViewClient();
        // While a page is loading, the progress bar and stop button show. After onPageFinished,
        // the progress bar hides and refresh shows.
        client.onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, view(dialog, "nm_common_webview_progressbar").getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "nm_common_webview_stop").getVisibility());
        client.onPageFinished(webView, url);
        assertEquals(View.GONE, view(dialog, "nm_common_webview_progressbar").getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "nm_common_webview_refresh").getVisibility());
        // Returns false for an ordinary link, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, pages.url("/web2")));
        // Two history entries give the view a previous page. onPageFinished then enables the back
        // button.
        web.pushEntryToHistory(url);
        web.pushEntryToHistory(pages.url("/web2"));
        client.onPageFinished(webView, pages.url("/web2"));
        assertTrue(view(dialog, "nm_common_webview_backpressed").isEnabled());

        view(dialog, "nm_common_webview_backpressed").performClick();
        assertEquals(1, web.getGoBackInvocations());
        view(dialog, "nm_common_webview_forward").performClick();
        assertEquals(1, web.getGoForwardInvocations());
        view(dialog, "nm_common_webview_refresh").performClick();
        assertEquals(1, web.getReloadInvocations());
        // Refresh swaps in the stop button, and a click on stop brings refresh back.
        assertEquals(View.VISIBLE, view(dialog, "nm_common_webview_stop").getVisibility());
        view(dialog, "nm_common_webview_stop").performClick();
        assertEquals(View.VISIBLE, view(dialog, "nm_common_webview_refresh").getVisibility());

        ShadowActivity shadowActivity = shadowOf(activity);
        view(dialog, "nm_common_webview_browser").performClick();
        // The browser and share buttons both carry webView.getUrl(), one as the intent data and
        // one as EXTRA_TEXT.
        Intent browser = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(webView.getUrl()), browser.getData());
        view(dialog, "nm_common_webview_share").performClick();
        Intent share = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(webView.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));

        // a rotation rebuilds the layout around the same web view
        CommonWebView.getInstance().onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(webView, webView(dialog, "nm_common_webview_webview"));
        view(dialog, "nm_common_webview_close").performClick();
        assertNull(shown());
        assertEquals(Arrays.asList("opened", "closed"), events);
    }

    @Test
    public void notShowTodayMutesTheUrlUntilTomorrow() {
        String url = pages.addPage("/notice", "Notice");
        CommonWebView.show(url, new CommonWebViewConfiguration.Builder().setUseNotShowToday(true).build(), listener);
        Dialog dialog = shown();
        View bar = view(dialog, "nm_common_webview_not_show_today");
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Clicking the bar closes the dialog. Showing the same URL again opens nothing but still
        // reports "closed", which gives opened, closed, closed.
        bar.performClick();
        assertNull(shown());

        CommonWebView.show(url, listener);
        assertNull(shown());
        assertEquals(Arrays.asList("opened", "closed", "closed"), events);

        // another page still opens
        open(pages.addPage("/other", "Other"));
        assertEquals("opened", events.get(3));
    }

    @Test
    public void errorPageShowsTheErrorViewThatReloads() {
        String url = pages.url("/missing");
        WebView webView = open(url);
        Dialog dialog = shown();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        // The error arrives between start and finish. After the finish, the error layout replaces
        // the WebView, and a click on it reloads.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", url);
        client.onPageFinished(webView, url);
        View error = view(dialog, "nm_common_webview_error_layout");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, view(dialog, "nm_common_webview_webview").getVisibility());
        error.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void withoutActivityOrByIdShowFails() {
        // Showing by the COMMON_WEBVIEW id fails. Showing by URL also fails after the activity is
        // cleared, which gives two "failed" events.
        UIView.show(CommonWebView.COMMON_WEBVIEW, listener);
        setNoActivity();
        CommonWebView.show(pages.url("/web"), listener);
        assertNull(shown());
        assertEquals(Arrays.asList("failed", "failed"), events);
    }

    @Test
    public void deepLinkOpensTheUrlAndTheRewardStartsItsDeepLink() {
        String url = pages.addPage("/event", "Event");
        CommonWebView.getInstance().onDeepLink(Uri.parse("mherosgb://webview?url=" + Uri.encode(url)));
        Dialog dialog = shown();
        WebView webView = webView(dialog, "nm_common_webview_webview");
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // the page hands out its reward
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "commonwebview://reward?url=" + Uri.encode("mherosgb://gift?id=7")));
        Intent deepLink = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals(Uri.parse("mherosgb://gift?id=7"), deepLink.getData());
    }

    @Test
    public void anUpgradedKitSendsItsVersionLogOnce() throws Exception {
        GameServer server = CoreTestSupport.startServer();
        try {
            SessionImpl.getInstance().getUrls().put("gameLogUrl", server.getUrl() + "/log");
            // The stored version is set to 1.2.0. Afterwards getVersion must equal the version the
            // log reports.
            CommonWebViewDataManager.setVersion(activity, "1.2.0");
            // Called twice, yet exactly one log with id 6 may reach the server.
            CommonWebView.getInstance().onCreatedSession();
            CommonWebView.getInstance().onCreatedSession();
            // Log 99 is sent and awaited as a marker before the log 6 entries are counted.
            Log.sendGameLog(99, 1, null, new HashMap<String, Object>());
            CoreTestSupport.awaitLog(server, 99);
            JSONObject detail = CoreTestSupport.awaitLog(server, 6).getJSONObject("I_LogDes");
            assertEquals("CommonWebView", detail.getString("kitName"));
            assertEquals(CommonWebViewDataManager.getVersion(activity), detail.getString("version"));
            int sent = 0;
            // Locks the server object while reading its logs list.
            synchronized (server) {
                for (JSONObject log : server.logs) {
                    sent += log.getInt("I_LogId") == 6 ? 1 : 0;
                }
            }
            assertEquals(1, sent);
        } finally {
            server.stop();
        }
    }

    /**
     * Sets ActivityManager's private activity field to null by reflection. Any reflection failure
     * fails the test as an AssertionError.
     */
    private static void setNoActivity() {
        try {
            java.lang.reflect.Field field = ActivityManager.class.getDeclaredField("activity");
            field.setAccessible(true);
            field.set(ActivityManager.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
