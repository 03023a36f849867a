// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): the SDK and the WeChat app can't be had
// here. Only the members that WXEntryActivity calls.
package com.tencent.mm.sdk.openapi;

import java.io.File;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	/** Largest image file that WeChat takes. */
	private static final long FILE_LIMIT = 10 * 1024 * 1024;

	public String imagePath;

	public void setImagePath(String path) {
		this.imagePath = path;
	}

	/** The image file is there and not too large. */
	@Override
	public boolean checkArgs() {
		if (!WXMediaMessage.isValid(imagePath)) {
			return false;
		}
		File file = new File(imagePath);
		return file.isFile() && file.length() <= FILE_LIMIT;
	}
}
