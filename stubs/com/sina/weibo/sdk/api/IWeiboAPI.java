// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the SDK and the Weibo app can't be had here.
// Only the members that WeiboActivity calls.
package com.sina.weibo.sdk.api;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboAPI {
	boolean isWeiboAppInstalled();

	/** True when the installed Weibo app is recent enough for this API. */
	boolean isWeiboAppSupportAPI();

	boolean registerApp();

	/** Hands the message to the Weibo app. */
	boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

	/** Passes Weibo's answer carried by the intent to the handler; false if there is none. */
	boolean responseListener(Intent intent, IWeiboHandler.Response handler);
}
