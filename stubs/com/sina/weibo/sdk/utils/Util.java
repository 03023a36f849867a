// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the SDK and the Weibo app can't be had here.
// Only the members that WeiboActivity calls.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Util {
	/** A new id each call. */
	public static String generateId() {
		return UUID.randomUUID().toString();
	}
}
