// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): the SDK and the WeChat app can't be had
// here. Only the members that WXEntryActivity calls.
package com.tencent.mm.sdk.openapi;

import java.io.Serializable;

public abstract class BaseReq implements Serializable {
	public String transaction;

	public abstract int getType();
}
