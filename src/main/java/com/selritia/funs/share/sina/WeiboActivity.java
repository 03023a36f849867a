/*
 * Shares content to Weibo through the SDK in one pass when the screen is created. It checks that
 * the Weibo app is installed and supports the API, then reads the share fields from the intent
 * extras. It then builds a multi-message whose text and image parts are always set and whose media
 * part depends on a type code, and sends it. Each failing check reports an error code through
 * WeiboFuns.callbackFlash and finishes the activity; onCreate and reqMultiMSG test isFinishing
 * before going on. The SDK's reply comes back as a new intent handed to onResponse, which reports
 * the result, opens a fixed AppEntry activity and closes.
 */
package com.selritia.funs.share.sina;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.MusicObject;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.VoiceObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.utils.Util;

import java.io.File;

/**
 * 该类是用来实现新浪微博分享的
 * 
 */
public class WeiboActivity extends Activity implements IWeiboHandler.Response{

    /*微博API接口*/
    IWeiboAPI mWeiboAPI = null;
    
	/**
	 * The key passed to WeiboSDK.createWeiboAPI.
	 */
	private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	
	private static final String TAG = "sina";
	/**
	 * The external storage root with a trailing separator. getImageObj prepends it to imgUrl, so
	 * "pics/a.jpg" becomes that root followed by "pics/a.jpg".
	 */
	private static final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator;
	
	/**
	 * The share kind from the "type" extra; sendWeibo maps it to a media part.
	 */
	private int type;
	
	private String text;
	private String imgUrl;
	private String description;
	private String title;
	private String dataUrl;
	private String actionUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int layoutId = getResources().getIdentifier("normal_activity", "layout",
				this.getPackageName());
		setContentView(layoutId);
		
		mWeiboAPI = WeiboSDK.createWeiboAPI(this, APP_KEY);
		
		Log.i(TAG,"appkey");
	
        checkVersion();   
        // A failed check has reported its error and closed the screen; nothing is sent.
        if (isFinishing()) {
        	return;
        }
        
        // This must run after checkVersion has passed and before sendWeibo, which reads the fields
        // it fills.
        init();
                
        sendWeibo();
        
	}
	
	private void init(){
		
		// A missing string key leaves its field null, and a missing "type" yields 0.
		Bundle extras = this.getIntent().getExtras();
		
		text=extras.getString("text");
		imgUrl=extras.getString("imgUrl");
		title=extras.getString("title");
		description=extras.getString("description");
		dataUrl=extras.getString("dataUrl");
		actionUrl=extras.getString("actionUrl");
		type=extras.getInt("type");
		
	}
	
	private void sendWeibo(){
		// Codes 2 to 6 each set the image flag plus at most one media flag. Any other code,
		// including 0 from a missing extra, sends nothing and leaves the screen open.
		switch(type){
		case 2:	{//图片
			reqMultiMSG(true,false,false,false,false);
			break;
		}
		case 3:{//音乐
			reqMultiMSG(true,false,true,false,false);
			break;
		}
		case 4: {//视频
			reqMultiMSG(true,false,false,true,false);
			break;
		}
		case 5:{//网页
			reqMultiMSG(true,true,false,false,false);
			break;
		}
		case 6:{//语音
			reqMultiMSG(true,false,false,false,true);
			break;
		}
	   }
		
	}
	
	
    /**
     * Text and image are attached for every code, so music, video, webpage and voice shares also
     * need an imgUrl that passes the image check. sendWeibo sets at most one media flag per call,
     * so mediaObject is assigned at most once.
     */
    private void reqMultiMSG(boolean isImage,boolean isWebpage,boolean isMusic,boolean isVideo,boolean isVoice) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = getTextObj(); 
        weiboMessage.imageObject = getImageObj();
        if(isWebpage) {
        	weiboMessage.mediaObject = getWebpage();
        }
        if(isMusic){
        	weiboMessage.mediaObject = getMusicObj();
        }
        if(isVoice){
        	weiboMessage.mediaObject=getVoiceObj();
        }
        if(isVideo){
        	weiboMessage.mediaObject=getVideoObj();
        }
         
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as this request's transaction string.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        // An object that failed its check has reported its error and closed the screen.
        if (isFinishing()) {
        	return;
        }
        // The SDK hands the request to the Weibo app; its reply returns through onNewIntent.
        mWeiboAPI.sendRequest(this, request); 
    }
    
	/*
	视频分享
	*/
    private VideoObject getVideoObj(){
    	VideoObject videoObject = new VideoObject();
    	videoObject.identify = Util.generateId();
    	videoObject.title = title;
    	videoObject.description = description;
    	Resources res = getResources();    	
        // The thumbnail is the launcher icon, found by name through WeiboFuns.getResourceId. The
        // cast expects that drawable to be a BitmapDrawable.
        Drawable drawable= res.getDrawable(WeiboFuns.getResourceId("drawable.ic_launcher"));
        BitmapDrawable bd = (BitmapDrawable)drawable;
        videoObject.setThumbImage(bd.getBitmap());
        videoObject.dataUrl=dataUrl;
        videoObject.actionUrl=actionUrl;
        videoObject.duration=10;
        // After a failed check the object is still returned. reqMultiMSG's isFinishing test is
        // what stops the send.
        if(!videoObject.checkArgs()){
        	WeiboFuns.callbackFlash("SINA_VIDEO_ARGSERROR", "");
        	finish();
        }
    	return videoObject;
    }
	
	/*
	语音分享
	*/
    private VoiceObject getVoiceObj(){
    	VoiceObject voiceObject=new VoiceObject();
    	voiceObject.identify=Util.generateId();
    	voiceObject.title=title;
    	voiceObject.description=description;
    	Resources res = getResources();    	
        Drawable drawable= res.getDrawable(WeiboFuns.getResourceId("drawable.ic_launcher"));
        BitmapDrawable bd = (BitmapDrawable)drawable;
        voiceObject.setThumbImage(bd.getBitmap());
        voiceObject.actionUrl=actionUrl;
        voiceObject.dataUrl=dataUrl;
        voiceObject.duration = 10;
        if(!voiceObject.checkArgs()){
        	WeiboFuns.callbackFlash("SINA_VOICE_ARGSERROR", "");
        	finish();
        }
    	return voiceObject;
    }
    /*
	音乐分享
	*/
    private MusicObject getMusicObj(){
    	MusicObject musicObject=new MusicObject();
    	musicObject.identify=Util.generateId();
    	musicObject.title=title;
    	musicObject.description=description;
    	Resources res = getResources();    	
        Drawable drawable= res.getDrawable(WeiboFuns.getResourceId("drawable.ic_launcher"));
        BitmapDrawable bd = (BitmapDrawable)drawable;
         musicObject.setThumbImage(bd.getBitmap());
         musicObject.actionUrl=actionUrl;
         // For music the shared URL goes into dataHdUrl rather than dataUrl.
         musicObject.dataHdUrl=dataUrl;
         musicObject.duration = 10;
         if(!musicObject.checkArgs()){
        	WeiboFuns.callbackFlash("SINA_MUSIC_ARGSERROR", "");
       	    finish();
         }
    	return musicObject;
    }
    /*
    网页分享
    */
    private WebpageObject getWebpage(){
    	WebpageObject webpageObject=new WebpageObject();
    	webpageObject.identify=Util.generateId();
    	webpageObject.title=title;
    	webpageObject.description=description;
    	Resources res = getResources();    	
        Drawable drawable= res.getDrawable(WeiboFuns.getResourceId("drawable.ic_launcher"));
        BitmapDrawable bd = (BitmapDrawable)drawable;
         webpageObject.setThumbImage(bd.getBitmap());
         // A webpage carries only an actionUrl, with no dataUrl or duration.
         webpageObject.actionUrl=actionUrl;
         if(!webpageObject.checkArgs()){
        	WeiboFuns.callbackFlash("SINA_WEBPAGE_ARGSERROR", "");
       	    finish();
         }
    	return webpageObject;    	
    }
     
    /*
    参数：分享图片的路径
    */
    private ImageObject getImageObj(){
    	ImageObject imgObject = new ImageObject();
    	// The path is the storage root plus imgUrl; a null imgUrl becomes the text "null" in the
    	// path.
    	imgObject.imagePath = sdcard+imgUrl;
    	Log.i(TAG,sdcard+imgUrl);
    	if(!imgObject.checkArgs()){
    		WeiboFuns.callbackFlash("SINA_IMAGE_ARGSERROR", "");
    		finish();
    	}
    	return imgObject;
    }
    //参数：分享的文字描述。
    private TextObject getTextObj(){
    	TextObject txtObject = new TextObject();
    	// A fixed hashtag prefix goes before the caller's text; a null text is appended as "null".
    	txtObject.text = "#翼点通Android版# "+text;
    	return txtObject;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
       // responseListener reads the reply carried by the intent and calls onResponse on this
       // activity.
       mWeiboAPI.responseListener(intent, this);
    }
    
    @SuppressWarnings("static-access")
	private void checkVersion() {
        // The two checks run in order, and each failure reports its own code and finishes.
        // registerApp runs only when both pass.
        if(!mWeiboAPI.isWeiboAppInstalled()) {
        	WeiboFuns.callbackFlash("SINA_UNINSTALLED", "");
        	finish();
        	return;
        }
        if(!mWeiboAPI.isWeiboAppSupportAPI()) {
        	WeiboFuns.callbackFlash("SINA_SDK_UNSUPPORTED", "");
        	finish();
        	return;
        }
        mWeiboAPI.registerApp();
    }
    
  //跳转至air.com.selritia.ydt的AppEntry
    private void gotoOrginal(){
    	Intent intent = new Intent(); 
       	// The target is a fixed activity in another package, started with no flags.
       	ComponentName cmp=new ComponentName("air.com.selritia.ydt","air.com.selritia.ydt.AppEntry");
       	intent.setComponent(cmp);
   		startActivity(intent);
   		Log.i(TAG,"跳转");
    }
    
    @Override
    public void onResponse(BaseResponse baseResp) {

        // Codes 0, 1 and 2 mean success, cancel and failure. Each reports a result, returns to
        // AppEntry and finishes; any other code does nothing, and the screen stays open.
        switch (baseResp.errCode) {
            case 0:	{//成功

            	Log.i(TAG,"分享成功1");
            	WeiboFuns.callbackFlash("SINA_SHARE_SUCCESS","分享成功");
            	gotoOrginal();
            	finish();
            	
            	break;
            }

            case 1: {//取消
            	Log.i(TAG,"取消分享");
            	WeiboFuns.callbackFlash("SINA_SHARE_CANCEL","取消分享");
                gotoOrginal();
            	finish();            	
            	break;
            }
            case 2: {//失败
            	
            	// Failure passes the SDK's errMsg as the message, while success and cancel pass
            	// fixed text.
            	WeiboFuns.callbackFlash("SINA_SHARE_FAILED", baseResp.errMsg);
            	Log.e(TAG, "error-msg: "+baseResp.errMsg);
            	Log.e(TAG, "errorcode: "+baseResp.errCode);
            	
            	gotoOrginal();
            	finish();
            	
            	break;
            }
        }
    }

}
