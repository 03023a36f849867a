/*
 * Plays AIR's part for one share call chosen by system properties, prints the request that reached
 * WeChat or Weibo, and prints the status events. It builds the argument array in the chosen
 * function's order, writes a picture at imgUrl under external storage if none exists, and installs
 * the target app at SUPPORTED_VERSION_CODE. It then calls the function from a plain host activity
 * and builds the screen from the host's started intent. Optionally it delivers an answer code to
 * that screen. describe walks the sent request's public fields recursively.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.selritia.funs.share.ShareExtension;
import com.selritia.funs.share.sina.WeiboActivity;
import com.sina.weibo.sdk.WeiboSDK;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import air.com.selritia.ydt.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays AIR's part: loads the share extension, gets its context for an activity and calls
 * -Dfunction=weixinShare (the default) or weiboShare with the arguments given as -Dtype=...
 * -Dtext=... -DimgUrl=... -Dtitle=... -Ddescription=... -DactionUrl=... -DdataUrl=...
 * -DisSendToTimeLine=true. It prints the request that went to WeChat or Weibo and the status
 * events. The target app is installed unless -Dinstalled=false; a picture is made at imgUrl under
 * external storage when none is there; -Danswer=N plays the app's answer with that code.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {
	@Test
	public void run() throws Exception {
		// Any other value, or none, selects the WeChat function.
		boolean weibo = ShareExtension.WEIBO_SHARE.equals(System.getProperty("function"));
		String[] names = weibo
				? new String[] { "type", "text", "imgUrl", "title", "description", "dataUrl", "actionUrl" }
				: new String[] { "type", "text", "imgUrl", "title", "description", "actionUrl", "dataUrl", "isSendToTimeLine" };
		FREObject[] args = new FREObject[names.length];
		for (int i = 0; i < names.length; i++) {
			String value = System.getProperty(names[i]);
			// An unset property leaves a null array entry, unlike the tests, which wrap null in an
			// FREObject. Index 0 is parsed as the int type and index 7 as the boolean
			// isSendToTimeLine; index 7 exists only in WeChat's eight-name list.
			args[i] = value == null ? null
					: FREObject.newObject(i == 0 ? (Object) Integer.valueOf(value) : i == 7 ? (Object) Boolean.valueOf(value) : value);
		}
		String imgUrl = System.getProperty("imgUrl");
		// With no imgUrl this names the storage root itself, but it is only used when imgUrl is
		// set.
		File picture = new File(Environment.getExternalStorageDirectory(), imgUrl == null ? "" : imgUrl);
		// An existing file is kept, so a real picture can be shared by placing it there first.
		if (imgUrl != null && !picture.exists()) {
			picture.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(picture)) {
				Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// Only the exact string "false" skips the install.
		if (!"false".equals(System.getProperty("installed"))) {
			PackageInfo app = new PackageInfo();
			app.packageName = weibo ? WeiboSDK.WEIBO_PACKAGE : WXAPIFactory.WECHAT_PACKAGE;
			// WeChat is installed at Weibo's supported code too, so a single version passes both
			// apps' checks.
			app.versionCode = WeiboSDK.SUPPORTED_VERSION_CODE;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		}

		FREContext context = new ShareExtension().createContext(null);
		Activity air = Robolectric.buildActivity(Activity.class).setup().get();
		context.setActivity(air);
		context.getFunctions().get(weibo ? ShareExtension.WEIBO_SHARE : ShareExtension.WEIXIN_SHARE).call(context, args);
		Intent start = shadowOf(air).getNextStartedActivity();
		Class<? extends Activity> screenClass = weibo ? WeiboActivity.class : WXEntryActivity.class;
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass, start).setup();
		Intent sent = shadowOf(screen.get()).getNextStartedActivity();
		// Nothing is sent on the uninstalled, unsupported or bad-argument paths; the events below
		// then show why.
		if (sent != null) {
			String key = weibo ? WeiboSDK.EXTRA_REQUEST : WXAPIFactory.EXTRA_REQUEST;
			System.out.println("to " + sent.getPackage() + ": " + describe(sent.getSerializableExtra(key)));
		}
		String answer = System.getProperty("answer");
		if (answer != null) {
			String key = weibo ? WeiboSDK.EXTRA_RESP_CODE : WXAPIFactory.EXTRA_RESP_CODE;
			// The answer carries only the code, with no message or transaction.
			screen.newIntent(new Intent().putExtra(key, Integer.parseInt(answer)));
			System.out.println("screen finishing: " + screen.get().isFinishing());
		}
		for (String[] event : context.statusEvents) {
			System.out.println("status event " + event[0] + " " + event[1]);
		}
	}

	/** The object's public fields, nested SDK objects included; byte arrays by their length. */
	private static String describe(Object value) throws IllegalAccessException {
		// The recursion stops at values whose class name does not start with "com.", such as
		// strings, boxed numbers and arrays. byte[] is such a value and is reported by its length,
		// so thumbnails print as a byte count.
		if (value == null || !value.getClass().getName().startsWith("com.")) {
			return value instanceof byte[] ? ((byte[]) value).length + " bytes" : String.valueOf(value);
		}
		StringBuilder text = new StringBuilder(value.getClass().getSimpleName()).append('{');
		// getFields returns public fields only, inherited ones included, and static constants are
		// skipped.
		for (Field field : value.getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				text.append(field.getName()).append('=').append(describe(field.get(value))).append(' ');
			}
		}
		return text.append('}').toString();
	}
}
