/*
 * Gathers device facts: a DeviceInfo built from the context's current locale, and the device's
 * first IPv4 address that is not a loopback one.
 */
package net.zalvovan.m.billing.raven.helper;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceManager {
	public static DeviceInfo getDeviceInfo(Context context) {
		// DeviceInfo joins the primary locale's language and country with an underscore, so
		// English in the US gives en_US.
		return new DeviceInfo(context.getResources().getConfiguration().locale);
	}

	/**
	 * The first IPv4 address that is not a loopback one, or "" when there is none.
	 */
	public static String getLocalIpAddress() {
		try {
			// Interfaces and addresses are visited in the order the platform lists them, so that
			// order decides which address wins.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address)
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {
			// Any failure falls through to the empty string.
			e.printStackTrace();
		}
		return "";
	}
}
