// Stand-in for the push SDK (com.umeng.message): the push service and its SDK can't be had here.
// Only the members that MyApplication calls, and the getters by which the push service reaches them.
package com.umeng.message;

import android.app.Notification;
import android.content.Context;

import com.umeng.message.entity.UMessage;

/** Handles the messages that the push service delivers. */
public class UmengMessageHandler {
	static final String CHANNEL_ID = "push";

	/** A custom message: it is the app's to handle; by default nothing is done. */
	public void dealWithCustomMessage(Context context, UMessage msg) {
	}

	/** The default notification for a notification message: its title and text, the app's icon. */
	public Notification getNotification(Context context, UMessage msg) {
		return new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(msg.title)
				.setContentText(msg.text)
				.build();
	}
}
