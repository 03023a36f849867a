/*
 * The weixinShare function. It stores the calling context in the shared mContext, starts
 * WXEntryActivity with the arguments as extras named in order, and returns nothing to
 * ActionScript.
 */
package com.selritia.funs.share.mm;

import air.com.selritia.ydt.wxapi.WXEntryActivity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.selritia.funs.share.ShareExtension;

/**
 * 微信分享: arguments type, text, imgUrl, title, description, actionUrl, dataUrl, isSendToTimeLine.
 */
public class WeixinFuns implements FREFunction {

	/** The context of the last call, through which WXEntryActivity reports its status events. */
	public static FREContext mContext;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Set before the screen starts, so it is already in place when the screen reports.
		mContext = context;
		ShareExtension.startShare(context, WXEntryActivity.class, args, "type", "text", "imgUrl",
				"title", "description", "actionUrl", "dataUrl", "isSendToTimeLine");
		return null;
	}
}
