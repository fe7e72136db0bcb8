package net.zalvovan.m.billing.raven.helper;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

/**
 * Reads the game code and the signed-in player of the SDK session. Without a session (no
 * activity set yet) the game code is null.
 */
public class NmsUtility {
	public static String getGameCode() {
		if (ActivityManager.getInstance().getApplicationContext() == null)
			return null;
		return ConfigurationImpl.getInstance().getGameCode();
	}

	public static String getPlayerID() {
		return SessionImpl.getInstance().getPlayerID();
	}
}
