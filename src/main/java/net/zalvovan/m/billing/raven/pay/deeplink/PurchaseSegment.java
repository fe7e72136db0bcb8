/*
 * Turns a purchase deep link into TransactionData, runs it through PayTransaction's pay flow, and
 * replies with the product code. convertQueryToObject must run first, because execute casts its
 * non-null result. execute also needs an Activity as its context.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

/**
 * nmiap...://purchase?gameCode=&storeType=&playerId=&productCode=[&worldId=]: buys the product and
 * answers with its productCode.
 */
public class PurchaseSegment extends BaseSegment {
	@Override
	public Object convertQueryToObject(Map<String, String> params) {
		String gameCode = params.get(ProxyConstants.DEEPLINK_QSTR__GAME_CD);
		String storeType = params.get(ProxyConstants.DEEPLINK_QSTR__STORE_TYPE);
		String playerId = params.get(ProxyConstants.DEEPLINK_QSTR__PID);
		String itemId = params.get(ProxyConstants.DEEPLINK_QSTR__ITEM_ID);
		// All four values are required, and an empty value counts as missing, so a bare
		// productCode= returns null.
		if (Utility.isEmpty(gameCode) || Utility.isEmpty(storeType) || Utility.isEmpty(playerId) || Utility.isEmpty(itemId))
			return null;
		// The platform is always the NM code; the link cannot choose it.
		TransactionData data = new TransactionData(storeType, gameCode, playerId, ProxyConstants.PAY_PLATFORM_CODE__NM);
		data.setItemId(itemId);
		// The deep link mode makes startPayFlow use the deep link transaction ID prefix, not the
		// refund one.
		data.setModeFlag(ProxyConstants.MODE_FLAG__DEEPLINK);
		// worldId is optional, and an empty value leaves the world unset.
		if (!Utility.isEmpty(params.get(ProxyConstants.DEEPLINK_QSTR__WID)))
			data.setWorldId(params.get(ProxyConstants.DEEPLINK_QSTR__WID));
		return data;
	}

	@Override
	public void execute(Context context, Object data, Map<String, String> params, final OnSegmentCallback callback) {
		final TransactionData transaction = (TransactionData) data;
		// The cast throws ClassCastException when the context is not an Activity. The environment
		// is built with no front URL, since only the pay flow runs.
		PayTransaction.newInstance(new PayEnvironment.Builder().build(context)).startPayFlow((Activity) context, transaction, new OnPayCallback() {
			@Override
			public void onPay(IAPResult result, int resCode, String purchaseData) {
				Map<String, String> response = new HashMap<String, String>();
				// The reply echoes the requested product code whether or not the purchase
				// succeeded; the result carries the outcome.
				response.put(ProxyConstants.DEEPLINK_QSTR__ITEM_ID, transaction.getItemId());
				callback.onSegment(result, response);
			}
		});
	}
}
