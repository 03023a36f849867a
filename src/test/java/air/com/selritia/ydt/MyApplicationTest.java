/*
 * Checks in Robolectric how the push handlers that MyApplication registers behave: which handler
 * classes PushAgent holds, what a custom message logs, how a notification is built, and which
 * clicks start AppEntry. message builds the UMessage each case feeds in, and logged looks for an
 * exact text under the YDTApplication tag.
 */
package air.com.selritia.ydt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The push service's part is played by handing messages to the handlers that MyApplication registered. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Through this agent the tests reach the handlers that MyApplication registered, as the first
	 * test confirms.
	 */
	private final PushAgent agent = PushAgent.getInstance(app);

	private static UMessage message(String text, Map<String, String> extra) {
		UMessage msg = new UMessage();
		msg.title = "title";
		msg.text = text;
		msg.extra = extra;
		return msg;
	}

	private static boolean logged(String text) {
		return ShadowLog.getLogsForTag("YDTApplication").stream().anyMatch(item -> item.msg.equals(text));
	}

	@Test
	public void registersBothHandlersAtStart() {
		assertTrue(app instanceof MyApplication);
		// getEnclosingClass is MyApplication only for classes declared inside it, so this shows
		// both handlers are MyApplication's own.
		assertSame(MyApplication.class, agent.getMessageHandler().getClass().getEnclosingClass());
		assertSame(MyApplication.class, agent.getNotificationClickHandler().getClass().getEnclosingClass());
	}

	@Test
	public void customMessageIsLoggedAndNotificationMessageGetsTheDefaultNotification() {
		agent.getMessageHandler().dealWithCustomMessage(app, message("custom", null));
		// The logging runs on the main looper, so nothing appears until idle runs the posted work.
		// The text checked is the literal msg.toString(), not the message's string form.
		assertFalse(logged("msg.toString()"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("msg.toString()"));

		// Title and text come from the message, and the log line is getNotification: followed by
		// the text.
		Notification notification = agent.getMessageHandler().getNotification(app, message("hello", null));
		assertEquals("hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
		assertTrue(logged("getNotification:hello"));
	}

	@Test
	public void openActivityClickStartsAppEntryWithTheExtrasAsJson() throws Exception {
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("a", "1");
		extra.put("page", "x y");
		agent.getNotificationClickHandler().openActivity(app, message("open", extra));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("air.com.selritia.ydt/.AppEntry", intent.getComponent().flattenToShortString());
		// NEW_TASK is the only flag, and Android requires it to start an activity from an
		// application context.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		String data = intent.getDataString();
		// The data is extraStr= followed by the extras as a JSON object, and the space in x y
		// stays unescaped.
		assertTrue(data.startsWith("extraStr="));
		JSONObject json = new JSONObject(data.substring("extraStr=".length()));
		assertEquals(2, json.length());
		assertEquals("1", json.getString("a"));
		assertEquals("x y", json.getString("page"));

		// Null extras give an empty object, not a missing or null value.
		agent.getNotificationClickHandler().openActivity(app, message("open", null));
		assertEquals("extraStr={}", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void otherClickKindsOnlyLog() {
		UmengNotificationClickHandler handler = agent.getNotificationClickHandler();
		handler.dealWithCustomAction(app, message("action", null));
		handler.launchApp(app, message("launch", null));
		handler.openUrl(app, message("url", null));
		// None of these three kinds starts an activity; each one only logs its kind and the
		// message text.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(logged("UmengNotificationClickHandler-dealWithCustomAction: action"));
		assertTrue(logged("UmengNotificationClickHandler-launchApp: launch"));
		assertTrue(logged("UmengNotificationClickHandler-openUrl: url"));
	}
}
