// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): the SDK and the WeChat app can't be had
// here. Only the members that WXEntryActivity calls.
package com.tencent.mm.sdk.openapi;

/** Either URL is enough. */
public class WXVideoObject implements WXMediaMessage.IMediaObject {
	public String videoUrl;
	public String videoLowBandUrl;

	@Override
	public boolean checkArgs() {
		return WXMediaMessage.isValid(videoUrl) || WXMediaMessage.isValid(videoLowBandUrl);
	}
}
