/*
 * Sets up a shared WeChat API handle and uses it to share text to a chat, or text and images to
 * the timeline. create must run first, because each send method returns false without sending
 * while wechatApi is null. Every send wraps a text or image object in a WXMediaMessage, puts that
 * in a SendMessageToWX.Req stamped with the current time as its transaction, and passes it to
 * sendReq. A true result means sendReq was reached without an exception, not that the share
 * completed.
 */
package com.cynovia.unityplugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.cynovia.common.Common;
import com.cynovia.common.Log;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class UnityPluginWechatOpenApi
{
	/**
	 * Target thumbnail height in pixels; the width follows the source image's aspect ratio.
	 */
	private static final int THUMB_SIZE = 150;
	/**
	 * Set only by create; it stays null when create is skipped or throws, so every send method
	 * then returns false.
	 */
	private static IWXAPI wechatApi;
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	static
	{
		Log.Print("Created Wechat plugin.");     
        Common.addActivityHandler( UnityPluginWechatOpenApi.class );
	}

	public static void create()
    {
        // Get unity Application context.
        if( !UnityPluginZalvovanS.isBuildCN() )
        {
            try
            {
                Context context = UnityPlayer.currentActivity.getApplicationContext();

                if(context != null)
                {
                    // The same app id creates the handle and registers it; any exception here is
                    // caught and only printed.
                    wechatApi = WXAPIFactory.createWXAPI(context, APP_ID, true);
                    if(wechatApi != null)
                    {
                        wechatApi.registerApp(APP_ID);
                    }

                    Log.Print("WXAPIFactory.createWXAPI : " + (wechatApi != null?"wechatApi setup ok":"wechatApi setup fail"));
                }
                else
                {
                    Log.PrintError("** Unity Application Context doesn't exist. from Wechat api initialize" );
                }
            }

            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Shares msg as plain text to a chat, using it as both the text body and the description.
	 */
	public static boolean sendMessage(String msg)
	{
		boolean ret = false;
		if (wechatApi == null)
		{
			Log.Print("fail, wechatApi is null");
			return ret;
		}

		Log.Print("UnityPluginWechatOpenApi sendMessage called");
		try
		{
			WXTextObject textObj = new WXTextObject();
			textObj.text = msg;

			WXMediaMessage mediaMsg = new WXMediaMessage();
			mediaMsg.mediaObject = textObj;
			mediaMsg.description = msg;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = mediaMsg;
			req.scene = SendMessageToWX.Req.WXSceneSession;

			wechatApi.sendReq(req);
			
			ret = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * The path argument is decoded as Base64 image data, not read as a file path; a null or empty
	 * value falls back to a text post with the same title and message.
	 */
	public static boolean postImageOnTimeline(String title, String message, String path)
	{
		boolean ret = false;
		if (wechatApi == null)
		{
			Log.Print("fail, wechatApi is null");
			return ret;
		}

		Log.Print("UnityPluginWechatOpenApi postImageOnTimeline called");
		if (path == null || path.isEmpty())
		{
			return postTextOnTimeline(title, message);
		}

		try
		{
			byte[] bytes = Base64.decode(path, Base64.DEFAULT);

			if (bytes == null) {
				Log.PrintError("failed to convert base64-encoded string");
				return ret;
			}

			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (bitmap == null) {
				Log.PrintError("failed to decode image data");
				return ret;
			}

			// For example, a 300x200 image gives a ratio of 1.5, so the thumbnail is 225x150; the
			// image object still receives the full-size bitmap.
			float aspectRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
			int thumbWidth = (int)(THUMB_SIZE * aspectRatio);
			int thumbHeight = THUMB_SIZE;
			Log.Print("thumb size = " + thumbWidth + ", " + thumbHeight);
			Bitmap thumb = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);

			WXImageObject imgObject = new WXImageObject(bitmap);

			WXMediaMessage mediaMsg = new WXMediaMessage();
			mediaMsg.mediaObject = imgObject;
			mediaMsg.mediaTagName = message;
			mediaMsg.title = title;
			mediaMsg.description = message;
			mediaMsg.thumbData = Common.bitmapToByteArray(thumb, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = mediaMsg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;

			wechatApi.sendReq(req);

			ret = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}
		
	/**
	 * Called directly and as the fallback of postImageOnTimeline; content fills both the text body
	 * and the description.
	 */
	public static boolean postTextOnTimeline(String title, String content)
	{
		boolean ret = false;
		if (wechatApi == null)
		{
			Log.Print("fail, wechatApi is null");
			return ret;
		}

		Log.Print("UnityPluginWechatOpenApi postTextOnTimeline called");
		try
		{
			WXTextObject textObj = new WXTextObject();
			textObj.text = content;

			WXMediaMessage mediaMsg = new WXMediaMessage();
			mediaMsg.mediaObject = textObj;
			mediaMsg.title = title;
			mediaMsg.description = content;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = mediaMsg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			wechatApi.sendReq(req);

			ret = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}

}
