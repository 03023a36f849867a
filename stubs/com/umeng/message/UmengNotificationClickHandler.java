// Stand-in for the push SDK (com.umeng.message): the push service and its SDK can't be had here.
// Only the members that MyApplication calls, and the getters by which the push service reaches them.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

/** What a click on a push notification does, by the kind the message names; the app overrides it. */
public class UmengNotificationClickHandler {
	public void dealWithCustomAction(Context context, UMessage msg) {
	}

	/**
	 * Empty in this stub; the Umeng SDK's default starts the app.
	 */
	public void launchApp(Context context, UMessage msg) {
	}

	public void openUrl(Context context, UMessage msg) {
	}

	public void openActivity(Context context, UMessage msg) {
	}
}
