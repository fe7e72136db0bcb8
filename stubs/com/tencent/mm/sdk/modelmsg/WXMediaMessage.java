// Stand-in for the WeChat SDK's WXMediaMessage (the SDK's package is not served).
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public String mediaTagName;
	public byte[] thumbData;
}
