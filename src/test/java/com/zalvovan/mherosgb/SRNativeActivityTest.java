/*
 * Robolectric tests for how SRNativeActivity passes its lifecycle, intent, result, permission and
 * touch events to classes registered with Common. Recorder is such a class: its static methods
 * append strings to a shared list. The first test drives a full activity lifecycle through an
 * ActivityController and compares the recorded order against one expected string. The second test
 * checks which UnityPlugin classes are in Common's handler list after setup.
 */
package com.zalvovan.mherosgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cynovia.common.Common;
import com.cynovia.unityplugins.UnityPluginCommon;
import com.cynovia.unityplugins.UnityPluginGooglePlus;
import com.cynovia.unityplugins.UnityPluginKakao;
import com.cynovia.unityplugins.UnityPluginThirdParty;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SRNativeActivityTest {

	/** A plug-in as the first commit writes them: public static methods named after the events. */
	public static class Recorder {
		/**
		 * Static and shared by every test in the class, so the test clears it before it registers
		 * Recorder.
		 */
		static final List<String> events = new ArrayList<String>();

		public static void create() { events.add("create"); }
		/**
		 * Records whether the activity it receives is UnityPlayer.currentActivity; the expected
		 * sequence needs "create:true".
		 */
		public static void create(Activity a) { events.add("create:" + (a == UnityPlayer.currentActivity)); }
		public static void onStart() { events.add("onStart"); }
		public static void onResume() { events.add("onResume"); }
		public static void onPause() { events.add("onPause"); }
		public static void onStop() { events.add("onStop"); }
		public static void onRestart() { events.add("onRestart"); }
		public static void onDestroy() { events.add("onDestroy"); }
		public static void onNewIntent(Intent i) { events.add("onNewIntent:" + i.getAction()); }
		public static void onActivityResult(int req, int res, Intent i) { events.add("onActivityResult:" + req + "," + res); }
		/**
		 * Returns true only for request code 7, so the test can check that Common.dispatch hands
		 * back the plug-in's boolean: 7 gives true and 8 gives false.
		 */
		public static boolean onRequestPermissionsResult(int req, String[] p, int[] g) { return req == 7; }
		public static void onTouchEvent(MotionEvent e) { events.add("onTouchEvent:" + e.getX()); }
		/**
		 * An instance method with an int parameter. The expected sequence has no "wrong" entry, so
		 * dispatch must pass over it.
		 */
		public void onPause(int instanceMethodIsSkipped) { events.add("wrong"); }
	}

	@Test
	public void handsEveryActivityEventToRegisteredClasses() {
		Recorder.events.clear();
		Common.addActivityHandler(Recorder.class);
		// Recorder is registered a second time. Each event still appears once in the expected
		// string, so a duplicate registration must not double the calls.
		Common.addActivityHandler(Recorder.class);
		ActivityController<SRNativeActivity> c = Robolectric.buildActivity(SRNativeActivity.class).setup();
		assertSame(c.get(), UnityPlayer.currentActivity);
		c.newIntent(new Intent("x"));
		c.get().onActivityResult(3, Activity.RESULT_OK, null);
		// A touch at x = 10 is expected to be recorded as "onTouchEvent:10.0".
		c.get().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 20f, 0));
		// The second cycle checks that onRestart is forwarded, followed by onStart and onResume.
		c.pause().stop().restart().resume().pause().stop().destroy();
		// Activity.RESULT_OK is -1 in Android, which is why the result reads "3,-1".
		assertEquals("[create, create:true, onStart, onResume, onNewIntent:x, onActivityResult:3,-1,"
				+ " onTouchEvent:10.0, onPause, onStop, onRestart, onStart, onResume, onPause, onStop, onDestroy]",
				Recorder.events.toString());
		// The intent passed through newIntent must become the activity's current intent.
		assertEquals("x", c.get().getIntent().getAction());
		assertTrue(Common.dispatch("onRequestPermissionsResult", new Class<?>[] { int.class, String[].class, int[].class },
				7, new String[0], new int[0]));
		assertFalse(Common.dispatch("onRequestPermissionsResult", new Class<?>[] { int.class, String[].class, int[].class },
				8, new String[0], new int[0]));
	}

	@Test
	public void startLoadsAndRegistersThePlugInsOfTheBuild() {
		Robolectric.buildActivity(SRNativeActivity.class).setup();
		// Reads Common's private static "handlers" list by reflection.
		List<Class<?>> registered = ReflectionHelpers.getStaticField(Common.class, "handlers");
		assertTrue(registered.containsAll(Arrays.asList(UnityPluginCommon.class, UnityPluginGooglePlus.class)));
		// Kakao and ThirdParty must not be registered in this build. The calls below still expect
		// their static methods to return false.
		assertFalse(registered.contains(UnityPluginKakao.class) || registered.contains(UnityPluginThirdParty.class));
		assertFalse(UnityPluginGooglePlus.isConnected());
		assertFalse(UnityPluginKakao.sendLinkMessage("t", "d", 1, 1, "a", "b", "c", "d", "e", "f", "g"));
	}
}
