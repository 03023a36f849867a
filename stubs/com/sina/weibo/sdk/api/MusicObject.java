// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the SDK and the Weibo app can't be had here.
// Only the members that WeiboActivity calls.
package com.sina.weibo.sdk.api;

public class MusicObject extends BaseMediaObject {
	public String dataHdUrl;
	public int duration;

	@Override
	public boolean checkArgs() {
		return super.checkArgs() && isValid(dataHdUrl) && duration > 0;
	}
}
