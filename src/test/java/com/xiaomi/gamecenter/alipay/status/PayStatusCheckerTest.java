/*
 * Robolectric test that drives PayStatusChecker through one whole life, against a local
 * CollectServer set as its report URL. First getInstance must throw before any init. Then show()
 * swaps the single running task so the checker's one-second timer sees each state. A report is
 * expected only when the FLYBIRD window comes on top of a task whose base is the game's own
 * activity, and only once per appearance. A foreign base task, or setSuspended(true), produces
 * none. The test also checks the report's parameters, including p1 as a slice of HashUtils.hash of
 * "imei_appid" whose start and length p2 gives.
 */
package com.xiaomi.gamecenter.alipay.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.wali.gamecenter.report.utils.ZSIMInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

import standin.CollectServer;

@RunWith(RobolectricTestRunner.class)
public class PayStatusCheckerTest {
    /**
     * Flattened component names; unflattenFromString expands the leading dot in OWN into the
     * package name.
     */
    private static final String FLYBIRD = "com.eg.android.AlipayGphone/com.alipay.android.app.flybird.ui.window.FlyBirdWindowActivity";
    private static final String OWN = "com.zalvovan.mherosgb/.SRNativeActivity";

    private ShadowActivityManager am;

    // The checker and its timer are static, so the whole life of one checker is one test.
    @Test
    public void reportsEachAlipayAppearanceOverOwnTaskUnlessSuspended() throws Exception {
        try {
            PayStatusChecker.getInstance();
            // Reached only if getInstance returns normally before any init.
            fail();
        } catch (IllegalStateException expected) {
        }
        CollectServer server = new CollectServer();
        Context c = RuntimeEnvironment.getApplication();
        // Robolectric's application info may carry no metadata bundle, so one is created before
        // the report URL key is stored.
        if (c.getApplicationInfo().metaData == null) c.getApplicationInfo().metaData = new Bundle();
        c.getApplicationInfo().metaData.putString(PayStatusChecker.KEY_REPORT_URL, server.url("/1px.gif"));
        // A fixed ANDROID_ID gives the emulated device a known identity for the whole test.
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        am = shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE));
        show(OWN, OWN);
        PayStatusChecker.init(c, "app-1");
        // The second init is expected to change nothing: the report checked below still carries
        // app-1.
        PayStatusChecker.init(c, "app-2");

        show(OWN, FLYBIRD);
        // Showing the same window twice in a row must still yield a single report.
        show(OWN, FLYBIRD);
        List<CollectServer.Request> reports = server.received("/1px.gif");
        assertEquals(1, reports.size());
        Map<String, String> p = reports.get(0).params;
        assertEquals("app-1", p.get("appid"));
        assertEquals("sdkpaystatuscheck", p.get("type"));
        assertTrue(p.get("ext").contains("\"from\":\"alipay\""));
        String imei = ZSIMInfo.getSha1DeviceID(c);
        assertEquals(imei, p.get("imei"));
        // p2 has the form "from.length"; for "3.8", p1 must equal the eight hash characters
        // starting at index 3.
        String[] split = p.get("p2").split("\\.");
        int from = Integer.parseInt(split[0]);
        String hash = HashUtils.hash((imei + "_app-1").getBytes());
        assertEquals(hash.substring(from, from + Integer.parseInt(split[1])), p.get("p1"));
        // The report thread logs the HTTP status under the PayStatusReport tag; the first entry
        // must be 200.
        assertTrue(ShadowLog.getLogsForTag("PayStatusReport").get(0).msg.equals("200"));

        show(OWN, OWN);
        show(OWN, FLYBIRD);
        assertEquals(2, server.received("/1px.gif").size());

        show(OWN, OWN);
        // FLYBIRD over another app's base task is not counted. While suspended, its appearance
        // over the own task is not counted either. Unsuspending with FLYBIRD already on top adds
        // nothing, so the count stays at 2.
        show("com.other.app/.Main", FLYBIRD);
        PayStatusChecker.getInstance().setSuspended(true);
        show(OWN, OWN);
        show(OWN, FLYBIRD);
        PayStatusChecker.getInstance().setSuspended(false);
        show(OWN, FLYBIRD);
        assertEquals(2, server.received("/1px.gif").size());
        server.stop();
    }

    /** Puts the task on top and lets the checker's timer (1 s period) and report thread see it. */
    private void show(String base, String top) throws InterruptedException {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = ComponentName.unflattenFromString(base);
        task.topActivity = ComponentName.unflattenFromString(top);
        am.setTasks(Collections.singletonList(task));
        // 1.5 s exceeds the 1 s timer period, so at least one tick sees each task state before the
        // next call replaces it.
        Thread.sleep(1500);
    }
}
