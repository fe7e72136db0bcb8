package net.zalvovan.m.billing.raven.helper;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

/**
 * Reads the game code and the signed-in player of the SDK session.
 */
public class NmsUtility {
	public static String getGameCode() {
		return ConfigurationImpl.getInstance().getGameCode();
	}

	public static String getPlayerID() {
		return SessionImpl.getInstance().getPlayerID();
	}
}
