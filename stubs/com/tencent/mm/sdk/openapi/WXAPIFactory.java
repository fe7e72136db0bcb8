// Stand-in for the WeChat SDK's WXAPIFactory and for the WeChat app behind it (a host program these
// machines lack). The app takes a request from a registered app id the way WeChat would: it refuses
// one without a message or with a thumb over 32 KB, and keeps every request it takes in `shared`.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WXAPIFactory {
	/** What the WeChat app has been given to share, in order. */
	public static final List<SendMessageToWX.Req> shared = new ArrayList<SendMessageToWX.Req>();
	static final Set<String> registered = new HashSet<String>();

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				registered.add(id);
				return true;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				if (!registered.contains(appId) || req.message == null || req.message.mediaObject == null
						|| (req.message.thumbData != null && req.message.thumbData.length > 32 * 1024)) {
					return false;
				}
				shared.add(req);
				return true;
			}
		};
	}
}
