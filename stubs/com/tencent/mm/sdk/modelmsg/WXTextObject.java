// Stand-in for the WeChat SDK's WXTextObject (the SDK's package is not served).
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
