package com.cynovia.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared state of the Unity plug-ins: the game's activity, a main-looper Handler, and the classes
 * registered with addActivityHandler, to which the activity hands each of its events.
 */
public class Common {

	public enum RequestPermissionResult { Allowed, Denied, Requested }

	private static final List<Class<?>> handlers = new CopyOnWriteArrayList<Class<?>>();
	private static Activity activity;
	private static Handler handler;

	public static void onCreate(Activity a) {
		activity = a;
		handler = new Handler(Looper.getMainLooper());
	}

	/** Called from the static block of each plug-in class; a class registers once. */
	public static void addActivityHandler(Class<?> c) {
		if (!handlers.contains(c)) {
			handlers.add(c);
		}
	}

	/**
	 * Calls the public static method name(types) of every registered class that has one, in
	 * registration order. Returns true when any of them returned true.
	 */
	public static boolean dispatch(String name, Class<?>[] types, Object... args) {
		boolean consumed = false;
		for (Class<?> c : handlers) {
			Method m;
			try {
				m = c.getMethod(name, types);
			} catch (NoSuchMethodException e) {
				continue;
			}
			if (!Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			try {
				consumed |= Boolean.TRUE.equals(m.invoke(null, args));
			} catch (InvocationTargetException e) {
				Log.PrintError(c.getName() + "." + name + ": " + e.getCause());
			} catch (IllegalAccessException e) {
				Log.PrintStackTrace(e);
			}
		}
		return consumed;
	}

	public static Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	/**
	 * Allowed when granted; Denied when it cannot be asked for (before Android 6 permissions are
	 * granted at install). Otherwise the system asks and the answer arrives through the activity's
	 * onRequestPermissionsResult with requestCode: Requested.
	 */
	public static RequestPermissionResult requestPermission(String permission, int requestCode) {
		if (activity.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
				== PackageManager.PERMISSION_GRANTED) {
			return RequestPermissionResult.Allowed;
		}
		if (Build.VERSION.SDK_INT < 23) {
			return RequestPermissionResult.Denied;
		}
		activity.requestPermissions(new String[] { permission }, requestCode);
		return RequestPermissionResult.Requested;
	}

	public static int getDrawableResId(Context c, String name) {
		return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
	}

	/** The versionName of the app; "" when the package lookup fails. */
	public static String getBundleVersion(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getAndroidID() {
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** PNG at full quality; recycles the bitmap when asked. */
	public static byte[] bitmapToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
