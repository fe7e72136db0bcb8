/*
 * Callback for fraud outcomes that carries only an IAPResult.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnFraudListener {
	void onFraud(IAPResult result);
}
