/*
 * Checks that BridgeActivity, started with four extras, finishes at once and starts AppEntry as a
 * new task. Its data joins the values it was given as name=value pairs separated by commas.
 */
package com.selritia.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeActivityTest {

	@Test
	public void forwardsThePresentValuesToAppEntry() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), BridgeActivity.class)
				.putExtra("username", "a").putExtra("encodePassword", "").putExtra("salt", "b").putExtra("key", "k");
		// setup drives the activity to the resumed state, and the activity has already finished by
		// then.
		Activity bridge = Robolectric.buildActivity(BridgeActivity.class, start).setup().get();
		assertTrue(bridge.isFinishing());
		Intent intent = shadowOf(bridge).getNextStartedActivity();
		assertEquals("air.com.selritia.ydt.AppEntry", intent.getComponent().getClassName());
		assertEquals("air.com.selritia.ydt", intent.getComponent().getPackageName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		// The empty encodePassword does not appear, and the other values keep the order they were
		// put in.
		assertEquals("username=a,salt=b,key=k", intent.getDataString());
	}
}
