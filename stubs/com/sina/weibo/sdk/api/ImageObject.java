// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the SDK and the Weibo app can't be had here.
// Only the members that WeiboActivity calls.
package com.sina.weibo.sdk.api;

import java.io.File;
import java.io.Serializable;

public class ImageObject implements Serializable {
	public String imagePath;

	/** The image file is there. */
	public boolean checkArgs() {
		return imagePath != null && new File(imagePath).isFile();
	}
}
