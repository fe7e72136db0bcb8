package com.zalvovan.mherosgb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cynovia.unityplugins.UnityPluginCommon;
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
	public void run() {
		UnityPlayer.messages.clear();
		game = Robolectric.buildActivity(SRNativeActivity.class).setup();
		common();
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
