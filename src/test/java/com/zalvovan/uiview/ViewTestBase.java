/*
 * Shared setup for the UI view tests. One WebPageServer serves a whole test class and is started
 * and stopped around it; before each test a fresh activity and session are created. Helpers run
 * the main looper and find views in the showing dialog by resource name.
 */
package com.zalvovan.uiview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.stub.WebPageServer;
import com.zalvovan.util.Utils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity with a session on it, the page stand-in, and a listener that records what
 * the views report.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ViewTestBase {
    /**
     * Static, so every test in a class shares one server.
     */
    protected static WebPageServer pages;

    protected Activity activity;
    /**
     * JUnit creates a new instance for each test, so each test starts with an empty list.
     */
    protected final List<String> events = new ArrayList<String>();
    protected final UIView.UIViewListener listener = new UIView.UIViewListener() {
        @Override public void onOpened() { events.add("opened"); }
        @Override public void onClosed() { events.add("closed"); }
        @Override public void onFailed() { events.add("failed"); }
        @Override public void onRewarded() { events.add("rewarded"); }
    };

    @BeforeClass
    public static void startPages() throws Exception {
        pages = new WebPageServer();
    }

    @AfterClass
    public static void stopPages() {
        pages.stop();
    }

    @Before
    public void createSession() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Session.createSession(activity);
    }

    /** Puts a page in the session's URL table under key; returns its URL. */
    protected String page(String key, String path) {
        String url = pages.addPage(path, key);
        // Also stores the URL in the session's URL table, where code that looks it up by key will
        // find it.
        SessionImpl.getInstance().getUrls().put(key, url);
        return url;
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper, so dialogs posted there are shown before the
        // test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog showing now, or null. */
    protected static Dialog shown() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed counts as none, so a closed view makes this return null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected View view(Dialog dialog, String name) {
        // Converts the resource name to an id through Utils.getViewId and searches only inside the
        // dialog.
        return dialog.findViewById(Utils.getViewId(activity, name));
    }

    protected WebView webView(Dialog dialog, String frame) {
        // The WebView is expected to be the first child of the named FrameLayout.
        return (WebView) ((FrameLayout) view(dialog, frame)).getChildAt(0);
    }
}
