/*
 * Lets an AIR application open the share screens. Every context the runtime asks for maps
 * weixinShare and weiboShare to new WeixinFuns and WeiboFuns objects. Those call startShare, which
 * copies the ActionScript arguments into an Intent's extras and starts the screen from the
 * context's activity.
 */
package com.selritia.funs.share;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.selritia.funs.share.mm.WeixinFuns;
import com.selritia.funs.share.sina.WeiboFuns;

import java.util.HashMap;
import java.util.Map;

/**
 * The share extension that the AIR runtime loads. Its context offers the WeChat and Weibo share
 * functions.
 */
public class ShareExtension implements FREExtension {

	public static final String WEIXIN_SHARE = "weixinShare";
	public static final String WEIBO_SHARE = "weiboShare";

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String contextType) {
		// contextType is never looked at, so every type gets the same functions.
		return new FREContext() {
			@Override
			public Map<String, FREFunction> getFunctions() {
				Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
				functions.put(WEIXIN_SHARE, new WeixinFuns());
				functions.put(WEIBO_SHARE, new WeiboFuns());
				return functions;
			}

			@Override
			public void dispose() {
			}
		};
	}

	@Override
	public void dispose() {
	}

	/**
	 * Starts the share screen from the context's activity with the call's arguments as extras, in
	 * the order of names: "type" is read as an int, "isSendToTimeLine" as a boolean, the rest as
	 * strings. Missing arguments are left out.
	 */
	public static void startShare(FREContext context, Class<? extends Activity> screen,
			FREObject[] args, String... names) {
		Activity activity = context.getActivity();
		Intent intent = new Intent(activity, screen);
		// Stops at the shorter array. With three arguments and WeixinFuns's eight names, for
		// example, only type, text and imgUrl are put in.
		for (int i = 0; i < names.length && i < args.length; i++) {
			if (args[i] == null) {
				continue;
			}
			if ("type".equals(names[i])) {
				intent.putExtra(names[i], args[i].getAsInt());
			} else if ("isSendToTimeLine".equals(names[i])) {
				intent.putExtra(names[i], args[i].getAsBool());
			} else {
				intent.putExtra(names[i], args[i].getAsString());
			}
		}
		activity.startActivity(intent);
	}
}
