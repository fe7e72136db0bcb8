package com.cynovia.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.mherosgb.SRNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginCommonTest {
	private ActivityController<SRNativeActivity> controller;

	/** Starts the game's activity as a fresh process would (the launch intent not yet handled). */
	private SRNativeActivity start(Intent launch) throws Exception {
		Field f = UnityPluginCommon.class.getDeclaredField("handledLaunchIntent");
		f.setAccessible(true);
		f.set(null, true);
		UnityPlayer.messages.clear();
		controller = Robolectric.buildActivity(SRNativeActivity.class, launch).setup();
		return controller.get();
	}

	private static String sent() {
		shadowOf(Looper.getMainLooper()).idle();
		String s = UnityPlayer.messages.toString().replace("Plugin Callback Object|", "");
		UnityPlayer.messages.clear();
		return s;
	}

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	@Test
	public void launchDeepLinkOnFirstResumeAndLaterOnesThroughNewIntent() throws Exception {
		start(view("myapp://com.zalvovan.mherosgb?r=abc&d=xyz").putExtra("deeplink", "dl-1"));
		assertEquals("[OnPushClicked|dl-1, OnHandleOpenUrl|{\"r\":\"abc\",\"d\":\"xyz\"}]", sent());
		controller.pause().resume();
		assertEquals("[]", sent());
		controller.newIntent(new Intent().putExtra("deeplink", "dl-2"));
		controller.newIntent(view("other://com.zalvovan.mherosgb?r=2"));
		assertEquals("[OnPushClicked|dl-2, OnHandleOpenUrl|{\"r\":\"2\"}]", sent());
	}

	@Test
	public void deepLinkNeedsViewActionUriHostAndR() throws Exception {
		start(null);
		controller.newIntent(view("myapp://com.zalvovan.mherosgb?d=xyz"));
		controller.newIntent(view("myapp://example.com?r=abc"));
		controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("myapp://com.zalvovan.mherosgb?r=abc")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW));
		controller.newIntent(view("myapp:com.zalvovan.mherosgb"));
		UnityPluginCommon.onHandleOpenUrl(null);
		assertEquals("[]", sent());
	}
}
