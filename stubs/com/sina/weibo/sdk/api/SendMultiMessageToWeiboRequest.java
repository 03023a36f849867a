// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the SDK and the Weibo app can't be had here.
// Only the members that WeiboActivity calls.
package com.sina.weibo.sdk.api;

import java.io.Serializable;

public class SendMultiMessageToWeiboRequest implements Serializable {
	public String transaction;
	public WeiboMultiMessage multiMessage;
}
