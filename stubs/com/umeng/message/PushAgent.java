// Stand-in for the push SDK (com.umeng.message): the push service and its SDK can't be had here.
// Only the members that MyApplication calls, and the getters by which the push service reaches them.
package com.umeng.message;

import android.content.Context;

/** The push client of the process: it holds the handlers that the push service hands messages to. */
public class PushAgent {
	private static PushAgent instance;

	private final Context context;
	private boolean debugMode;
	private UmengMessageHandler messageHandler;
	private UmengNotificationClickHandler notificationClickHandler;

	private PushAgent(Context context) {
		this.context = context;
	}

	/** One per process, that is per application. */
	public static synchronized PushAgent getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.context != application) {
			instance = new PushAgent(application);
		}
		return instance;
	}

	public void setDebugMode(boolean debugMode) {
		// Only stored in this stub; in the Umeng SDK it turns on the SDK's debug logging.
		this.debugMode = debugMode;
	}

	public void setMessageHandler(UmengMessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	public UmengMessageHandler getMessageHandler() {
		return messageHandler;
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler notificationClickHandler) {
		this.notificationClickHandler = notificationClickHandler;
	}

	public UmengNotificationClickHandler getNotificationClickHandler() {
		return notificationClickHandler;
	}
}
