package net.zalvovan.m.billing.raven.impl;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.BillingService;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play store over its billing service. Each store purchase carries the console transaction
 * ID as its payload; bought purchases are kept in DataManager until they are consumed.
 */
public class GooglePlayIAP implements IIAP {
	private static final String BILLING_API_VERSION = "3";

	@Override
	public String getStoreType() {
		return StoreType.GooglePlay.getType();
	}

	@Override
	public String getIapSdkVersion() {
		return BILLING_API_VERSION;
	}

	@Override
	public void purchase(Activity activity, String purchaseJson, long transactionId, OnPurchaseListener l) {
		JSONObject request;
		try {
			request = new JSONObject(purchaseJson);
		} catch (Exception e) {
			// purchaseJson is null when the server refused the reservation.
			IAP.onPurchase(new IAPResult(IAPResponse.PARAMETER_INVALIDATE), null);
			return;
		}
		buy(activity, request.optString("productId"), transactionId, request.optString("applicationId"), request.optString("platformId"), new OnPurchaseListener() {
			@Override
			public void onPurchase(IAPResult result, Purchase purchase) {
				IAP.onPurchase(result, purchase);
			}
		});
	}

	@Override
	public void getRemainTransactions(Context context, OnGetRemainTransactionsListener l) {
		List<Purchase> purchases = new ArrayList<Purchase>();
		for (BillingService.Order order : BillingService.getInstance().getPurchases()) {
			Purchase saved = DataManager.findTransaction(context, Long.parseLong(order.payload));
			purchases.add(saved != null ? saved : toPurchase(order, "", ""));
		}
		IAP.onGetRemainTransactions(new IAPResult(IAPResponse.RESPONSE_OK), purchases);
	}

	/**
	 * Consumes the purchases with the given transaction IDs; any that the store does not hold
	 * makes the result a store error.
	 */
	@Override
	public void consumeItems(Context context, List<Purchase> purchases, OnConsumeItemsListener l) {
		ArrayList<Purchase> consumed = new ArrayList<Purchase>();
		for (Purchase p : purchases) {
			Purchase c = consume(context, Long.toString(p.getTransactionId()));
			if (c != null)
				consumed.add(c);
		}
		IAPResponse response = consumed.size() == purchases.size() ? IAPResponse.RESPONSE_OK : IAPResponse.MARKET_ERROR;
		IAP.onConsumeItems(new IAPResult(response), consumed);
	}

	/**
	 * Buys productId for the transaction and answers l with the store's result.
	 */
	public static void buy(Context context, String productId, long tid, String applicationId, String platformId, OnPurchaseListener l) {
		BillingService service = BillingService.getInstance();
		int code = service.purchase(productId, Long.toString(tid));
		Purchase purchase = null;
		IAPResponse response = IAPResponse.MARKET_ERROR;
		if (code == BillingService.RESULT_OK) {
			response = IAPResponse.RESPONSE_OK;
			for (BillingService.Order order : service.getPurchases()) {
				if (order.payload.equals(Long.toString(tid)))
					purchase = toPurchase(order, applicationId, platformId);
			}
			DataManager.saveTransaction(context, purchase);
		} else if (code == BillingService.RESULT_USER_CANCELED) {
			response = IAPResponse.PURCHASE_CANCELD;
		}
		l.onPurchase(new IAPResult(response), purchase);
	}

	/**
	 * Consumes the store purchases whose transaction ID starts with prefix.
	 */
	public static void consumePending(Context context, char prefix) {
		for (BillingService.Order order : BillingService.getInstance().getPurchases()) {
			if (order.payload.charAt(0) == prefix)
				consume(context, order.payload);
		}
	}

	/**
	 * Consumes the store purchase for the transaction ID and drops it from DataManager. Returns it,
	 * or null when the store does not hold it.
	 */
	private static Purchase consume(Context context, String tid) {
		for (BillingService.Order order : BillingService.getInstance().getPurchases()) {
			if (order.payload.equals(tid) && BillingService.getInstance().consume(order.token) == BillingService.RESULT_OK) {
				Purchase removed = DataManager.removeTransaction(context, toPurchase(order, "", ""));
				return removed != null ? removed : toPurchase(order, "", "");
			}
		}
		return null;
	}

	private static Purchase toPurchase(BillingService.Order order, String applicationId, String platformId) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("transactionId", Long.parseLong(order.payload));
			obj.put("transactionIdOnMarket", order.orderId);
			obj.put("productId", order.product.sku);
			obj.put("storeType", StoreType.GooglePlay.getType());
			obj.put("amountMicros", order.product.priceMicros);
			obj.put("currencyCode", order.product.currency);
			obj.put("applicationId", applicationId);
			obj.put("adid", Utility.getADID());
			obj.put("platformId", platformId);
			obj.put("sdkVersion", IAP.getVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new PurchaseImpl(obj);
	}
}
