/*
 * Logs a message once when the class is first initialized; its lifecycle, callback-registration,
 * event and purchase entry points all have empty bodies and do nothing when called.
 */
package com.cynovia.unityplugins;

import com.cynovia.common.Log;

public class UnityPluginThirdParty
{
	static
	{
		Log.Print("Created ThirdParty plugin.");     
	}

	public static void create()
    {

	}

	public static void onStart()
	{

	}

	public static void onResume()
    {

    }

	public static void onPause() {

	}

    public static void registerTuneLifecycleCallback() {

    }

    public static void fbLogEvent(String eventName) {

     }
   	 
   	 public static void fbPurchaseEvent(float purchaseAmount, String currency) {

     }
}
