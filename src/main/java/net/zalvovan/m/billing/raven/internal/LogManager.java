/*
 * Builds analytics records about SDK versions, purchases, remaining and consumed items, SKU
 * queries and fraud checks. Each record is posted as JSON to a log host from an AsyncTask
 * background thread. Every body starts from the setBaseInData header and carries its payload under
 * "I_LogDes"; purchase-type payloads take their purchase fields from setPurchaseData. All senders
 * except sendVersionLog do nothing until setUsed(true), and sendVersionLog skips kits already
 * recorded. Any exception while building or sending is printed and that log is dropped.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.cynovia.common.Log;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.DeviceInfo;
import net.zalvovan.m.billing.raven.helper.DeviceManager;
import net.zalvovan.m.billing.raven.helper.NmsUtility;
import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {
	
	private static final String TAG = "LogManager";
	/**
	 * null means no host has been chosen yet; getUrl fills it on first use.
	 */
	private static String NMSLOG_HOST = null;

    private static final String VERSION_STORE_NAME = "iapversions";

	/**
	 * I_LogId 500 covers the purchase-flow logs, and each is told apart by one of the
	 * I_LogDetailId values 20 to 24 below; the version log uses I_LogId 6 with detail 1.
	 */
	private static final int NMS_LOG_IAP_ID = 500;
	private static final int NMS_DETAIL_ID__VERSION = 1;
	
	private static final int NMS_LOG_VERSION_ID = 6;
	
	private static final int NMS_DETAIL_ID__SKULIST = 20;
	private static final int NMS_DETAIL_ID__CONSUME = 21;
	private static final int NMS_DETAIL_ID__REMAIN = 22;
	private static final int NMS_DETAIL_ID__PURCHASE = 23;
	private static final int NMS_DETAIL_ID__FRAUD = 24;

    /**
     * Kit names already handled in this process. Only the presence of a key is checked, and
     * entries are added both on the calling thread and inside background tasks.
     */
    private static Map<String, Boolean> isSendeds = new HashMap<String, Boolean>();
    /**
     * Starts false, so every sender except sendVersionLog does nothing until setUsed(true).
     */
    private static boolean isUsed = false;
	
	/**
	 * The host is chosen once, from the setting "billing.nmsLogUrl" or else the dev-zone flag, and
	 * then reused. Calling setUrl before the first call overrides it, and setUrl(null) makes the
	 * next call choose again.
	 */
	private static String getUrl(Context context) {
        if (NMSLOG_HOST == null) {
            NMSLOG_HOST = Log.getStringFromMetadata(context, "billing.nmsLogUrl");
        }
        if (NMSLOG_HOST == null) {
            if (Utility.isDevZone()) {
                NMSLOG_HOST = "http://dev-log.example";
            } else {
                NMSLOG_HOST = "http://log.example";
            }
        }

	    IAP.logIAP(TAG, "NMSLOG_HOST : " + NMSLOG_HOST);
		return NMSLOG_HOST; 
	}

	public static void setUrl(String url) {
		NMSLOG_HOST = url;
	}

    public static void setUsed(boolean isUsed) {
        LogManager.isUsed = isUsed;
    }

	/**
	 * Skips the send when the kit is already in isSendeds, or when the version stored under
	 * "iapversions" equals kitVersion ignoring case; in that second case it also marks the kit.
	 * The version is stored and the kit marked only after a successful send, so a failed send is
	 * tried again on a later call. Calls made while a send is still running each start another
	 * task.
	 */
	public static void sendVersionLog(final Context context, final String kitName, final String kitVersion) {
        boolean isSended = isSendeds.containsKey(kitName);
        if (!isSended) {
            try {
                String version = PreferencesManager.read(context, VERSION_STORE_NAME, kitName);
                if (version != null && version.equalsIgnoreCase(kitVersion)) {
                    IAP.logIAP(TAG, "sdk version not changed : " + kitName + " > " + kitVersion);
                    isSendeds.put(kitName, true);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {		
						JSONObject bodyObj = setBaseInData(NMS_LOG_VERSION_ID, NMS_DETAIL_ID__VERSION);
						
						String gameCode = NmsUtility.getGameCode();
						
						JSONObject data = new JSONObject();
						data.put("kitName", kitName);
						data.put("version", kitVersion);
						// Falls back to the app's package name when no game code is available.
						if (Utility.isEmpty(gameCode)) {
							data.put("gameCode", context.getPackageName());
						} else {
							data.put("gameCode", gameCode);
						}
						
						// Unlike the other logs, the version payload is a single object rather
						// than an array.
						bodyObj.put("I_LogDes", data);
						
						Network network = new Network();
						network.sendNmsLog(getUrl(context), bodyObj.toString());

                        IAP.logIAP(TAG, "version stored : " + kitName + " > " + kitVersion);
						PreferencesManager.update(context, VERSION_STORE_NAME, kitName, kitVersion);
                        isSendeds.put(kitName, true);

                    } catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			task.execute();
		}
	}
	
	/**
	 * Sends one record made of device fields, the result's code and message, and then the
	 * purchase's fields. A null purchase is filled with placeholder values by setPurchaseData.
	 */
	public static void sendPurchaseLog(final Context context, final IAPResult result, final Purchase purchase) {
		if (isUsed) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONObject bodyObj = setBaseInData(NMS_LOG_IAP_ID, NMS_DETAIL_ID__PURCHASE);
						
						DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(context);
						JSONObject data = deviceInfo.getJSONObject();
						
						data.put("resultCode", result.getResponse());
						data.put("resultMessage", result.getMessage());
						
						setPurchaseData(context, data, purchase);
						
						JSONArray dataArray = new JSONArray();
						dataArray.put(data);
						bodyObj.put("I_LogDes", dataArray);
						
						Network network = new Network();
						network.sendNmsLog(getUrl(context), bodyObj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			task.execute();
		}
	}
	
	/**
	 * Sends one record per purchase when the result succeeded and the list is non-empty; otherwise
	 * it sends one record with placeholder purchase fields. Example: a successful result with 3
	 * purchases gives 3 records, while a failed one with 3 purchases gives 1.
	 */
	public static void sendGetRemainLog(final Context context, final IAPResult result, final List<Purchase> purchaseDatas) {
		if (isUsed) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONObject bodyObj = setBaseInData(NMS_LOG_IAP_ID, NMS_DETAIL_ID__REMAIN);
						
						DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(context);
						
						JSONArray dataArray = new JSONArray();
						
						boolean isGetOne = false;
						if (result.isSuccess()) {
							if (purchaseDatas != null && purchaseDatas.size() > 0) {
								for (Purchase purchase : purchaseDatas) {
									JSONObject data = deviceInfo.getJSONObject();
									data.put("resultCode", result.getResponse());
									data.put("resultMessage", result.getMessage());
									
									setPurchaseData(context, data, purchase);
									
									dataArray.put(data);
									
									isGetOne = true;
								}
							}
						}
						
						if (!isGetOne) {
							JSONObject data = deviceInfo.getJSONObject();
							data.put("resultCode", result.getResponse());
							data.put("resultMessage", result.getMessage());
							
							setPurchaseData(context, data, null);
							
							dataArray.put(data);
						}
						
						bodyObj.put("I_LogDes", dataArray);
						
						Network network = new Network();
						network.sendNmsLog(getUrl(context), bodyObj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			task.execute();
		}
	}
	
	/**
	 * Uses the same record layout and the same one-per-purchase-or-placeholder rule as
	 * sendGetRemainLog, under the consume detail id.
	 */
	public static void sendConsumeLog(final Context context, final IAPResult result, final List<Purchase> purchases) {
		if (isUsed) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONObject bodyObj = setBaseInData(NMS_LOG_IAP_ID, NMS_DETAIL_ID__CONSUME);
						
						DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(context);
						
						JSONArray dataArray = new JSONArray();
						
						boolean isGetOne = false;
						if (result.isSuccess()) {
							if (purchases != null && purchases.size() > 0) {
								for (Purchase purchase : purchases) {
									JSONObject data = deviceInfo.getJSONObject();
									data.put("resultCode", result.getResponse());
									data.put("resultMessage", result.getMessage());
									
									setPurchaseData(context, data, purchase);
									
									dataArray.put(data);
									
									isGetOne = true;
								}
							}
						}
						
						if (!isGetOne) {
							JSONObject data = deviceInfo.getJSONObject();
							data.put("resultCode", result.getResponse());
							data.put("resultMessage", result.getMessage());
							
							setPurchaseData(context, data, null);
							
							dataArray.put(data);
						}
						
						bodyObj.put("I_LogDes", dataArray);
						
						Network network = new Network();
						network.sendNmsLog(getUrl(context), bodyObj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			task.execute();
		}
	}
	
	/**
	 * Sends one record whose "list" field is the SKU array serialized to a string, not a nested
	 * array. Example: success with 2 SKUs gives count 2 and list "[{...},{...}]". A failure or an
	 * empty list gives count 0 and list "".
	 */
	public static void sendSkuLog(final Context context, final String source, final IAPResult result, final List<IAPSku> skuList) {
		if (isUsed) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONObject bodyObj = setBaseInData(NMS_LOG_IAP_ID, NMS_DETAIL_ID__SKULIST);
						
						DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(context);
						
						JSONObject data = deviceInfo.getJSONObject();
						
						data.put("resultCode", result.getResponse());
						data.put("resultMessage", result.getMessage());
						data.put("reqSource", source);
						// With no purchase here, adid and the SDK version come from Utility and
						// IAP instead of from setPurchaseData.
						data.put("adid", Utility.getADID());
						data.put("sdkVer", IAP.getVersion());
						
						boolean isGetOne = false;
						if (result.isSuccess()) {
							if (skuList != null && skuList.size() > 0) {
								JSONArray skuArray = new JSONArray();
								
								for (IAPSku sku : skuList) {
									JSONObject skuData = sku.getJSONObject();
									skuArray.put(skuData);
									
									isGetOne = true;
								}
								
								data.put("count", skuList.size());
								data.put("list", skuArray.toString());
							}
						}
						
						if (!isGetOne) {
							data.put("count", 0);
							data.put("list", "");
						}
						
						JSONArray dataArray = new JSONArray();
						dataArray.put(data);
						bodyObj.put("I_LogDes", dataArray);
						
						Network network = new Network();
						network.sendNmsLog(getUrl(context), bodyObj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			task.execute();
		}
	}
	
	/**
	 * Carries only device fields and five fields read from the transaction data; no result code is
	 * sent.
	 */
	public static void sendAntiFraudLog(final Context context, final TransactionData transactionData) {
		if (isUsed) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONObject bodyObj = setBaseInData(NMS_LOG_IAP_ID, NMS_DETAIL_ID__FRAUD);
						
						DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(context);
						
						JSONObject data = deviceInfo.getJSONObject();
						data.put("gameCode", transactionData.getGameCode());
						data.put("storeType", transactionData.getStoreType());
						data.put("platformId", transactionData.getPlatformId());
						data.put("platformCode", transactionData.getPlatformCode());
						data.put("modeFlag", transactionData.getModeFlag());
						
						JSONArray dataArray = new JSONArray();
						dataArray.put(data);
						bodyObj.put("I_LogDes", dataArray);
						
						Network network = new Network();
						network.sendNmsLog(getUrl(context), bodyObj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			task.execute();
		}
	}
	
	/**
	 * Header shared by every log: the type and detail ids passed in, then fixed, player and device
	 * fields. I_GameCode is a constant here, unlike the gameCode inside the version payload, which
	 * comes from NmsUtility or the package name.
	 */
	private static JSONObject setBaseInData(int typeId, int detailTypeId) throws JSONException {
		JSONObject bodyObj = new JSONObject();
        bodyObj.put("I_LogId", typeId);
        bodyObj.put("I_LogDetailId", detailTypeId);
        bodyObj.put("I_GameCode", "netmarbles");
        bodyObj.put("I_PID", NmsUtility.getPlayerID());
        bodyObj.put("I_ConnectIP", DeviceManager.getLocalIpAddress());
		bodyObj.put("I_OS", "1");
		return bodyObj;
	}
	
	/**
	 * Adds the purchase's fields to the given object in place and returns that same object, so
	 * callers can ignore the return value.
	 */
	private static JSONObject setPurchaseData(Context context, JSONObject bodyObj, Purchase pData) throws JSONException {
		// for empty purchase data
		if (pData == null) {
			// The placeholder uses the current store type with empty strings and a 0 id, so failed
			// or empty results still produce every field.
			pData = new PurchaseImpl(IAP.getStoreType(), "", 0L, "", "");
		}
		
    	bodyObj.put("transactionId", pData.getTransactionId());
    	bodyObj.put("transactionIdOnMarket", pData.getTransactionIdOnMarket());
        bodyObj.put("productId", pData.getProductId());
        bodyObj.put("storeType", pData.getStoreType());
        bodyObj.put("amount", pData.getAmountMicrosOnMarket());
        bodyObj.put("currencyCode", pData.getCurrencyCodeOnMarket());
        bodyObj.put("applicationId", pData.getApplicationId());
        bodyObj.put("adid", pData.getAdid());
        // packageName always comes from the Context, not from the purchase.
        bodyObj.put("packageName", context.getPackageName());
        
        bodyObj.put("platformId", pData.getPlatformId());
		
		bodyObj.put("sdkVer", pData.getSdkVersion());
	    return bodyObj;
	}
}
