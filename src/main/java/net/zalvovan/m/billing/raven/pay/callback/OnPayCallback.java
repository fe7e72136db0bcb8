/*
 * Callback for pay flows. PayTransaction passes the result's own numeric code as resCode.
 */
package net.zalvovan.m.billing.raven.pay.callback;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnPayCallback {
	void onPay(IAPResult result, int resCode, String purchaseData);
}
