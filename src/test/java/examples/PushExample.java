/*
 * Builds a push message from system properties and passes it to the click handler that the push
 * agent holds, as if the user tapped a notification, then prints the activity the handler started.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the push service's part: with the app started, hands a notification click of kind "open
 * activity" whose extras are given as -Dextras=key=value,key=value to the registered click handler,
 * and prints the intent that was started.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		UMessage msg = new UMessage();
		msg.text = System.getProperty("text", "push text");
		String extras = System.getProperty("extras", "");
		if (!extras.isEmpty()) {
			// A LinkedHashMap keeps the extras in the order given on the command line.
			msg.extra = new LinkedHashMap<String, String>();
			for (String pair : extras.split(",")) {
				// Split at the first '=' only, so "a=1=2" gives a→"1=2", and a pair without '='
				// such as "b" maps to an empty value.
				String[] keyValue = pair.split("=", 2);
				msg.extra.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
		}
		PushAgent.getInstance(app).getNotificationClickHandler().openActivity(app, msg);
		// This assumes the handler started an activity on the application; if it started none, the
		// print throws.
		Intent started = shadowOf(app).getNextStartedActivity();
		System.out.println("started " + started.getComponent().flattenToString() + " data="
				+ started.getDataString() + " flags=0x" + Integer.toHexString(started.getFlags()));
	}
}
