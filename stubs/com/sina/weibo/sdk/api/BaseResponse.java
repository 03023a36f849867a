// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the SDK and the Weibo app can't be had here.
// Only the members that WeiboActivity calls.
package com.sina.weibo.sdk.api;

/** Weibo's answer: errCode 0 ok, 1 cancelled, 2 failed. */
public class BaseResponse {
	public int errCode;
	public String errMsg;
}
