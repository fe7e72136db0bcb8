/*
 * Runs the Unity-facing plug-ins in one Robolectric test, calling them as a Unity script would. It
 * prints each static call's return value and each UnitySendMessage recorded in
 * UnityPlayer.messages. run() builds SRNativeActivity once, then runs common, zalvovanS, billing,
 * wechatAndSecurity and crash in that order. Each section ends with printMessages, which idles the
 * main looper, prints, and clears the list so the next section starts empty. All sections share
 * the one activity and the static SDK state, so zalvovanS resets the session before starting its
 * own GameServer.
 */
package com.zalvovan.mherosgb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.cynovia.unityplugins.UnityPluginCommon;
import com.cynovia.unityplugins.UnityPluginWechatOpenApi;
import com.cynovia.unityplugins.UnityPluginZalvovanS;
import com.cynovia.unityplugins.UnityPluginZalvovanSecurity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zalvovan.CoreTestSupport;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.server.GameServer;
import com.zalvovan.stub.WebPageServer;
import com.cynovia.unityplugins.UnityPluginZalvovanSIAP;
import com.unity3d.player.UnityPlayer;

import nmss.app.NmssSa;
import net.zalvovan.crash.impl.CrashReportUnityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CrashServiceServer;

/**
 * Plays Unity's part: starts the game's activity, calls the plug-ins' static methods the way a
 * Unity script does (AndroidJavaClass.CallStatic), and prints what they return and what they sent
 * back through UnitySendMessage. Run it with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	/**
	 * Kept for the whole run; common sends this activity a new deep-link intent.
	 */
	private ActivityController<SRNativeActivity> game;

	@Test
	public void run() throws Exception {
		// UnityPlayer.messages is static and may still hold messages from earlier tests in the
		// same JVM.
		UnityPlayer.messages.clear();
		game = Robolectric.buildActivity(SRNativeActivity.class).setup();
		common();
		zalvovanS();
		billing();
		wechatAndSecurity();
		crash();
	}

	private void common() {
		// A VIEW intent with r and d query parameters, delivered to the already running activity
		// as a new intent.
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://com.zalvovan.mherosgb?r=abc&d=xyz")));
		print("getProductName", UnityPluginCommon.getProductName());
		print("getBundleVersion", UnityPluginCommon.getBundleVersion());
		print("getAppId", UnityPluginCommon.getAppId());
		print("getUUID", UnityPluginCommon.getUUID());
		print("getUUID2", UnityPluginCommon.getUUID2());
		print("getAdvertisingId", UnityPluginCommon.getAdvertisingId());
		print("getLanguage", UnityPluginCommon.getLanguage());
		print("getCountry", UnityPluginCommon.getCountry());
		print("isNetworkConnected", UnityPluginCommon.isNetworkConnected());
		print("getCachePath", UnityPluginCommon.getCachePath());
		// Sets the key before reading it, so getPacketKey prints the value just set.
		UnityPluginCommon.setPacketKey("packet-key");
		print("getPacketKey", UnityPluginCommon.getPacketKey());
		printMessages();
	}

	/** The publisher SDK's bridge against the game server and web page stand-ins. */
	private void zalvovanS() throws Exception {
		// Clears the static session and bridge login state, then starts the game server and points
		// the app metadata at it.
		CoreTestSupport.resetSession();
		final GameServer server = CoreTestSupport.startServer();
		WebPageServer pages = new WebPageServer();
		// The dev zone's couponUrl points at a local page server, so showCouponView has a real
		// page to load.
		server.putUrl("dev", "couponUrl", pages.addPage("/coupon", "Coupon"));
		UnityPluginZalvovanS.setLanguage("ko");
		UnityPluginZalvovanS.setZone("dev");
		// setZone loads the zone's URL table asynchronously; waiting for couponUrl ensures the
		// table is there before signIn.
		CoreTestSupport.await(() -> SessionImpl.getInstance().getUrl("couponUrl") != null);
		UnityPluginZalvovanS.signIn();
		// The sign-in is judged finished once at least two UnitySendMessage calls have arrived.
		CoreTestSupport.await(() -> UnityPlayer.messages.size() >= 2);
		print("getPlayerId", UnityPluginZalvovanS.getPlayerId());
		print("getGameToken", UnityPluginZalvovanS.getGameToken());
		print("getCountryCode", UnityPluginZalvovanS.getCountryCode());
		print("getChannelId(7)", UnityPluginZalvovanS.getChannelId(7));
		print("getSessionId", UnityPluginZalvovanS.getSessionId());
		UnityPluginZalvovanS.setUsePushNotification(true);
		// Idling the main looper runs work posted by setUsePushNotification before the
		// registration id is read.
		shadowOf(Looper.getMainLooper()).idle();
		print("GetPushRegistrationId", UnityPluginZalvovanS.GetPushRegistrationId());
		print("setLocalNotification", UnityPluginZalvovanS.setLocalNotification(60, "come back", 7, true, ""));
		UnityPluginZalvovanS.showCouponView();
		UnityPluginZalvovanS.connectToChannel(3);
		UnityPluginZalvovanS.sendLog(100, 1, "pc-1", "{\"stage\":3}");
		// awaitLog waits until the log with id 100 from sendLog reaches the game server, then
		// prints it.
		print("game log kept", CoreTestSupport.awaitLog(server, 100));
		printMessages();
		server.stop();
		pages.stop();
	}

	private void billing() {
		// The second argument is JSON whose desc carries transaction id T100, the id Consume uses
		// below.
		UnityPluginZalvovanSIAP.Purchase("gem_100", "{\"desc\":{\"tID\":\"T100\",\"productCode\":\"gem_100\",\"productCount\":1}}");
		UnityPluginZalvovanSIAP.GetRemainTransactions();
		UnityPluginZalvovanSIAP.Consume("T100", true);
		printMessages();
	}

	private void wechatAndSecurity() {
		print("sendMessage", UnityPluginWechatOpenApi.sendMessage("Join my guild!"));
		print("postTextOnTimeline", UnityPluginWechatOpenApi.postTextOnTimeline("New record", "Stage 12 cleared"));
		// Input that is not Base64 shows what postImageOnTimeline returns for it.
		print("postImageOnTimeline(bad Base64)", UnityPluginWechatOpenApi.postImageOnTimeline("t", "m", "not*base64"));
		System.out.println("WeChat app holds " + WXAPIFactory.shared.size() + " shared requests");
		UnityPluginZalvovanSecurity.initSecurity("player-1", "", "");
		print("getCertValue", UnityPluginZalvovanSecurity.getCertValue("server-token"));
		UnityPluginZalvovanSecurity.detectAppFalsification(true, false);
		System.out.println("NmssSa integrity check: falsified=" + NmssSa.getInstObj().falsified);
		printMessages();
	}

	/** Crash reporter against its stand-in crash service: start, a handled exception, the upload. */
	private void crash() {
		try {
			CrashServiceServer server = new CrashServiceServer();
			// The crash service gets MHEROS constants: an API value and a report URL on this same
			// server.
			server.setConstant("MHEROS", "API", "1");
			server.setConstant("MHEROS", "report_url", server.url("/report"));
			Context c = RuntimeEnvironment.getApplication();
			if (c.getApplicationInfo().metaData == null)
				c.getApplicationInfo().metaData = new Bundle();
			// The crash reporter reads its constants URL from the metadata key crash.constantsUrl.
			c.getApplicationInfo().metaData.putString("crash.constantsUrl", server.url("/v2/commonCs/getKey"));
			// A sticky battery broadcast at 90 of 100, so any reader of ACTION_BATTERY_CHANGED
			// finds a level.
			c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 90).putExtra("scale", 100));
			CrashReportUnityPlugin.setUnityVersion(UnityPlayer.currentActivity, "2019.4.1f1");
			CrashReportUnityPlugin.initialize(UnityPlayer.currentActivity, "MHEROS");
			// One 60-second deadline covers both polling loops below.
			long end = System.currentTimeMillis() + 60000;
			// The reporter may not yet be the default uncaught exception handler when initialize
			// returns, so this polls for a handler whose class name ends with CrashReporterImpl.
			while ((Thread.getDefaultUncaughtExceptionHandler() == null
					|| !Thread.getDefaultUncaughtExceptionHandler().getClass().getName().endsWith("CrashReporterImpl"))
					&& System.currentTimeMillis() < end)
				Thread.sleep(20);
			print("CrashReportUnityPlugin.checkAPI", CrashReportUnityPlugin.checkAPI());
			CrashReportUnityPlugin.leaveBreadcrumb("host example");
			CrashReportUnityPlugin._logHandledException("host example exception", "InvalidOperationException", "Host.Run ()");
			// The handled exception is uploaded asynchronously; if no report arrives before the
			// deadline, get(0) below throws and the catch rethrows it.
			while (server.reports.isEmpty() && System.currentTimeMillis() < end)
				Thread.sleep(20);
			org.json.JSONObject report = server.reports.get(0);
			System.out.println("crash service received type " + report.get("type") + " " + report.get("exceptionName")
					+ " unityVersion " + report.get("unityVersion") + " breadcrumbs " + report.get("breadcrumbs"));
			server.stop();
		} catch (Exception e) {
			// Any failure in this section is rethrown unchecked, with the original as its cause.
			throw new IllegalStateException(e);
		}
	}

	private static void print(String call, Object result) {
		System.out.println("CallStatic " + call + " -> " + result);
	}

	private static void printMessages() {
		// Runs pending main-looper work first, so messages posted there are printed too.
		shadowOf(Looper.getMainLooper()).idle();
		for (String m : UnityPlayer.messages) {
			System.out.println("UnitySendMessage " + m);
		}
		// Clearing keeps each section's printout limited to its own messages.
		UnityPlayer.messages.clear();
	}
}
