// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the SDK and the Weibo app can't be had here.
// Only the members that WeiboActivity calls.
package com.sina.weibo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;

public class WeiboSDK {
	/** The Weibo app's package. */
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	/** The oldest Weibo app version code that takes multi-messages. */
	public static final int SUPPORTED_VERSION_CODE = 1000;
	/** The request in the intent that starts Weibo. */
	public static final String EXTRA_REQUEST = "weibo_request";
	/** Weibo's answer in the intent that it sends back. */
	public static final String EXTRA_RESP_CODE = "weibo_resp_errcode";
	public static final String EXTRA_RESP_MSG = "weibo_resp_errmsg";

	public static IWeiboAPI createWeiboAPI(Context context, String appKey) {
		return new Api(context);
	}

	private static class Api implements IWeiboAPI {
		private final Context context;

		Api(Context context) {
			this.context = context;
		}

		/** The installed Weibo app's version code, -1 when none is installed. */
		private int versionCode() {
			try {
				return context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				return -1;
			}
		}

		@Override
		public boolean isWeiboAppInstalled() {
			return versionCode() >= 0;
		}

		@Override
		public boolean isWeiboAppSupportAPI() {
			return versionCode() >= SUPPORTED_VERSION_CODE;
		}

		@Override
		public boolean registerApp() {
			return isWeiboAppInstalled();
		}

		@Override
		public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
			Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE);
			intent.putExtra(EXTRA_REQUEST, request);
			activity.startActivity(intent);
			return true;
		}

		@Override
		public boolean responseListener(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || !intent.hasExtra(EXTRA_RESP_CODE)) {
				return false;
			}
			BaseResponse response = new BaseResponse();
			response.errCode = intent.getIntExtra(EXTRA_RESP_CODE, -1);
			response.errMsg = intent.getStringExtra(EXTRA_RESP_MSG);
			handler.onResponse(response);
			return true;
		}
	}
}
