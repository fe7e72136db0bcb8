/*
 * Builds IAPSku entries from the billing service's product details, shows an optional toast on
 * failure, logs each query through LogManager, and then answers the listener. Everything except
 * the toast runs on the calling thread.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.vending.billing.BillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONObject;

/**
 * Lists the store's products for a SkuData request; "skuids" (comma separated) narrows the list.
 */
public class SkuManager {
	/**
	 * Static, so setUseAlert affects every SkuManager.
	 */
	private static boolean useAlert = false;
	private final Context context;

	SkuManager(Context context) {
		this.context = context;
	}

	public static void setUseAlert(boolean isUsed) {
		useAlert = isUsed;
	}

	public void querySkuList(String skuDataJson, OnSkuListener listener) {
		// Declared outside the try so the log still gets the source when a later step fails. It
		// stays empty when the JSON itself is bad.
		String source = "";
		List<IAPSku> skus = new ArrayList<IAPSku>();
		IAPResult result;
		try {
			JSONObject request = new JSONObject(skuDataJson);
			source = request.optString("source");
			String ids = request.optString("skuids");
			// An empty skuids passes null. Otherwise the IDs are split on commas without trimming,
			// so "a, b" asks for "a" and " b".
			for (BillingService.Product p : BillingService.getInstance().getSkuDetails(Utility.isEmpty(ids) ? null : Arrays.asList(ids.split(",")))) {
				IAPSku sku = new IAPSku();
				sku.setItemId(p.sku);
				sku.setProductId(p.sku);
				sku.setDispName(p.title);
				// priceMicros counts millionths of a unit, so 1990000 gives "1.99", and 1000000
				// gives "1.0" because the value is a double.
				sku.setAmount(String.valueOf(p.priceMicros / 1000000.0));
				sku.setCurrencyCd(p.currency);
				sku.setCurrencySymbol(p.symbol);
				// For example, the symbol $ with the amount 1.99 gives $1.99.
				sku.setDispAmount(p.symbol + sku.getAmount());
				sku.setSource(source);
				skus.add(sku);
			}
			result = new IAPResult(IAPResponse.RESPONSE_OK);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure becomes PARAMETER_INVALIDATE, and SKUs added before it stay in the list.
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		}
		if (useAlert && !result.isSuccess()) {
			final String text = "SKU error " + result.getResponse() + " : " + result.getMessage();
			// A toast must be shown on the main looper, so it is posted there; the listener is
			// called without waiting for it.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
			});
		}
		// The log is sent even when the listener is null.
		LogManager.sendSkuLog(context, source, result, skus);
		if (listener != null)
			listener.onSku(result, skus);
	}
}
