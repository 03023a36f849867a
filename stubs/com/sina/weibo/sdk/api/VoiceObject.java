// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the SDK and the Weibo app can't be had here.
// Only the members that WeiboActivity calls.
package com.sina.weibo.sdk.api;

public class VoiceObject extends BaseMediaObject {
	public String dataUrl;
	public int duration;

	@Override
	public boolean checkArgs() {
		return super.checkArgs() && isValid(dataUrl) && duration > 0;
	}
}
