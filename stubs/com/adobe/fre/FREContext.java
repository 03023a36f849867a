// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre). See FREExtension.
package com.adobe.fre;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** One extension context: its functions, its activity and its status events to ActionScript. */
public abstract class FREContext {
	/** The status events that reached the AIR side, each as {code, level}. */
	public final List<String[]> statusEvents = new CopyOnWriteArrayList<>();
	private Activity activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/** Set by the runtime: the activity that hosts the AIR app. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/** Resolves "type.name", such as "drawable.ic_launcher", in the activity's package; 0 if absent. */
	public int getResourceId(String name) {
		int dot = name.indexOf('.');
		return activity.getResources().getIdentifier(name.substring(dot + 1), name.substring(0, dot),
				activity.getPackageName());
	}

	public void dispatchStatusEventAsync(String code, String level) {
		// Only records the event in statusEvents, unlike AIR, which delivers it to ActionScript as
		// a StatusEvent.
		statusEvents.add(new String[] { code, level });
	}
}
