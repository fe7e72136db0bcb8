/*
 * Holds one purchase as plain fields and converts it to and from JSON. The JSON constructor and
 * the static getJSONObject use the same ten keys, so JSON written by getJSONObject reads back into
 * equal fields. GooglePlayIAP builds its purchases with these same keys. Note that the getters
 * getAmountMicrosOnMarket and getCurrencyCodeOnMarket map to the keys amountMicros and
 * currencyCode.
 */
package net.zalvovan.m.billing.raven.impl;

import net.zalvovan.m.billing.raven.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseImpl implements Purchase {
	/**
	 * Defaults are zero and empty strings, so a getter returns null only if a constructor was
	 * given null.
	 */
	private long transactionId = 0;
	private String transactionIdOnMarket = "";
	private String productId = "";
	private String storeType = "";
	private long amountMicros = 0;
	private String currencyCode = "";
	private String applicationId = "";
	private String adid = "";
	private String platformId = "";
	private String sdkVersion = "";

	public PurchaseImpl() {
	}

	/**
	 * Sets only the five named fields. Amount, currency, adid, platform and SDK version keep their
	 * defaults.
	 */
	public PurchaseImpl(String storeType, String transactionIdOnMarket, long transactionId, String productId, String applicationId) {
		this.storeType = storeType;
		this.transactionIdOnMarket = transactionIdOnMarket;
		this.transactionId = transactionId;
		this.productId = productId;
		this.applicationId = applicationId;
	}

	/**
	 * Reads the form getJSONObject writes; missing keys keep the defaults.
	 */
	public PurchaseImpl(JSONObject obj) {
		// optLong gives 0 for a missing key and also accepts a numeric string such as "123".
		transactionId = obj.optLong("transactionId");
		transactionIdOnMarket = obj.optString("transactionIdOnMarket");
		productId = obj.optString("productId");
		storeType = obj.optString("storeType");
		amountMicros = obj.optLong("amountMicros");
		currencyCode = obj.optString("currencyCode");
		applicationId = obj.optString("applicationId");
		adid = obj.optString("adid");
		platformId = obj.optString("platformId");
		sdkVersion = obj.optString("sdkVersion");
	}

	/**
	 * Static, so it serializes any Purchase implementation, not only this class.
	 */
	public static JSONObject getJSONObject(Purchase p) throws JSONException {
		JSONObject obj = new JSONObject();
		// JSONObject.put removes the key instead of storing it when the value is null, so a null
		// getter result leaves that key out.
		obj.put("transactionId", p.getTransactionId());
		obj.put("transactionIdOnMarket", p.getTransactionIdOnMarket());
		obj.put("productId", p.getProductId());
		obj.put("storeType", p.getStoreType());
		// The key names differ from the getter names here and on the next line.
		obj.put("amountMicros", p.getAmountMicrosOnMarket());
		obj.put("currencyCode", p.getCurrencyCodeOnMarket());
		obj.put("applicationId", p.getApplicationId());
		obj.put("adid", p.getAdid());
		obj.put("platformId", p.getPlatformId());
		obj.put("sdkVersion", p.getSdkVersion());
		return obj;
	}

	/**
	 * The only setter, so the transaction ID is the one field that can change after construction.
	 */
	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public String getTransactionIdOnMarket() {
		return transactionIdOnMarket;
	}

	public String getProductId() {
		return productId;
	}

	public String getStoreType() {
		return storeType;
	}

	public long getAmountMicrosOnMarket() {
		return amountMicros;
	}

	public String getCurrencyCodeOnMarket() {
		return currencyCode;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getAdid() {
		return adid;
	}

	public String getPlatformId() {
		return platformId;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}
}
