/*
 * Robolectric tests for the static helpers of UnityPluginCommon, run against a real
 * SRNativeActivity. Each test launches the activity with start, calls the plug-in, and then either
 * idles the main looper or reads what reached Unity through sent. sent idles, strips the callback
 * object name and clears the list. Plug-in statics and UnityPlayer.messages outlive a single test,
 * so start resets both before it builds the activity. Robolectric shadows of telephony,
 * connectivity, memory, location, package and permission services steer each branch the tests
 * check.
 */
package com.cynovia.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cynovia.common.Devices;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.mherosgb.SRNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginCommonTest {
	/**
	 * Kept so that tests can drive later lifecycle steps, such as pause, resume and newIntent, on
	 * the activity start built.
	 */
	private ActivityController<SRNativeActivity> controller;

	/** Starts the game's activity as a fresh process would (the launch intent not yet handled). */
	private SRNativeActivity start(Intent launch) throws Exception {
		// handledLaunchIntent is static and survives earlier tests, so it is set to true by
		// reflection before every launch; with that value the first test expects the launch intent
		// to reach Unity on the first resume.
		Field f = UnityPluginCommon.class.getDeclaredField("handledLaunchIntent");
		f.setAccessible(true);
		f.set(null, true);
		// Messages sent to Unity collect in a static list, so it is emptied here; otherwise one
		// test would see another test's callbacks.
		UnityPlayer.messages.clear();
		// setup runs create, start and resume, so the plug-in has handled the launch intent by the
		// time this returns.
		controller = Robolectric.buildActivity(SRNativeActivity.class, launch).setup();
		return controller.get();
	}

	/** Runs what the plug-in posted to the UI thread and returns what Unity received since. */
	private static String sent() {
		// Callbacks are posted to the main looper, so it is idled first; otherwise the list could
		// still be empty.
		idle();
		// Each entry starts with the receiving object's name; removing it leaves "method|payload",
		// e.g. "OnPushClicked|dl-1".
		String s = UnityPlayer.messages.toString().replace("Plugin Callback Object|", "");
		UnityPlayer.messages.clear();
		return s;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	@Test
	public void launchDeepLinkOnFirstResumeAndLaterOnesThroughNewIntent() throws Exception {
		// The "deeplink" extra and the VIEW URI both count: OnPushClicked comes first, then the
		// query parameters as a JSON object in query order, r before d.
		start(view("myapp://com.zalvovan.mherosgb?r=abc&d=xyz").putExtra("deeplink", "dl-1"));
		assertEquals("[OnPushClicked|dl-1, OnHandleOpenUrl|{\"r\":\"abc\",\"d\":\"xyz\"}]", sent());
		// A later resume without a new intent sends nothing, so the launch intent is reported only
		// once.
		controller.pause().resume();
		assertEquals("[]", sent());
		// Later intents arrive through newIntent; an extra without data still yields
		// OnPushClicked, and the scheme of a VIEW URI is not checked, only its host and r.
		controller.newIntent(new Intent().putExtra("deeplink", "dl-2"));
		controller.newIntent(view("other://com.zalvovan.mherosgb?r=2"));
		assertEquals("[OnPushClicked|dl-2, OnHandleOpenUrl|{\"r\":\"2\"}]", sent());
	}

	@Test
	public void deepLinkNeedsViewActionUriHostAndR() throws Exception {
		start(null);
		// Each intent here misses one condition: no r parameter, a different host, the SEND
		// action, no data, and an opaque URI without a host; a direct null call must send nothing
		// too.
		controller.newIntent(view("myapp://com.zalvovan.mherosgb?d=xyz"));
		controller.newIntent(view("myapp://example.com?r=abc"));
		controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("myapp://com.zalvovan.mherosgb?r=abc")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW));
		controller.newIntent(view("myapp:com.zalvovan.mherosgb"));
		UnityPluginCommon.onHandleOpenUrl(null);
		assertEquals("[]", sent());
	}

	@Test
	public void openWebAndOpenWebWithTitleStartABrowser() throws Exception {
		SRNativeActivity a = start(null);
		UnityPluginCommon.openWeb("https://a.example/x");
		// The title and close label are not checked; the call still starts a plain VIEW intent for
		// the URL.
		UnityPluginCommon.openWebWithTitle("https://b.example/y", "title", "close");
		idle();
		// The URLs are checked in reverse call order, the order in which the shadow hands started
		// activities back.
		for (String url : new String[] { "https://b.example/y", "https://a.example/x" }) {
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(url, i.getDataString());
		}
	}

	@Test
	public void clipboardAndScreenOn() throws Exception {
		SRNativeActivity a = start(null);
		UnityPluginCommon.copyToClipboard("code-123");
		UnityPluginCommon.keepScreenOn(true);
		idle();
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code-123", cm.getPrimaryClip().getItemAt(0).getText().toString());
		// FLAG_KEEP_SCREEN_ON is one bit in the window flags, so it is masked out; true sets it
		// and false clears it again.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		UnityPluginCommon.keepScreenOn(false);
		idle();
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void advertisingIdIsKeptForTheDevice() throws Exception {
		start(null);
		String id = UnityPluginCommon.getAdvertisingId();
		// 36 characters is the hyphenated UUID text form, 32 hex digits and four hyphens.
		assertEquals(36, id.length());
		// A second call returns the same id, so the value is kept rather than drawn anew.
		assertEquals(id, UnityPluginCommon.getAdvertisingId());
		assertFalse(UnityPluginCommon.isLimitAdTrackingEnable());
	}

	@Test
	public void idsFromAndroidId() throws Exception {
		SRNativeActivity a = start(null);
		// Before ANDROID_ID is set, getDeviceID returns the four-letter string "null", not a null
		// reference.
		assertEquals("null", UnityPluginCommon.getDeviceID());
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		assertEquals("a1b2c3d4e5f60718", UnityPluginCommon.getAndroidId());
		assertEquals("a1b2c3d4e5f60718", UnityPluginCommon.getDeviceID());
		// getUUID is fixed for a given ANDROID_ID, so the same id always yields this exact text.
		assertEquals("ffffffff-863b-0bee-ffff-ffff863b0bee", UnityPluginCommon.getUUID());
		String uuid2 = UnityPluginCommon.getUUID2();
		// The first 32 characters of getUUID2 are the md5 hex of "0,0," + ANDROID_ID + device
		// name; the whole value is 65 characters, leaving 33 after the hash.
		assertEquals(UnityPluginCommon.md5("0,0,a1b2c3d4e5f60718" + Devices.getDeviceName()), uuid2.substring(0, 32));
		assertEquals(65, uuid2.length());
		// md5 gives 32 lowercase hex digits, and does so for empty input as well.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", UnityPluginCommon.md5(""));
	}

	@Test
	public void uuidFallbacksForTheEmulatorIdAndCache() throws Exception {
		SRNativeActivity a = start(null);
		// With this ANDROID_ID, getUUID stores its value in the "devicePrefs" preferences under
		// "device_id", and getUUID2 puts "0" in place of the id.
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		String stored = UnityPluginCommon.getUUID();
		assertEquals(stored, a.getSharedPreferences("devicePrefs", 0).getString("device_id", null));
		String uuid2 = UnityPluginCommon.getUUID2();
		assertEquals(UnityPluginCommon.md5("0,0,0" + Devices.getDeviceName()), uuid2.substring(0, 32));
		// An empty ANDROID_ID still returns the stored value.
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		assertEquals(stored, UnityPluginCommon.getUUID());
		// getUUID2 is not worked out again when ANDROID_ID changes; the first result is kept.
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		assertEquals(uuid2, UnityPluginCommon.getUUID2());
	}

	@Test
	public void appAndDeviceInfo() throws Exception {
		SRNativeActivity a = start(null);
		TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperatorName("Operator");
		// The product name and the app id are both expected to be "mherosgb" in this build.
		assertEquals("mherosgb", UnityPluginCommon.getProductName());
		assertEquals("1.0", UnityPluginCommon.getBundleVersion());
		assertEquals("mherosgb", UnityPluginCommon.getAppId());
		assertEquals("Operator", UnityPluginCommon.getTelecomOperatorName());
		assertEquals(java.util.Locale.getDefault().toString(), UnityPluginCommon.getLanguage());
		assertEquals(android.os.Build.VERSION.SDK_INT, UnityPluginCommon.getSDKVersion());
		// The MAC address comes back as this fixed string.
		assertEquals("02:00:00:00:00:00", UnityPluginCommon.getMacAddress());
		// The regex accepts an empty string, a GHz value with an optional fraction such as
		// "1.8GHz", or a whole MHz value such as "800MHz".
		assertTrue(UnityPluginCommon.getProcessPrequency().matches("|\\d+(\\.\\d+)?GHz|\\d+MHz"));
		// The cache path is the app's external files directory, not its cache directory.
		assertEquals(a.getExternalFilesDir(null).getAbsolutePath(), UnityPluginCommon.getCachePath());
		assertEquals(a.getFilesDir().getAbsolutePath(), UnityPluginCommon.getInternalFilesDir());
	}

	@Test
	public void countryFromSimThenNetworkThenLocale() throws Exception {
		SRNativeActivity a = start(null);
		TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		// With both ISO codes empty, getCountry falls back to the default locale's country; a
		// network code then wins over the locale, and a SIM code wins over both.
		shadowOf(tm).setSimCountryIso("");
		shadowOf(tm).setNetworkCountryIso("");
		assertEquals(java.util.Locale.getDefault().getCountry(), UnityPluginCommon.getCountry());
		shadowOf(tm).setNetworkCountryIso("jp");
		assertEquals("jp", UnityPluginCommon.getCountry());
		shadowOf(tm).setSimCountryIso("kr");
		assertEquals("kr", UnityPluginCommon.getCountry());
	}

	@Test
	public void networkTypeAndConnection() throws Exception {
		SRNativeActivity a = start(null);
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		String[] expected = { "WIFI", "LTE", "2G", "3G" };
		// Each pair is a connectivity type and a telephony subtype: WIFI is named by type, while
		// for mobile the subtype picks the name, LTE as "LTE", EDGE as "2G" and UMTS as "3G".
		int[][] networks = { { ConnectivityManager.TYPE_WIFI, 0 }, { ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE }, { ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS } };
		for (int i = 0; i < expected.length; i++) {
			NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networks[i][0], networks[i][1], true, true);
			// The type name is set directly on the fake NetworkInfo so that getTypeName reports
			// WIFI or MOBILE along with the type.
			ReflectionHelpers.setField(ni, "mTypeName", i == 0 ? "WIFI" : "MOBILE");
			shadowOf(cm).setActiveNetworkInfo(ni);
			assertEquals(expected[i], UnityPluginCommon.getNetworkType());
		}
		assertTrue(UnityPluginCommon.isNetworkConnected());
		// With no active network, isNetworkConnected is false and getNetworkType returns an empty
		// string.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(UnityPluginCommon.isNetworkConnected());
		assertEquals("", UnityPluginCommon.getNetworkType());
	}

	@Test
	public void memory() throws Exception {
		SRNativeActivity a = start(null);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// These three values come back unchanged through the plug-in's getters.
		mi.availMem = 5000;
		mi.threshold = 100;
		mi.lowMemory = true;
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		assertEquals(5000, UnityPluginCommon.getAvailableMemory());
		assertEquals(100, UnityPluginCommon.getMemoryThreshold());
		assertTrue(UnityPluginCommon.isLowMemory());
		// Used and free memory are not taken from MemoryInfo, so only their signs are checked.
		assertTrue(UnityPluginCommon.GetUsedMemory() > 0 && UnityPluginCommon.GetFreeMemory() > 0);
		assertTrue(UnityPluginCommon.GetRealtimeSinceStartupTick() >= 0);
	}

	@Test
	public void activityIndicatorShownOnceAndHidden() throws Exception {
		SRNativeActivity a = start(null);
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		// A second show call adds no second overlay, and a second hide call has no effect once the
		// overlay is gone.
		UnityPluginCommon.showActivityIndicator(true);
		UnityPluginCommon.showActivityIndicator(true);
		idle();
		assertEquals(1, content.getChildCount());
		// The overlay is a RelativeLayout added to the content view, with a ProgressBar as its
		// first child.
		assertTrue(((RelativeLayout) content.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
		UnityPluginCommon.showActivityIndicator(false);
		UnityPluginCommon.showActivityIndicator(false);
		idle();
		assertEquals(0, content.getChildCount());
	}

	@Test
	public void showExitNeedsThreePartsAndItsPositiveButtonFinishes() throws Exception {
		SRNativeActivity a = start(null);
		// The argument is split on '&' into message, positive label and negative label; with only
		// two parts no dialog is shown.
		UnityPluginCommon.showExit("Quit?&Yes");
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		UnityPluginCommon.showExit("Quit?&Yes&No");
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit?", shadowOf(d).getMessage().toString());
		assertEquals("No", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The negative button only dismisses the dialog; the activity keeps running.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(a.isFinishing());
		// A fourth part is ignored, and the positive button finishes the activity.
		UnityPluginCommon.showExit("Quit?&Yes&No&ignored");
		idle();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Yes", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void alertAndToast() throws Exception {
		start(null);
		UnityPluginCommon.showAlert("Server down");
		UnityPluginCommon.showToast("Saved", 0);
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Server down", shadowOf(d).getMessage().toString());
		// The alert cannot be cancelled, so it has to be closed with a button.
		assertFalse(shadowOf(d).isCancelable());
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void localNotificationOpensTheGame() throws Exception {
		SRNativeActivity a = start(null);
		UnityPluginCommon.localNotification("Energy", "Full");
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under id 1, with its small icon taken from the "app_icon"
		// drawable.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Full", shadowOf(n).getContentText().toString());
		assertEquals(a.getResources().getIdentifier("app_icon", "drawable", a.getPackageName()), n.getSmallIcon().getResId());
		// The content intent is a launcher intent for SRNativeActivity, so tapping the
		// notification opens the game.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SRNativeActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void packetKey() throws Exception {
		start(null);
		// The key starts empty, the last set value wins, and a longer key replaces a shorter one
		// in full.
		assertEquals("", UnityPluginCommon.getPacketKey());
		UnityPluginCommon.setPacketKey("key1");
		UnityPluginCommon.setPacketKey("key2");
		assertEquals("key2", UnityPluginCommon.getPacketKey());
		UnityPluginCommon.setPacketKey("longer-key");
		assertEquals("longer-key", UnityPluginCommon.getPacketKey());
	}

	@Test
	public void appInstalledByType() throws Exception {
		SRNativeActivity a = start(null);
		// Only these two packages are installed, so at most two of the seven app types can be
		// found.
		for (String p : new String[] { "com.whatsapp", "com.kakao.story" }) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = p;
			shadowOf(a.getPackageManager()).installPackage(pi);
		}
		StringBuilder got = new StringBuilder();
		for (int t = 0; t <= 6; t++) {
			got.append(UnityPluginCommon.isAppInstalled(t) ? 1 : 0);
		}
		// Only types 0 and 5 match the installed packages; the other five types check packages
		// that are missing.
		assertEquals("1000010", got.toString());
	}

	private static ShadowLocationManager location(SRNativeActivity a) {
		ShadowLocationManager lm = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
		// Enables the network provider, the one that the at() fixes below come from.
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return lm;
	}

	private static Location at(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void locationWhenPermissionGranted() throws Exception {
		SRNativeActivity a = start(null);
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager lm = location(a);
		UnityPluginCommon.TryGetLocation();
		idle();
		// Only the first fix is reported; the plug-in stops listening after it, so the second fix
		// sends nothing.
		lm.simulateLocation(at(37.5, 127));
		lm.simulateLocation(at(1, 2));
		assertEquals("[OnGetLocation|{\"latitude\":37.5,\"longitude\":127}]", sent());
		// With the provider off, the request fails at once with a fixed error message.
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		UnityPluginCommon.TryGetLocation();
		assertEquals("[OnGetLocationFailed|{\"error\":\"unable to get device's position\"}]", sent());
	}

	@Test
	public void locationAsksForPermissionAndFollowsTheAnswer() throws Exception {
		SRNativeActivity a = start(null);
		ShadowLocationManager lm = location(a);
		String[] perms = { Manifest.permission.ACCESS_COARSE_LOCATION };
		// Without the permission nothing is sent yet; the plug-in asks for it with request code
		// 1234.
		UnityPluginCommon.TryGetLocation();
		assertEquals("[]", sent());
		assertEquals(1234, shadowOf(a).getLastRequestedPermission().requestCode);
		// A denial is answered with OnGetLocationFailed and an empty error.
		a.onRequestPermissionsResult(1234, perms, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("[OnGetLocationFailed|{\"error\":\"\"}]", sent());
		// A fresh launch resets plug-in state before the granted case is tried.
		a = start(null);
		UnityPluginCommon.TryGetLocation();
		idle();
		shadowOf(a.getApplication()).grantPermissions(perms);
		// Once the permission is granted, the pending request goes on and the next fix reaches
		// Unity.
		a.onRequestPermissionsResult(1234, perms, new int[] { PackageManager.PERMISSION_GRANTED });
		lm.simulateLocation(at(-33.25, 151.5));
		assertEquals("[OnGetLocation|{\"latitude\":-33.25,\"longitude\":151.5}]", sent());
	}
}
