// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the SDK and the Weibo app can't be had here.
// Only the members that WeiboActivity calls.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/** What every media object carries; checkArgs checks it, and each kind adds its own URL. */
public abstract class BaseMediaObject implements Serializable {
	/** Longest URL or title that Weibo takes. */
	static final int LENGTH_LIMIT = 512;
	/** Largest thumbnail that Weibo takes, in bytes. */
	static final int THUMB_LIMIT = 32 * 1024;

	public String identify;
	public String title;
	public String description;
	public String actionUrl;
	public byte[] thumbData;

	public void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		thumbData = output.toByteArray();
	}

	public boolean checkArgs() {
		return isValid(identify) && isValid(actionUrl) && (title == null || title.length() <= LENGTH_LIMIT)
				&& thumbData != null && thumbData.length <= THUMB_LIMIT;
	}

	/** Present, not empty and within the length limit. */
	static boolean isValid(String value) {
		return value != null && value.length() > 0 && value.length() <= LENGTH_LIMIT;
	}
}
