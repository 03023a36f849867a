/*
 * Starts BridgeActivity as another app would and prints the intent it forwarded, together with
 * whether the bridge then finished.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selritia.bridge.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the other app's part: starts BridgeActivity with the extras given as system properties
 * (-Dusername=... -DencodePassword=... -Dsalt=... -Dkey=... -DplatformKey=...) and prints the
 * intent that it forwarded.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
	@Test
	public void run() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), BridgeActivity.class);
		// Only the properties that are set become extras, so a missing one is absent from the
		// intent rather than a null extra.
		for (String name : new String[] { "username", "encodePassword", "salt", "key", "platformKey" }) {
			if (System.getProperty(name) != null) {
				start.putExtra(name, System.getProperty(name));
			}
		}
		Activity bridge = Robolectric.buildActivity(BridgeActivity.class, start).setup().get();
		// This assumes the bridge started something during setup(); if it started nothing,
		// forwarded is null and the print below throws.
		Intent forwarded = shadowOf(bridge).getNextStartedActivity();
		System.out.println("started " + forwarded.getComponent().flattenToString() + " data="
				+ forwarded.getDataString() + " flags=0x" + Integer.toHexString(forwarded.getFlags()));
		System.out.println("bridge finished: " + bridge.isFinishing());
	}
}
