/*
 * Forwards Unity calls and activity events to the NmssSa singleton returned by getInstObj. create
 * must run first, since it hands the activity to init; initSecurity then runs it for the given
 * open id. The pause, resume and touch handlers skip the call when getInstObj returns null, while
 * the other methods call it without checking.
 */
package com.cynovia.unityplugins;

import android.app.Activity;
import android.view.MotionEvent;

import com.cynovia.common.Common;
import com.cynovia.common.Log;

import nmss.app.NmssSa;

public class UnityPluginZalvovanSecurity
{
	static
	{
		Log.Print("Created netmarbles security plugin.");     
        Common.addActivityHandler( UnityPluginZalvovanSecurity.class );
	}

	public static void create( Activity activity )
    {
		NmssSa sNmssSa = NmssSa.getInstObj();
		sNmssSa.init( activity, null );
	}
	
	public static void initSecurity(String openId, String strUrsv, String strUrsd) {
		NmssSa sNmssSa = NmssSa.getInstObj();
		sNmssSa.run( openId );
    }
	
	public static String getCertValue(String svrToken) {    
		NmssSa sNmssSa = NmssSa.getInstObj();
		return sNmssSa.getCertValue( svrToken );
    }
	
	public static void detectAppFalsification(boolean showMgs , boolean terminateApp) {
		NmssSa sNmssSa = NmssSa.getInstObj();
		sNmssSa.detectApkIntgError( showMgs, terminateApp );
    }

    public static void onPause() {
    	NmssSa sNmssSa = NmssSa.getInstObj();
    	if (sNmssSa != null)
		{
    		sNmssSa.onPause();
		}
    }

    public static void onResume() {
		NmssSa sNmssSa = NmssSa.getInstObj();
		if (sNmssSa != null)
		{
			sNmssSa.onResume();
		}
    }
	
	/**
	 * Only touch-down events are forwarded; their x and y go to GetPoint and are logged.
	 */
	public static void onTouchEvent(MotionEvent e)
	{
		int action = e.getAction();
		if (action == MotionEvent.ACTION_DOWN)
		{
			float x = e.getX();
			float y = e.getY();

			NmssSa sNmssSa = NmssSa.getInstObj();
			if (sNmssSa != null)
			{
				sNmssSa.GetPoint(x, y);
			}
            
            Log.Print("[UnityPluginZalvovanSecurity] : onTouchEvent x : " + x + ", y : " + y);
		}
	}
}
