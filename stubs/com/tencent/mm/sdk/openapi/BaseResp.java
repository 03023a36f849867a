// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): the SDK and the WeChat app can't be had
// here. Only the members that WXEntryActivity calls.
package com.tencent.mm.sdk.openapi;

/** WeChat's answer to a request. */
public class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String transaction;
}
