// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): the SDK and the WeChat app can't be had
// here. Only the members that WXEntryActivity calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
