// Stand-in for the game-center report library's ZSIMInfo (outside code that can't be had): the
// device id is the SHA-1 hex of the Android id, "" when there is none.
package com.wali.gamecenter.report.utils;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

public class ZSIMInfo {
	public static String getSha1DeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.isEmpty()) {
			return "";
		}
		try {
			return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(id.getBytes("UTF-8"))));
		} catch (Exception e) {
			return "";
		}
	}
}
