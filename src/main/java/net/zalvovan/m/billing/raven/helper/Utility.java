package net.zalvovan.m.billing.raven.helper;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.atomic.AtomicLong;

import net.zalvovan.m.billing.raven.refer.IAP;

public class Utility {
	private static final AtomicLong lastId = new AtomicLong();
	private static volatile String adid = "";

	public static boolean isDevZone() {
		return "dev".equals(IAP.getZone());
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The current time in milliseconds, raised when needed so that no two calls get the same ID.
	 */
	public static long generateTransactionId() {
		while (true) {
			long last = lastId.get();
			long next = Math.max(System.currentTimeMillis(), last + 1);
			if (lastId.compareAndSet(last, next))
				return next;
		}
	}

	public static String getADID() {
		return adid;
	}

	/**
	 * Reads the advertising ID off the calling thread; getADID gives "" until it is known.
	 */
	public static void initADID(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				try {
					adid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
