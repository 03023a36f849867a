// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the SDK and the Weibo app can't be had here.
// Only the members that WeiboActivity calls.
package com.sina.weibo.sdk.api;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse response);
	}
}
