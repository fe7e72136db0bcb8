package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.GooglePlayIAP;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

/**
 * Store purchases made from PayView and deep links. Their transaction IDs start with the mode's
 * prefix digit, so the remain flow can find the ones left pending by an earlier visit.
 */
public class PayTransaction {
	private PayEnvironment environment;

	private PayTransaction(PayEnvironment environment) {
		this.environment = environment;
	}

	public static PayTransaction newInstance(PayEnvironment environment) {
		return new PayTransaction(environment);
	}

	/**
	 * Consumes the pending store purchases whose transaction ID starts with the prefix.
	 */
	public void startRemainFlow(Activity activity, TransactionData data, char prefix, OnPayCallback callback) {
		GooglePlayIAP.consumePending(activity, prefix);
		callback.onPay(new IAPResult(IAPResponse.RESPONSE_OK), IAPResponse.RESPONSE_OK.getResponse(), null);
	}

	/**
	 * Buys data's item. A bought item stays pending until the next remain flow.
	 */
	public void startPayFlow(Activity activity, TransactionData data, final OnPayCallback callback) {
		char prefix = ProxyConstants.MODE_FLAG__FRAUD.equals(data.getModeFlag()) ? ProxyConstants.PAY_TID_PREFIX__REFUND : ProxyConstants.PAY_TID_PREFIX__DEEPLINK;
		long tid = Long.parseLong(prefix + Long.toString(Utility.generateTransactionId()));
		GooglePlayIAP.buy(activity, data.getItemId(), tid, data.getGameCode(), data.getPlatformId(), new OnPurchaseListener() {
			@Override
			public void onPurchase(IAPResult result, Purchase purchase) {
				callback.onPay(result, result.getResponse(), null);
			}
		});
	}

	@Override
	public void finalize() {
		environment = null;
	}
}
