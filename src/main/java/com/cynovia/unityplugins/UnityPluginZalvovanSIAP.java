/*
 * Bridges Unity purchase requests to the Xiaomi payment SDK and reports outcomes by sending
 * messages to "Plugin Callback Object". Purchase parses the order from a server response and
 * starts payment. The payment listener later answers with OnPurchase or OnPurchaseFailed; if setup
 * throws, OnPurchaseFailed is sent at once. GetRemainTransactions and Consume reply immediately
 * with empty payloads.
 */
package com.cynovia.unityplugins;

import android.os.RemoteException;

import com.cynovia.common.Common;
import com.cynovia.common.Log;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import net.zalvovan.m.billing.raven.refer.IAPResult;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPluginZalvovanSIAP
{
	static
	{		
        Log.Print("[IAPSDK] Created");
		Common.addActivityHandler( UnityPluginZalvovanSIAP.class );
	}
			
	public static void onDestroy()
	{
		
	}
	
	public static void InitIAP( boolean deleteCachedReceiptBeforeInit )
	{
	
	}
	
	public static void IAPSetZone( String zoneId )
	{
	
	}
	
	public static void RequestSkuList( String skukeys )
	{
	
	}
	
	public static void GetRemainTransactions()
	{
		String message = "";
		UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnGetRemainTransactions", message);
	}
	
	public static void AntiFraud( String ursToken )
	{
	
	}
	
	/**
	 * serverResponse must hold a "desc" object with tID, productCode and productCount; for example
	 * {"desc":{"tID":"t1","productCode":"gem","productCount":2}} orders two units of gem under t1.
	 * The work is posted through Common.getHandler(), so this method returns before payment
	 * starts.
	 */
	public static void Purchase( final String sku, final String serverResponse )
	{
		Common.getHandler().post( new Runnable()
		{
			public void run()
			{
				boolean bSuccess = false;
				
				try
				{
					JSONObject obj = new JSONObject( serverResponse );				
					JSONObject jdata = obj.getJSONObject("desc");
					
					final String transactionId = jdata.getString("tID");
					final String productCode = jdata.getString("productCode");
					final int productCount = jdata.getInt("productCount");
	
					MiBuyInfo payInfo = new MiBuyInfo();
					payInfo.setCpOrderId(transactionId);
					payInfo.setProductCode(productCode);
					payInfo.setCount(productCount);
					
					MiCommplatform.getInstance().miUniPay(UnityPlayer.currentActivity, payInfo,
					  new OnPayProcessListener(){
						public void finishPayProcess(int code) {
							Log.Print("[OnPayProcessListener.finishPayProcess()] code : " + code);
							switch( code )
							{							
								// A code of 0 reports success with the item id, count and
								// transaction id parsed from the response.
								case 0:
									{
										JSONObject message = new JSONObject();
										try
										{
											message.put("itemId", productCode);
											message.put("itemCount", productCount);
											message.put("transactionId", transactionId);
										}
										catch( JSONException e )
										{
											// json error
										}
										UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnPurchase", message.toString() );
									}
									break;
								default :
									{
										int error;
										// Code -18004 maps to the PURCHASE_CANCELD ordinal and
										// -18006 to RESPONSE_CONTINUE; any other nonzero code maps
										// to MARKET_ERROR.
										if( code == -18004 )
											error = IAPResult.IAPResponse.PURCHASE_CANCELD.ordinal();
										else if( code == -18006 )
											error = IAPResult.IAPResponse.RESPONSE_CONTINUE.ordinal();
										else
											error = IAPResult.IAPResponse.MARKET_ERROR.ordinal();
										JSONObject message = new JSONObject();
										try
										{
											message.put("transactionId", transactionId );
											message.put("error", error );
										}
										catch( JSONException e )
										{
											// json error
										}
										UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnPurchaseFailed", message.toString() );
									}
									break;
							}									
						}
					  });
					
						   
					// Only means miUniPay returned without throwing; the actual result arrives
					// later in finishPayProcess.
					bSuccess = true;
				}
				catch( RemoteException e )
				{
					e.printStackTrace();
				}
				catch ( JSONException e )
				{
					e.printStackTrace();
				}
				finally
				{
					// Also runs when an unchecked exception escapes the try, so Unity hears of any
					// purchase that never reached the SDK.
					if( bSuccess == false )
					{
						UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnPurchaseFailed", "");
					}
				}			
			}
		});
	}
		
	/**
	 * Ignores both arguments and confirms at once with an empty OnConsume message.
	 */
	public static void Consume( String skuToken, boolean completeTransaction )
	{
		UnityPlayer.UnitySendMessage("Plugin Callback Object", "OnConsume", "");
	}
}
