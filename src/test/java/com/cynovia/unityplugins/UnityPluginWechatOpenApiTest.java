/*
 * Robolectric tests for the static WeChat sharing helpers of UnityPluginWechatOpenApi. The test
 * stub WXAPIFactory records each request sent to WeChat in its shared list, and last reads the
 * newest one. Sending only works after the activity has created the API, and image posts carry a
 * thumbnail scaled to a height of 150 pixels.
 */
package com.cynovia.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zalvovan.mherosgb.SRNativeActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginWechatOpenApiTest {

	private static SendMessageToWX.Req last() {
		// The newest request is the last entry of the list.
		return WXAPIFactory.shared.get(WXAPIFactory.shared.size() - 1);
	}

	@Test
	public void sharesReachTheWeChatAppOnceCreated() throws Exception {
		// The API is static; start from a process where create has not run yet.
		Field api = UnityPluginWechatOpenApi.class.getDeclaredField("wechatApi");
		api.setAccessible(true);
		api.set(null, null);
		assertFalse(UnityPluginWechatOpenApi.sendMessage("early"));

		Robolectric.buildActivity(SRNativeActivity.class).setup();
		// Activity setup may already record requests, so the list is cleared before the checks.
		WXAPIFactory.shared.clear();
		assertTrue(UnityPluginWechatOpenApi.sendMessage("hello"));
		// A direct message goes to the chat session scene, while the timeline posts below use the
		// timeline scene and carry the title.
		assertEquals(SendMessageToWX.Req.WXSceneSession, last().scene);
		assertEquals("hello", ((WXTextObject) last().message.mediaObject).text);

		assertTrue(UnityPluginWechatOpenApi.postTextOnTimeline("title", "body"));
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, last().scene);
		assertEquals("title", last().message.title);
		assertEquals("body", ((WXTextObject) last().message.mediaObject).text);
	}

	@Test
	public void imagePostsCarryA150PixelHighThumb() {
		Robolectric.buildActivity(SRNativeActivity.class).setup();
		WXAPIFactory.shared.clear();
		// Tall, so that the thumb stays under the app's 32 KB limit even as Robolectric's raw PNG.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 60×300 image is scaled to a height of 150 for the thumbnail, keeping the aspect ratio:
		// 60 × 150 / 300 = 30 wide.
		Bitmap.createBitmap(60, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		assertTrue(UnityPluginWechatOpenApi.postImageOnTimeline("t", "m",
				Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)));
		SendMessageToWX.Req req = last();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		Bitmap image = BitmapFactory.decodeByteArray(((WXImageObject) req.message.mediaObject).imageData, 0,
				((WXImageObject) req.message.mediaObject).imageData.length);
		// The full image keeps its original width.
		assertEquals(60, image.getWidth());
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertEquals(30, thumb.getWidth());
		assertEquals(150, thumb.getHeight());

		// An empty image string falls back to a text post and still counts as a success.
		assertTrue(UnityPluginWechatOpenApi.postImageOnTimeline("t", "m", ""));
		assertTrue(last().message.mediaObject instanceof WXTextObject);
		// Text that is not valid Base64 returns false and sends nothing, so the list holds only
		// the image post and the text post.
		assertFalse(UnityPluginWechatOpenApi.postImageOnTimeline("t", "m", "not*base64"));
		assertEquals(2, WXAPIFactory.shared.size());
	}
}
