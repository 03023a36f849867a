// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): the SDK and the WeChat app can't be had
// here. Only the members that WXEntryActivity calls.
package com.tencent.mm.sdk.openapi;

import java.io.Serializable;

public class WXMediaMessage implements Serializable {
	/** Longest text or URL that WeChat takes. */
	static final int LENGTH_LIMIT = 10240;

	public interface IMediaObject extends Serializable {
		boolean checkArgs();
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/** Present, not empty and within the length limit. */
	static boolean isValid(String value) {
		return value != null && value.length() > 0 && value.length() <= LENGTH_LIMIT;
	}
}
