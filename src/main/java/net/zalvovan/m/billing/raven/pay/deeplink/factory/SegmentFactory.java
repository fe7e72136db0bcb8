/*
 * Picks the deep link segment for a URI host, ignoring case.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.factory;

import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.pay.deeplink.PurchaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.SkuListSegment;
import net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants;

public class SegmentFactory {
	/**
	 * Returns null for a host with no segment.
	 */
	public static ISegment newInstance(String host) {
		// Calling equalsIgnoreCase on the constant means a null host falls through to null instead
		// of throwing.
		if (ProxyConstants.DEEPLINK_SEGMENT__PURCHASE.equalsIgnoreCase(host))
			return new PurchaseSegment();
		if (ProxyConstants.DEEPLINK_SEGMENT__SKULIST.equalsIgnoreCase(host))
			return new SkuListSegment();
		return null;
	}
}
