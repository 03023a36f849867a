/*
 * The weiboShare function. It remembers the calling context and starts WeiboActivity with seven
 * arguments as extras, and the static helpers reach the AIR side through that context.
 */
package com.selritia.funs.share.sina;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.selritia.funs.share.ShareExtension;

/**
 * 新浪微博分享: arguments type, text, imgUrl, title, description, dataUrl, actionUrl.
 */
public class WeiboFuns implements FREFunction {

	private static FREContext mContext;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		mContext = context;
		ShareExtension.startShare(context, WeiboActivity.class, args, "type", "text", "imgUrl",
				"title", "description", "dataUrl", "actionUrl");
		return null;
	}

	/**
	 * Works only after a call has stored a context, and it always uses the last one stored.
	 */
	public static int getResourceId(String name) {
		return mContext.getResourceId(name);
	}

	/** Sends a status event to ActionScript. */
	public static void callbackFlash(String code, String level) {
		mContext.dispatchStatusEventAsync(code, level);
	}
}
