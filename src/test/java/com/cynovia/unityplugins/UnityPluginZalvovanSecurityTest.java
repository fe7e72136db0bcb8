/*
 * Robolectric tests for the Unity security bridge and the NmssSa singleton it drives. One test
 * checks that the game activity's lifecycle and touch events reach NmssSa. One checks that
 * getCertValue depends on the user from initSecurity and on the token. One checks that
 * detectAppFalsification's flags decide whether the activity finishes and a toast appears. Each
 * test builds a fresh SRNativeActivity, but NmssSa is one shared instance, so tests clear or reset
 * the fields they read.
 */
package com.cynovia.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.zalvovan.mherosgb.SRNativeActivity;

import nmss.app.NmssSa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginZalvovanSecurityTest {

	/**
	 * Builds a single-pointer event at (10, 20) with down time 0; these coordinates are the pair
	 * the touch test expects in the recorded points.
	 */
	private static MotionEvent touch(int action) {
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, 20f, 0);
	}

	@Test
	public void activityEventsReachTheSdkThroughTheDispatch() {
		NmssSa sdk = NmssSa.getInstObj();
		// The singleton outlives earlier tests, so its recorded points are cleared before this
		// test counts them.
		sdk.points.clear();
		ActivityController<SRNativeActivity> c = Robolectric.buildActivity(SRNativeActivity.class).setup();
		assertSame(c.get(), sdk.activity);
		assertFalse(sdk.paused);
		c.pause();
		assertTrue(sdk.paused);
		c.resume();
		assertFalse(sdk.paused);
		c.get().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		c.get().dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE));
		assertEquals("[10.0,20.0]", sdk.points.toString());
	}

	@Test
	public void certValueFollowsTheUserAndToken() {
		Robolectric.buildActivity(SRNativeActivity.class).setup();
		// Clearing userId first makes the null result independent of whatever an earlier test left
		// in the singleton.
		NmssSa.getInstObj().userId = null;
		assertNull(UnityPluginZalvovanSecurity.getCertValue("token-1"));
		UnityPluginZalvovanSecurity.initSecurity("user-1", "ursv", "ursd");
		String cert = UnityPluginZalvovanSecurity.getCertValue("token-1");
		// The cert is expected as exactly 64 lowercase hex characters, that is 32 bytes.
		assertTrue(cert.matches("[0-9a-f]{64}"));
		assertNotEquals(cert, UnityPluginZalvovanSecurity.getCertValue("token-2"));
	}

	// The build under test has no signed APK, so the integrity check must call it falsified.
	@Test
	public void anUnverifiableAppIsFalsified() {
		ActivityController<SRNativeActivity> c = Robolectric.buildActivity(SRNativeActivity.class).setup();
		// With both flags false the app is still marked falsified, but the activity neither
		// finishes nor shows a toast; the call with both flags true does both.
		UnityPluginZalvovanSecurity.detectAppFalsification(false, false);
		assertTrue(NmssSa.getInstObj().falsified);
		assertFalse(c.get().isFinishing());
		assertNull(ShadowToast.getLatestToast());
		UnityPluginZalvovanSecurity.detectAppFalsification(true, true);
		assertTrue(c.get().isFinishing());
		assertEquals("This app has been modified.", ShadowToast.getTextOfLatestToast());
	}
}
