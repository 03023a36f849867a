// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): the SDK and the WeChat app can't be had
// here. Only the members that WXEntryActivity calls.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	/** True when the WeChat app is installed on the device. */
	boolean isWXAppInstalled();

	/** Hands the request to the WeChat app. */
	boolean sendReq(BaseReq req);

	/** Passes WeChat's answer or request carried by the intent to the handler; false if none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	/** The API level of the installed WeChat app, 0 when none is installed. */
	int getWXAppSupportAPI();
}
