// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): the SDK and the WeChat app can't be had
// here. Only the members that WXEntryActivity calls.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	/** The WeChat app's package. */
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	/** The request in the intent that starts WeChat. */
	public static final String EXTRA_REQUEST = "wx_request";
	/** WeChat's answer in the intent that starts the caller's entry again. */
	public static final String EXTRA_RESP_CODE = "wx_resp_errcode";
	public static final String EXTRA_RESP_TRANSACTION = "wx_resp_transaction";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// appId and checkSignature go unused in this stub; the WeChat SDK keeps the id and can
		// check WeChat's signature.
		return new Api(context);
	}

	private static class Api implements IWXAPI {
		private final Context context;

		Api(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return appId != null;
		}

		@Override
		public boolean isWXAppInstalled() {
			return getWXAppSupportAPI() > 0;
		}

		@Override
		public int getWXAppSupportAPI() {
			try {
				return Math.max(1, context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				return 0;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE);
			intent.putExtra(EXTRA_REQUEST, req);
			context.startActivity(intent);
			// Always true here, with no check of the request; the WeChat SDK returns false when
			// the request fails its checkArgs.
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null) {
				return false;
			}
			if (intent.hasExtra(EXTRA_RESP_CODE)) {
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_RESP_CODE, 0);
				resp.transaction = intent.getStringExtra(EXTRA_RESP_TRANSACTION);
				handler.onResp(resp);
				return true;
			}
			Object req = intent.getSerializableExtra(EXTRA_REQUEST);
			if (req instanceof BaseReq) {
				handler.onReq((BaseReq) req);
				return true;
			}
			return false;
		}
	}
}
