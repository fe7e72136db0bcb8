package com.cynovia.common;

import android.os.Build;

public class Devices {
	/** Maker and model, e.g. "Google Pixel 8". */
	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
