/*
 * Declares the store contract. IAPFactory chooses an implementation from a store type string, and
 * GooglePlayIAP is the implementation it returns.
 */
package net.zalvovan.m.billing.raven;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;

/**
 * A store implementation. It answers through IAP.onPurchase, IAP.onGetRemainTransactions and
 * IAP.onConsumeItems.
 */
public interface IIAP {
	void getRemainTransactions(Context context, OnGetRemainTransactionsListener l);

	/**
	 * GooglePlayIAP parses purchaseJson as a JSON object and reads productId, applicationId and
	 * platformId from it. It sends transactionId to the store as the purchase payload.
	 */
	void purchase(Activity activity, String purchaseJson, long transactionId, OnPurchaseListener l);

	void consumeItems(Context context, List<Purchase> purchases, OnConsumeItemsListener l);

	/**
	 * IAPFactory compares this value, ignoring case, with the requested store type.
	 */
	String getStoreType();

	String getIapSdkVersion();
}
