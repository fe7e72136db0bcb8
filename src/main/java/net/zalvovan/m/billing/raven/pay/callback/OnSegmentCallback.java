/*
 * Callback for a deep link segment that receives a result and reply values. SkuListSegment passes
 * a null map on exceptions.
 */
package net.zalvovan.m.billing.raven.pay.callback;

import java.util.Map;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnSegmentCallback {
	void onSegment(IAPResult result, Map<String, String> response);
}
