/*
 * Sends one piece of content to WeChat each time it is created, using parameters passed in the
 * launching intent. onCreate reads the content type, text, URLs, picture path and timeline flag
 * into fields. It then registers the app key from manifest meta-data and dispatches on the type to
 * one builder, which fills a media message, attaches a thumbnail and sends the request. Argument
 * failures and the WeChat response are reported as status strings through callbackFlash. The
 * response comes back through handleIntent, which calls onReq or onResp, and onResp closes the
 * activity.
 */
package air.com.selritia.ydt.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.selritia.funs.share.mm.WeixinFuns;
import com.selritia.funs.share.mm.WeixinUtil;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.IOException;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI wxapi; // 微信api接口
	/**
	 * Web page URL for type 5; for music and video it is the low-band URL, which wins over dataUrl
	 * when non-empty.
	 */
	private String actionUrl;
	private String dataUrl;
	private String title;
	private String description;
	/**
	 * For images this is a path relative to external storage; for music and video it is a file
	 * path given straight to decodeFile for the thumbnail.
	 */
	private String imgUrl;
	private int type;
	private String text;
	private static final String TAG = "WXEntryActivity";
	/**
	 * True sends to the timeline scene and false to a chat session; it is read from the
	 * isSendToTimeLine extra.
	 */
	private boolean isPYQ;
	private boolean isSendToTimeLine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout is looked up by name at runtime, and getIdentifier yields 0 when no such
		// layout exists.
		int viewId=this.getResources().getIdentifier("normal_activity", "layout", getPackageName());
		setContentView(viewId);

		// 1 文本, 2 图片, 3 音乐, 4 视频, 5 网页
		type = getIntent().getIntExtra("type", 1);
		text = getIntent().getStringExtra("text");
		imgUrl = getIntent().getStringExtra("imgUrl");
		title = getIntent().getStringExtra("title");
		description = getIntent().getStringExtra("description");
		actionUrl = getIntent().getStringExtra("actionUrl");
		dataUrl = getIntent().getStringExtra("dataUrl");
		isPYQ = getIntent().getBooleanExtra("isSendToTimeLine",false);
		// 在本地清单中取得本应用的api key
		String appkey = "YOUR_WX_APP_ID";
		// A wx_key meta-data entry in the manifest replaces the default key; if the package lookup
		// fails, the default stays in use.
		try {
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			appkey = appInfo.metaData.getString("wx_key");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "appkey: " + appkey);
		wxapi = WXAPIFactory.createWXAPI(this, appkey, true);
		wxapi.registerApp(appkey);
		// This only reports the missing app; execution goes on to handleIntent and the send below.
		if (!wxapi.isWXAppInstalled()) {
			callbackFlash("WX_UNINSTALLED", "");
		}

		// Lets the library inspect the launching intent and call onReq or onResp if it carries a
		// WeChat callback.
		wxapi.handleIntent(getIntent(), this);
		
		// Runs on every creation, so a recreated activity sends again from the same intent.
		SendToWX();
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new intent rather than the launching one.
		setIntent(intent);
		wxapi.handleIntent(intent, this);
	}

	private void SendToWX() {
		// Types outside 1 to 5 fall to default and neither send anything nor report a status.
		switch (type) {
		case 1:
			SendTextWX();
			break;
		case 2:
			SendImgWX();
			break;
		case 3:
			SendMusicWX();
			break;
		case 4:
			SendVideoWX();
			break;
		case 5:
			SendWebpageWX();
			break;
		default:
			break;
		}
	}

	private void SendWebpageWX() {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = actionUrl;
		if (!webpage.checkArgs()) {
			callbackFlash("WX_WEBPAGE_ARGSERROR", "");
		} else {
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			// The web page thumbnail is always the launcher icon. WeixinFuns.mContext must already
			// be set, because it is dereferenced here and in callbackFlash.
			Bitmap thumb = BitmapFactory.decodeResource(getResources(),
					WeixinFuns.mContext.getResourceId("drawable.ic_launcher"));
			msg.thumbData = WeixinUtil.bmpToByteArray(thumb, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			// Same scene choice as in every builder: timeline when isPYQ is true, otherwise a chat
			// session.
			req.scene = isPYQ?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
			wxapi.sendReq(req);
		}

	}

	private void SendVideoWX() {
		WXVideoObject video = new WXVideoObject();
		// Exactly one URL is set. A non-empty actionUrl goes to the low-band field and dataUrl is
		// ignored; otherwise dataUrl is used as is, even when null.
		if (actionUrl != null && actionUrl.length() > 0) {
			video.videoLowBandUrl = actionUrl;
		} else {
			video.videoUrl = dataUrl;
		}

		if (!video.checkArgs()) {
			callbackFlash("WX_VIDEO_ARGSERROR", "");
		} else {
			WXMediaMessage msg = new WXMediaMessage(video);
			msg.title = title;
			msg.description = description;
			Bitmap thumb = null;
			Log.d(TAG, "有图片"+imgUrl);
			if (imgUrl != null && imgUrl.length() > 0) {
				Log.d(TAG, "有图片"+imgUrl);
				thumb = BitmapFactory.decodeFile(imgUrl);
				Log.d(TAG, "有图片"+imgUrl);
			}
			// No picture, or one that does not decode, gives the launcher icon.
			if (thumb == null) {
				thumb = BitmapFactory.decodeResource(getResources(),
						WeixinFuns.mContext.getResourceId("drawable.ic_launcher"));
				Log.d(TAG, "没有图片，用自带图片");
			}
		
			msg.thumbData = WeixinUtil.bmpToByteArray(thumb, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("video");
			req.message = msg;
			req.scene = isPYQ?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
			wxapi.sendReq(req);
		}
	}

	private void SendMusicWX() {
		WXMusicObject music = new WXMusicObject();
		// Same URL choice as for video: a non-empty actionUrl takes precedence over dataUrl.
		if (actionUrl != null && actionUrl.length() > 0) {
			music.musicLowBandUrl = actionUrl;
		} else {
			music.musicUrl = dataUrl;
		}

		if (!music.checkArgs()) {
			callbackFlash("WX_MUSIC_ARGSERROR", "");
		} else {
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = music;
			msg.title = title;
			msg.description = description;
			Bitmap thumb = null;
			Log.d(TAG, "有图片"+imgUrl);
			if (imgUrl != null && imgUrl.length() > 0) {
				Log.d(TAG, "有图片"+imgUrl);
				thumb = BitmapFactory.decodeFile(imgUrl);
				Log.d(TAG, "有图片"+imgUrl);
			}
			// No picture, or one that does not decode, gives the launcher icon.
			if (thumb == null) {
				thumb = BitmapFactory.decodeResource(getResources(),
						WeixinFuns.mContext.getResourceId("drawable.ic_launcher"));
				Log.d(TAG, "没有图片，用自带图片");
			}
			msg.thumbData = WeixinUtil.bmpToByteArray(thumb, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("music");
			req.message = msg;
			req.scene = isPYQ?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
			wxapi.sendReq(req);
		}
	}

	private void SendImgWX() {

		WXImageObject img = new WXImageObject();
		// The picture path is always rooted at external storage, so imgUrl pics/a.jpg becomes
		// <storage root>/pics/a.jpg.
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator + imgUrl;
		img.setImagePath(path);

		// The containment check runs before checkArgs, and a path leaving external storage is
		// reported with the same status as bad arguments.
		if (!isInsideExternalStorage(path) || !img.checkArgs()) {
			callbackFlash("WX_IMAGE_ARGSERROR", "");
		} else {
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = img;
			Bitmap bmp = BitmapFactory.decodeFile(path);
			// A file that is not a picture can't be shared as one.
			if (bmp == null) {
				callbackFlash("WX_IMAGE_ARGSERROR", "");
				return;
			}
			// The thumbnail is forced to 150 by 150 pixels, whatever the source's aspect ratio.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
			bmp.recycle();
			msg.thumbData = WeixinUtil.bmpToByteArray(thumbBmp, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = isPYQ?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
			wxapi.sendReq(req);
		}

	}

	/**
	 * Canonical paths resolve .. segments and symbolic links before comparing, so imgUrl ../x
	 * resolves outside the root and is rejected.
	 */
	private boolean isInsideExternalStorage(String path) {
		try {
			String base = Environment.getExternalStorageDirectory()
					.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator keeps both the root itself and a sibling such as /sdcard2/x
			// from passing when the root is /sdcard.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			// A path that can't be resolved counts as outside.
			return false;
		}
	}

	private void SendTextWX() {
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		if (!textObj.checkArgs()) {
			callbackFlash("WX_TEXT_ARGSERROR", "");
		} else {
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			// Text messages get a description but no title.
			msg.description = description;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text");
			req.message = msg;
			req.scene = isPYQ?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
			wxapi.sendReq(req);
		}

	}

	/**
	 * Queues the status on the shared WeixinFuns.mContext without waiting; every caller in this
	 * class passes an empty message.
	 */
	private void callbackFlash(String status, String msg) {
		WeixinFuns.mContext.dispatchStatusEventAsync(status, msg);
	}

	/**
	 * The transaction id is the type followed by the current milliseconds, so text at 1234 ms
	 * gives text1234; two requests of one type in the same millisecond share an id.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private boolean isSupportPYQ() {
		int wxSdkVersion = wxapi.getWXAppSupportAPI();
		if (wxSdkVersion >= 0x21020001) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onReq(BaseReq req) {
		try {
			Log.d(TAG, "onReq: " + req.getType());
			switch (req.getType()) {
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// Exceptions from logging, finishing or dispatching are caught and printed, so none
		// escapes the callback.
		try {
			Log.d(TAG, "resp\u951f\u65a4\u62f7\u951f\u622a\u65a4\u62f7\u951f\ufffd?:--------------- " + resp.errCode);

			// finish runs before the status is dispatched, so the activity closes whatever the
			// result.
			finish();
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				callbackFlash("WX_SHARE_SUCCESS", "");
				Log.d(TAG, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u6652\u951f\ufffd?");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				callbackFlash("WX_SHARE_CANCEL", "");
				Log.d(TAG, "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u53d6\u951f\u65a4\u62f7");
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				callbackFlash("WX_AUTH_DENIED", "");
				Log.d(TAG, "\u951f\u65a4\u62f7\u6743\u5931\u951f\u65a4\u62f7");
				break;
			// Any error code not matched above, such as a sent-failed code, is reported as
			// WX_SHARE_FAILED.
			default:
				Log.d(TAG, "\u672a\u77e5\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
				callbackFlash("WX_SHARE_FAILED", "");
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
