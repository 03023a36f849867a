/*
 * Sets up the push agent when the application process starts, attaching one handler for incoming
 * messages and one for taps on shown notifications. The message handler only logs custom messages,
 * and it returns the library's default notification after logging the text. The click handler logs
 * each action type. For the open-activity action it also packs the message extras into JSON and
 * starts the AppEntry activity of this package, carrying that JSON in the intent's data URI.
 */
package air.com.selritia.ydt;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {

	private static final String TAG = "YDTApplication";
	/**
	 * 消息处理器
	 */
	private PushAgent mPushAgent;

	@Override
	public void onCreate() {
		/* 初始化 */
		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.setDebugMode(true);
		Log.d(TAG, "YDTApplicaton-onCreate");
		/**
		 * 使用自定义动作处理通知
		 */
		UmengMessageHandler messageHandler = new UmengMessageHandler() {
			@Override
			public void dealWithCustomMessage(final Context context,
					final UMessage msg) {
				// new Handler() binds to the looper of the thread the library calls this on, so
				// the posted runnable runs later on that same thread.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "msg.toString()");
					}
				});
			}

			@Override
			public Notification getNotification(Context context, UMessage msg) {
				Log.d(TAG, "getNotification:"+msg.text);
				// Only a log line is added; the notification itself comes unchanged from the
				// library's default.
				return super.getNotification(context, msg);
			}
		};
		mPushAgent.setMessageHandler(messageHandler);

		/**
		 * 通知点击处理，启动Activity需添加Intent.FLAG_ACTIVITY_NEW_TASK
		 */
		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				
				Log.d(TAG, "UmengNotificationClickHandler-dealWithCustomAction: ");
				Log.d(TAG, "UmengNotificationClickHandler-dealWithCustomAction: "+msg.text);

			}

			@Override
			public void launchApp(Context context, UMessage msg) {
				Log.d(TAG, "UmengNotificationClickHandler-launchApp: ");
				Log.d(TAG, "UmengNotificationClickHandler-launchApp: "+msg.text);
			}

			@Override
			public void openUrl(Context context, UMessage msg) {
				Log.d(TAG, "UmengNotificationClickHandler-openUrl: ");
				Log.d(TAG, "UmengNotificationClickHandler-openUrl: "+msg.text);
			}

			@Override
			public void openActivity(Context context, UMessage msg) {
				Log.d(TAG, "UmengNotificationClickHandler-openActivity: ");
				Log.d(TAG, "UmengNotificationClickHandler-openActivity: "+msg.text);
				Log.d(TAG, "extra:"+(msg.extra != null ? msg.extra.values().toString() : null));
				Intent intent = new Intent();
		
				// Built only for the log below; the intent carries the JSON form instead. For
				// extras a=1 and b=2 it ends as androidExtra@a=1,b=2, in map order, with a
				// trailing comma.
				String extraStr = "androidExtra@";
				JSONObject extraJson = new JSONObject();

				// With no extras the JSON stays {} and the activity is still started.
				if(msg != null && msg.extra != null){
					for (Map.Entry<String, String> entry : msg.extra.entrySet()) {
						try {
							extraJson.put(entry.getKey(), entry.getValue());
							extraStr += entry.getKey()+"="+entry.getValue()+",";
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}else{
					Log.d(TAG, "没有自定义参数");
				}
				Log.d(TAG, "extraStr:"+extraJson.toString());
				Log.d(TAG, "extraStr:"+extraStr);
				// The extras travel as the intent's data URI, not as intent extras, and every
				// value is put as a string: extra a=1 gives the data string extraStr={"a":"1"}.
				intent.setData(Uri.parse("extraStr="+extraJson.toString()));
				// Needed because the activity is started from the application context, which has
				// no task of its own.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Targets the class named <package name>.AppEntry inside this same package, with
				// the name resolved at runtime from getPackageName.
				ComponentName cmp=new ComponentName(
						MyApplication.this.getPackageName(), MyApplication.this.getPackageName()+".AppEntry");
				intent.setComponent(cmp);
				startActivity(intent);
				Log.d(TAG, MyApplication.this.getPackageName()+"结束");
			}
		};
		mPushAgent.setNotificationClickHandler(notificationClickHandler);
	}

}
