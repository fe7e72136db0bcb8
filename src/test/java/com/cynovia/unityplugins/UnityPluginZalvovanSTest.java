/*
 * Robolectric tests for UnityPluginZalvovanS, the static bridge between Unity and the game's SDK
 * session. Each test starts a local GameServer plus a WebPageServer whose pages stand for the
 * zone's URLs, resets the Xiaomi stub and launches SRNativeActivity. Calls made from Unity answer
 * asynchronously through UnityPlayer.messages, so sent waits until n messages have arrived and
 * then idles the main looper. Most features need a zone first; setZone selects "dev" and waits
 * until the session has loaded that zone's URLs from the server.
 */
package com.cynovia.unityplugins;

import static com.zalvovan.CoreTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.zalvovan.Configuration.Language;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.mherosgb.SRNativeActivity;
import com.zalvovan.server.GameServer;
import com.zalvovan.stub.WebPageServer;
import com.zalvovan.util.Utils;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginZalvovanSTest {
    private GameServer server;
    private WebPageServer pages;
    private ActivityController<SRNativeActivity> controller;
    /**
     * The stub instance is shared: playerCancels makes sign-in be cancelled, disabled holds
     * blocked devices, and accounts maps each device to its user id.
     */
    private MiCommplatform mi = MiCommplatform.getInstance();

    @Before
    public void setUp() throws Exception {
        // The session is a singleton, so it is reset before each test to keep state from leaking
        // between tests.
        resetSession();
        server = startServer();
        pages = new WebPageServer();
        // Every view URL the tests open is registered for the "dev" zone and served by its own
        // local page.
        for (String key : new String[]{"couponUrl", "csHomeUrl", "csGuideUrl", "gameReviewUrl", "termsOfServiceUrl",
                "locationInfoUrl", "noticeUrl", "promotionUrl"}) {
            server.putUrl("dev", key, pages.addPage("/" + key, key));
        }
        // The stub's settings persist across tests, so they are put back to the default of an
        // active, non-cancelling player.
        mi.playerCancels = false;
        mi.disabled.clear();
        controller = Robolectric.buildActivity(SRNativeActivity.class).setup();
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        server.stop();
        pages.stop();
    }

    /** The messages Unity got once n have arrived, without the object name. */
    private static String sent(final int n) throws Exception {
        // Callbacks come from other threads, so the test waits for the count and then idles the
        // looper for anything still posted.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UnityPlayer.messages.size() >= n;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        String s = UnityPlayer.messages.toString().replace("Plugin Callback Object|", "");
        UnityPlayer.messages.clear();
        return s;
    }

    private void setZone() throws Exception {
        UnityPluginZalvovanS.setZone("dev");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The zone's URLs arrive from the server asynchronously; couponUrl being present
                // shows that loading has finished.
                return SessionImpl.getInstance().getUrl("couponUrl") != null;
            }
        });
    }

    @Test
    public void setLanguageMapsEachCode() {
        // "zh" maps to traditional and "zh_cn" to simplified Chinese, "in" maps to Indonesian, and
        // an unknown code such as "xx" maps to NONE.
        String[] codes = {"en", "ar", "zh", "zh_cn", "fr", "de", "in", "it", "ja", "ko", "pt", "ru", "es", "th", "tr", "xx"};
        Language[] expected = {Language.ENGLISH, Language.ARABIC, Language.TRADITIONAL_CHINESE, Language.SIMPLIFIED_CHINESE,
                Language.FRENCH, Language.GERMAN, Language.INDONESIAN, Language.ITALIAN, Language.JAPANESE, Language.KOREAN,
                Language.PORTUGUESE, Language.RUSSIAN, Language.SPANISH, Language.THAI, Language.TURKISH, Language.NONE};
        for (int i = 0; i < codes.length; i++) {
            UnityPluginZalvovanS.setLanguage(codes[i]);
            // The looper is idled before each check, so the language is read only after the call
            // has run.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(codes[i], expected[i], ConfigurationImpl.getInstance().getLanguage());
        }
    }

    @Test
    public void signInAndChannel() throws Exception {
        // Connecting to a channel before any zone is set still signs in, sending the account's uid
        // and then an empty OnChannelSignIn.
        UnityPluginZalvovanS.connectToChannel(7);
        String before = sent(2);
        String uid = mi.accounts.get(MiCommplatform.deviceOf(controller.get()));
        assertEquals("[OnSignIn|" + uid + ", OnChannelSignIn|]", before);
        setZone();
        UnityPluginZalvovanS.signIn();
        assertEquals("[OnSignIn|" + uid + ", OnChannelSignIn|]", sent(2));
        assertEquals(uid, UnityPluginZalvovanS.getChannelId(7));
        assertNotNull(UnityPluginZalvovanS.getSessionId());
        JSONObject player = server.players.get(SessionImpl.getInstance().getDeviceKey());
        assertEquals(player.getString("playerID"), UnityPluginZalvovanS.getPlayerId());
        assertEquals(player.getString("gameToken"), UnityPluginZalvovanS.getGameToken());
        assertEquals("KR", UnityPluginZalvovanS.getCountryCode());

        // Reconnecting channel 7 succeeds, while channel 3, disconnecting 7 and option 1 each
        // fail; the callbacks come back in call order.
        UnityPluginZalvovanS.connectToChannel(7);
        UnityPluginZalvovanS.connectToChannel(3);
        UnityPluginZalvovanS.disconnectFromChannel(7);
        UnityPluginZalvovanS.selectChannelConnectOption(1);
        assertEquals("[OnConnectToChannel|, OnConnectToChannelFailed|{\"result\":65537}, OnDisconnectFromChannelFailed|,"
                + " OnSelectChannelConnectOptionFailed|]", sent(4));
    }

    @Test
    public void signInFailures() throws Exception {
        // Before sign-in, the player id and the country code are empty strings.
        assertEquals("", UnityPluginZalvovanS.getPlayerId());
        assertEquals("", UnityPluginZalvovanS.getCountryCode());
        UnityPluginZalvovanS.signIn();
        // signIn before setZone fails with 65537.
        assertEquals("[OnSignInFailed|65537]", sent(1));
        setZone();
        // Once zone "dev" is set, SDK log calls reach the Android log.
        com.zalvovan.Log.d("ZoneLog", "zone dev turns the SDK log on");
        assertEquals(1, ShadowLog.getLogsForTag("ZoneLog").size());
        mi.playerCancels = true;
        UnityPluginZalvovanS.signIn();
        // A player who cancels gives 131073, and a disabled device gives 196609.
        assertEquals("[OnSignInFailed|131073]", sent(1));
        mi.playerCancels = false;
        mi.disabled.add(MiCommplatform.deviceOf(controller.get()));
        UnityPluginZalvovanS.signIn();
        assertEquals("[OnSignInFailed|196609]", sent(1));
        mi.disabled.clear();
        UnityPluginZalvovanS.connectToChannel(7);
        UnityPluginZalvovanS.connectToChannel(7);
        // After the device is enabled again, the first channel connect fails with 196614 and the
        // second one signs in.
        assertTrue(sent(3).startsWith("[OnSignInFailed|196614, OnSignIn|"));
        server.stop();
        UnityPluginZalvovanS.signIn();
        // With the game server stopped, sign-in fails with 65538.
        assertEquals("[OnSignInFailed|65538]", sent(1));
    }

    @Test
    public void pushToggleRegistersWithMiPushOnAChange() throws Exception {
        UnityPluginZalvovanS.setUsePushNotification(true);
        UnityPluginZalvovanS.setUsePushNotification(true);
        UnityPluginZalvovanS.getUsePushNotification();
        // The first true call reports 0 and the second reports 1; getUsePushNotification then
        // reports the current 1.
        assertEquals("[OnGetUsePushNotification|0, OnGetUsePushNotification|1, OnGetUsePushNotification|1]", sent(3));
        Context app = controller.get().getApplicationContext();
        // The two true calls lead to a single broadcast, so registration happens only once.
        assertEquals(1, shadowOf(controller.get().getApplication()).getBroadcastIntents().size());
        // The registration id is the one MiPushClient recorded for the app's package.
        assertEquals(MiPushClient.registered.get(app.getPackageName()), UnityPluginZalvovanS.GetPushRegistrationId());
        UnityPluginZalvovanS.setUsePushNotification(false);
        assertEquals("[OnGetUsePushNotification|0]", sent(1));
        // Turning push off reports 0 and removes the package's registration.
        assertNull(MiPushClient.registered.get(app.getPackageName()));
    }

    @Test
    public void localNotifications() throws Exception {
        setZone();
        AlarmManager alarms = (AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE);
        // Scheduling returns a positive id and sets exactly one alarm, which
        // cancelLocalNotification removes with that id.
        int id = UnityPluginZalvovanS.setLocalNotification(60, "come back", 7, true, "dl-1");
        assertTrue(id > 0);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        UnityPluginZalvovanS.cancelLocalNotification(id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted outside the plug-in is cleared as well, so cancelAll acts on the
        // app's whole notification manager.
        nm.notify(3, new Notification());
        UnityPluginZalvovanS.cancelAllLocalNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void viewsReportOpenCloseAndFailure() throws Exception {
        setZone();
        UnityPluginZalvovanS.InitializePromotionView();
        for (Runnable show : new Runnable[]{
                () -> UnityPluginZalvovanS.showCouponView(), () -> UnityPluginZalvovanS.showCSView(),
                () -> UnityPluginZalvovanS.showGuideView(), () -> UnityPluginZalvovanS.showReviewView(),
                () -> UnityPluginZalvovanS.showTermsOfServiceView(), () -> UnityPluginZalvovanS.showTermsOfServiceLocationView(),
                () -> UnityPluginZalvovanS.showNoticeView(8), () -> UnityPluginZalvovanS.showPromotionView(9),
                () -> UnityPluginZalvovanS.showUIView(3), () -> UnityPluginZalvovanS.showWebView(pages.url("/couponUrl"))}) {
            show.run();
            // Opening a view reports 2 and closing its dialog reports 1; each show method is
            // checked this way in turn.
            assertEquals("[OnViewOpened|2]", sent(1));
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.dismiss();
            assertEquals("[OnViewOpened|1]", sent(1));
        }
        // Screens 42 and 1 open nothing and report 0 instead.
        UnityPluginZalvovanS.showUIView(42);
        UnityPluginZalvovanS.showUIView(1);
        assertEquals("[OnViewOpened|0, OnViewOpened|0]", sent(2));
        // the activity's lifecycle reaches the session's plug-ins: destroying closes the open view
        UnityPluginZalvovanS.showWebView(pages.url("/noticeUrl"));
        assertEquals("[OnViewOpened|2]", sent(1));
        // Destroying the activity closes the open web view, which reports 1.
        controller.pause().stop().destroy();
        assertEquals("[OnViewOpened|1]", sent(1));
    }

    @Test
    public void aRotationKeepsTheOpenView() throws Exception {
        setZone();
        UnityPluginZalvovanS.showCouponView();
        assertEquals("[OnViewOpened|2]", sent(1));
        // A configuration change to landscape keeps the activity alive and the dialog showing,
        // with no callback.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().isDestroyed());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void deepLinksWithAUrlOpenItInTheCommonWebView() throws Exception {
        String launchPage = pages.addPage("/launch", "Launch");
        String newPage = pages.addPage("/new", "New");
        // the launch intent comes before setZone and is handed on once the session exists
        controller = Robolectric.buildActivity(SRNativeActivity.class, deepLink("?url=" + Uri.encode(launchPage))).setup();
        setZone();
        assertEquals(launchPage, shownPage());
        ShadowDialog.getLatestDialog().dismiss();
        // Android pauses the activity for a new intent and resumes it after
        controller.pause().newIntent(deepLink("?url=" + Uri.encode(newPage))).resume();
        assertEquals(newPage, shownPage());
        ShadowDialog.getLatestDialog().dismiss();
        // A deep link without url shows no page, so the total stays at the two dialogs opened
        // above.
        controller.pause().newIntent(deepLink("")).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    private static Intent deepLink(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://com.zalvovan.mherosgb" + query));
    }

    /** The page loaded in the common web view showing now. */
    private String shownPage() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The web view is looked up by resource name as the first child of the dialog's frame.
        FrameLayout frame = dialog.findViewById(Utils.getViewId(controller.get(), "nm_common_webview_webview"));
        return shadowOf((WebView) frame.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void sendLogReachesTheLogServerUnlessTheJsonIsBad() throws Exception {
        setZone();
        // Log 101 carries invalid JSON and is not sent, while log 102 reaches the server with its
        // details parsed as JSON.
        UnityPluginZalvovanS.sendLog(101, 1, "pc-1", "{bad");
        UnityPluginZalvovanS.sendLog(102, 3, "pc-1", "{\"item\":{\"id\":5}}");
        JSONObject log = awaitLog(server, 102);
        assertEquals(3, log.getInt("I_LogDetailId"));
        assertEquals("pc-1", log.getString("I_PCSeq"));
        assertEquals(5, log.getJSONObject("I_LogDes").getJSONObject("item").getInt("id"));
        // Every log the server received is checked, to be sure that none of them is log 101.
        for (JSONObject l : server.logs) assertNotEquals(101, l.getInt("I_LogId"));
    }

    @Test
    public void deviceCookieAndBuild() {
        UnityPluginZalvovanS.registerDeviceCookie();
        // The device key is set as the NMDeviceKey cookie for the portal domain, and this build is
        // not the CN build.
        assertTrue(CookieManager.getInstance().getCookie("game-portal.example").contains("NMDeviceKey="));
        assertFalse(UnityPluginZalvovanS.isBuildCN());
    }
}
