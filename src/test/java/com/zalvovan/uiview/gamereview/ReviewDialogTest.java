/*
 * Opens the game review dialog through UIView.show after storing a review page URL under
 * "gameReviewUrl" in the session, then drives the WebView's client and chrome client directly
 * instead of through a real page. One test follows the page's two links: the deep link is handed
 * to an ACTION_VIEW activity while the dialog stays open, and the send link marks the review as
 * sent, dismisses the dialog and yields the events opened, rewarded, closed. The other test checks
 * that JS confirm and alert calls become native AlertDialogs, that a configuration change keeps
 * the same WebView, and that alerts arriving after closing are cancelled.
 */
package com.zalvovan.uiview.gamereview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.CoreTestSupport;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.ViewTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReviewDialogTest extends ViewTestBase {
    /**
     * Filled by the receivers that jsResult() builds; JUnit makes a new instance for each test, so
     * the list starts empty in each one.
     */
    private final List<String> jsResults = new ArrayList<String>();

    /**
     * The URL must be in the session before show, because the dialog loads it when it opens; the
     * checks confirm the shown dialog is a ReviewDialog whose web view loaded exactly that URL.
     */
    private WebView openReview() throws Exception {
        String url = pages.addReviewPage("/review", "mherosgb://review/gift");
        SessionImpl.getInstance().getUrls().put("gameReviewUrl", url);
        UIView.show(GameReview.GAME_REVIEW, listener);
        Dialog dialog = shown();
        assertTrue(dialog instanceof ReviewDialog);
        WebView webView = webView(dialog, "nm_gamereview_opinion_webview");
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        return webView;
    }

    /** The links of the page the web view shows, as the server sends it. */
    private static List<String> links(String url) throws Exception {
        String html = CoreTestSupport.read(url);
        List<String> links = new ArrayList<String>();
        // Captures each quoted href value in page order, so index 0 and index 1 below depend on
        // the order of the links in the page's HTML.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (m.find()) {
            links.add(m.group(1));
        }
        return links;
    }

    private JsResult jsResult() {
        // Adds one "confirm" entry each time this receiver is told the result has completed.
        return new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                jsResults.add("confirm");
            }
        });
    }

    @Test
    public void reviewPageHandsOnItsDeepLinkAndSendingTheReviewRewardsAndCloses() throws Exception {
        WebView webView = openReview();
        ReviewDialog dialog = (ReviewDialog) shown();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        List<String> links = links(shadowOf(webView).getLastLoadedUrl());

        // Link 1 is the deep link: the client reports it as handled and starts an ACTION_VIEW
        // intent for that URI, and only "opened" is recorded, so the dialog is still up.
        assertTrue(client.shouldOverrideUrlLoading(webView, links.get(1)));
        Intent deepLink = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals(Uri.parse("mherosgb://review/gift"), deepLink.getData());
        assertEquals(Arrays.asList("opened"), events);

        // Link 0 sends the review: the flag is set, no dialog is shown any more, and "rewarded" is
        // recorded before "closed".
        assertTrue(client.shouldOverrideUrlLoading(webView, links.get(0)));
        assertTrue(dialog.getIsSendReview());
        assertNull(shown());
        assertEquals(Arrays.asList("opened", "rewarded", "closed"), events);
    }

    @Test
    public void jsDialogsBecomeNativeUntilTheDialogIsClosed() throws Exception {
        WebView webView = openReview();
        Dialog dialog = shown();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        JsResult sure = jsResult();
        // Returning true means the app shows the confirm itself; the native dialog carries the
        // page's message.
        assertTrue(chrome.onJsConfirm(webView, "", "Send?", sure));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-looper work posted by the button click before the JsResult state is
        // checked.
        idle();
        assertTrue(shadowOf(sure).wasCancelled());
        assertTrue(chrome.onJsAlert(webView, "", "Thanks!", jsResult()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("confirm"), jsResults);

        // a rotation rebuilds the layout around the same web view
        GameReview.getInstance().onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(webView, webView(dialog, "nm_gamereview_opinion_webview"));
        // Closing through the close view without sending leaves the flag false and records no
        // "rewarded" event.
        view(dialog, "nm_gamereview_opinion_close").performClick();
        idle();
        assertFalse(((ReviewDialog) dialog).getIsSendReview());
        assertEquals(Arrays.asList("opened", "closed"), events);
        // After the dialog is closed, an alert is answered by cancelling its result instead of
        // showing a dialog.
        JsResult late = jsResult();
        assertTrue(chrome.onJsAlert(webView, "", "late", late));
        assertTrue(shadowOf(late).wasCancelled());
    }
}
