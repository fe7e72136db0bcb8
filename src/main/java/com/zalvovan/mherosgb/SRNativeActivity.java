package com.zalvovan.mherosgb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.cynovia.common.Common;
import com.cynovia.common.Log;
import com.unity3d.player.UnityPlayer;

/**
 * The game's activity and the start of the plug-ins: it makes itself Unity's current activity,
 * loads the plug-in classes (each registers with Common.addActivityHandler) and hands every
 * activity event to the registered classes' public static method of the same name and arguments.
 */
public class SRNativeActivity extends Activity {

	/** Plug-in classes loaded at start; a name not in this build is skipped. */
	private static final String[] PLUGINS = {
			"com.cynovia.unityplugins.UnityPluginCommon",
			"com.cynovia.unityplugins.UnityPluginZalvovanS",
			"com.cynovia.unityplugins.UnityPluginZalvovanSIAP",
			"com.cynovia.unityplugins.UnityPluginZalvovanSecurity",
			"com.cynovia.unityplugins.UnityPluginGooglePlus",
			"com.cynovia.unityplugins.UnityPluginWechatOpenApi",
	};

	private static final Class<?>[] NONE = {};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		Log.onCreate(this);
		Common.onCreate(this);
		for (String name : PLUGINS) {
			try {
				Common.addActivityHandler(Class.forName(name));
			} catch (ClassNotFoundException e) {
				Log.Print("plug-in not in this build: " + name);
			}
		}
		Common.dispatch("create", NONE);
		Common.dispatch("create", new Class<?>[] { Activity.class }, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Common.dispatch("onStart", NONE);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Common.dispatch("onRestart", NONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Common.dispatch("onResume", NONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Common.dispatch("onPause", NONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Common.dispatch("onStop", NONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Common.dispatch("onDestroy", NONE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		Common.dispatch("onNewIntent", new Class<?>[] { Intent.class }, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Common.dispatch("onActivityResult", new Class<?>[] { int.class, int.class, Intent.class },
				requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (!Common.dispatch("onRequestPermissionsResult", new Class<?>[] { int.class, String[].class, int[].class },
				requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/** Every touch, before the views (Unity's among them) consume it, goes to onTouchEvent(MotionEvent). */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Common.dispatch("onTouchEvent", new Class<?>[] { MotionEvent.class }, event);
		return super.dispatchTouchEvent(event);
	}
}
