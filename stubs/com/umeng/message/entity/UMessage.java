// Stand-in for the push SDK (com.umeng.message): the push service and its SDK can't be had here.
// Only the members that MyApplication calls, and the getters by which the push service reaches them.
package com.umeng.message.entity;

import java.util.Map;

/** One push message. */
public class UMessage {
	public String title;
	public String text;
	/** The message's own key-value pairs; null when it has none. */
	public Map<String, String> extra;
}
