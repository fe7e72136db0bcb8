/*
 * Creates a new SkuManager for the given context on every call.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

public class SkuManagerFactory {
	public static SkuManager newInstance(Context context) {
		return new SkuManager(context);
	}
}
