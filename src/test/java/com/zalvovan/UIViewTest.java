/*
 * Tests UIView.show on top of ViewTestBase, which supplies listener, the events it records,
 * page(), shown(), webView(), view() and idle(). Each known id must open a dialog whose web view
 * loads the URL page() gives for that id's key. An unknown id, or an id whose URL was removed,
 * must report failure and show no dialog.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.Coupon;
import com.zalvovan.uiview.CustomerSupport;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.ViewTestBase;
import com.zalvovan.uiview.v2.Promotion;
import com.zalvovan.uiview.v2.PromotionViewConfiguration;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class UIViewTest extends ViewTestBase {

    /**
     * Dismissing and idling the main looper lets the closed event reach the listener before the
     * next view opens, so events stay in opened/closed pairs.
     */
    private void assertOpens(int id, String url) {
        UIView.show(id, listener);
        Dialog dialog = shown();
        assertEquals(url, shadowOf(webView(dialog, "nm_common_webview_webview")).getLastLoadedUrl());
        dialog.dismiss();
        idle();
    }

    @Test
    public void namedViewsOpenTheirPagesFromTheUrlTable() {
        assertOpens(Coupon.COUPON, page("couponUrl", "/coupon"));
        assertOpens(CustomerSupport.HOME, page("csHomeUrl", "/cs"));
        assertOpens(CustomerSupport.GUIDE, page("csGuideUrl", "/cs/guide"));
        assertOpens(TermsOfService.TERMS_OF_SERVICE, page("termsOfServiceUrl", "/tos"));
        assertOpens(TermsOfService.LOCATION_INFO, page("locationInfoUrl", "/tos/location"));
        // Five views, each reporting opened then closed, give ten events in that order.
        assertEquals(String.join(",", Collections.nCopies(5, "opened,closed")), String.join(",", events));
    }

    @Test
    public void noticeAndPromotionIdsOpenWithTheGamesConfiguration() {
        // This configuration hides the title and controller bars, which id 8 is checked to honour
        // below.
        Promotion.setViewConfiguration(new PromotionViewConfiguration.Builder().setUseTitleBar(false)
                .setUseControllerBar(false).setUseRotation(false).setUseProgressBar(true).setUseNotShowToday(false).build());
        String notice = page("noticeUrl", "/notice");
        // Ids 8 and 9 have no named constant here; 8 is expected to load the notice page and 9 the
        // promotion page.
        UIView.show(8, listener);
        Dialog dialog = shown();
        assertEquals(notice, shadowOf(webView(dialog, "nm_common_webview_webview")).getLastLoadedUrl());
        assertEquals(View.GONE, view(dialog, "nm_common_webview_titlebar").getVisibility());
        assertEquals(View.GONE, view(dialog, "nm_common_webview_controller").getVisibility());
        dialog.dismiss();
        idle();
        assertOpens(9, page("promotionUrl", "/promotion"));
    }

    @Test
    public void unknownIdOrIdWithoutPageFails() {
        UIView.show(4242, listener);
        // Removing couponUrl from the session's table makes even a known id fail.
        SessionImpl.getInstance().getUrls().remove("couponUrl");
        UIView.show(Coupon.COUPON, listener);
        assertNull(shown());
        // Each of the two calls reports failed, and no dialog is shown.
        assertEquals(Arrays.asList("failed", "failed"), events);
    }
}
