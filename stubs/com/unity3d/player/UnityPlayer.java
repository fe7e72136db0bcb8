// Stand-in for Unity's player (the host program that loads these plug-ins; not rebuilt here).
// It keeps the current activity and records every message a plug-in sends to a Unity object.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message sent, in order, as "object|method|message". */
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String object, String method, String message) {
		android.util.Log.i("UnityPlayer", object + "." + method + "(" + message + ")");
		synchronized (messages) {
			messages.add(object + "|" + method + "|" + message);
		}
	}
}
