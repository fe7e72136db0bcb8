package com.zalvovan.mherosgb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cynovia.unityplugins.UnityPluginCommon;
import com.cynovia.unityplugins.UnityPluginZalvovanS;
import com.zalvovan.CoreTestSupport;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.server.GameServer;
import com.zalvovan.stub.WebPageServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Unity's part: starts the game's activity, calls the plug-ins' static methods the way a
 * Unity script does (AndroidJavaClass.CallStatic), and prints what they return and what they sent
 * back through UnitySendMessage. Run it with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	private ActivityController<SRNativeActivity> game;

	@Test
	public void run() throws Exception {
		UnityPlayer.messages.clear();
		game = Robolectric.buildActivity(SRNativeActivity.class).setup();
		common();
		zalvovanS();
	}

	private void common() {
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
		UnityPluginCommon.setPacketKey("packet-key");
		print("getPacketKey", UnityPluginCommon.getPacketKey());
		printMessages();
	}

	/** The publisher SDK's bridge against the game server and web page stand-ins. */
	private void zalvovanS() throws Exception {
		CoreTestSupport.resetSession();
		final GameServer server = CoreTestSupport.startServer();
		WebPageServer pages = new WebPageServer();
		server.putUrl("dev", "couponUrl", pages.addPage("/coupon", "Coupon"));
		UnityPluginZalvovanS.setLanguage("ko");
		UnityPluginZalvovanS.setZone("dev");
		CoreTestSupport.await(() -> SessionImpl.getInstance().getUrl("couponUrl") != null);
		UnityPluginZalvovanS.signIn();
		CoreTestSupport.await(() -> UnityPlayer.messages.size() >= 2);
		print("getPlayerId", UnityPluginZalvovanS.getPlayerId());
		print("getGameToken", UnityPluginZalvovanS.getGameToken());
		print("getCountryCode", UnityPluginZalvovanS.getCountryCode());
		print("getChannelId(7)", UnityPluginZalvovanS.getChannelId(7));
		print("getSessionId", UnityPluginZalvovanS.getSessionId());
		UnityPluginZalvovanS.setUsePushNotification(true);
		shadowOf(Looper.getMainLooper()).idle();
		print("GetPushRegistrationId", UnityPluginZalvovanS.GetPushRegistrationId());
		print("setLocalNotification", UnityPluginZalvovanS.setLocalNotification(60, "come back", 7, true, ""));
		UnityPluginZalvovanS.showCouponView();
		UnityPluginZalvovanS.connectToChannel(3);
		UnityPluginZalvovanS.sendLog(100, 1, "pc-1", "{\"stage\":3}");
		print("game log kept", CoreTestSupport.awaitLog(server, 100));
		printMessages();
		server.stop();
		pages.stop();
	}

	private static void print(String call, Object result) {
		System.out.println("CallStatic " + call + " -> " + result);
	}

	private static void printMessages() {
		shadowOf(Looper.getMainLooper()).idle();
		for (String m : UnityPlayer.messages) {
			System.out.println("UnitySendMessage " + m);
		}
		UnityPlayer.messages.clear();
	}
}
