/*
 * Drives the WeChat share function end to end under Robolectric, the same way WeiboShareTest
 * drives Weibo's. A plain host activity holds the extension's context; each share() calls the
 * function, builds WXEntryActivity from the intent the host started, and unwraps the request that
 * screen sent to WeChat's package. The static helpers installApp and freObjects are shared with
 * WeiboShareTest. Only event codes are compared here, because the WeChat tests ignore levels.
 * setUp also writes a file that is not a picture, which the error tests and the music thumbnail
 * case both use.
 */
package com.selritia.funs.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.selritia.ydt.wxapi.WXEntryActivity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

/** AIR's part: the extension's context is called as the runtime calls it; WeChat's part is played. */
@RunWith(RobolectricTestRunner.class)
public class WeixinShareTest {
	private final FREContext context = new ShareExtension().createContext(null);
	private final Activity air = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Set again by every share() call so a test can hand WeChat's answer to that same screen.
	 */
	private ActivityController<WXEntryActivity> screen;
	private File notAPicture;

	@Before
	public void setUp() throws Exception {
		context.setActivity(air);
		// As on a device, a file that is not a picture decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Text bytes under a .png name; with invalid image data disallowed they decode to null.
		notAPicture = new File(Environment.getExternalStorageDirectory(), "pics/note.png");
		notAPicture.getParentFile().mkdirs();
		Files.write(notAPicture.toPath(), "not a picture".getBytes("UTF-8"));
	}

	/**
	 * Static so WeiboShareTest can reuse it. Only packageName and versionCode are set, and a
	 * version check such as the Weibo stub's reads versionCode.
	 */
	static void installApp(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The arguments as AIR hands them to a function. */
	static FREObject[] freObjects(Object... args) {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			// A null argument is wrapped as well, so the array always has args.length non-null
			// entries.
			objects[i] = FREObject.newObject(args[i]);
		}
		return objects;
	}

	/** type, text, imgUrl, title, description, actionUrl, dataUrl, isSendToTimeLine */
	private SendMessageToWX.Req share(Object... args) {
		context.getFunctions().get(ShareExtension.WEIXIN_SHARE).call(context, freObjects(args));
		// The screen's intent is consumed here, so every call builds a new screen from its own
		// intent.
		screen = Robolectric.buildActivity(WXEntryActivity.class, shadowOf(air).getNextStartedActivity()).setup();
		Intent toWeChat = shadowOf(screen.get()).getNextStartedActivity();
		// Null means nothing was sent; the reason is then only in the status events.
		if (toWeChat == null) {
			return null;
		}
		assertEquals(WXAPIFactory.WECHAT_PACKAGE, toWeChat.getPackage());
		return (SendMessageToWX.Req) toWeChat.getSerializableExtra(WXAPIFactory.EXTRA_REQUEST);
	}

	private List<String> events() {
		List<String> codes = new ArrayList<String>();
		for (String[] event : context.statusEvents) {
			codes.add(event[0]);
		}
		return codes;
	}

	@Test
	public void eachTypeReachesWeChatAsOneRequest() throws Exception {
		// The tests here install WeChat at version 1.
		installApp(WXAPIFactory.WECHAT_PACKAGE, 1);
		// Type 1 is text, and the description argument becomes the message's description; false
		// for isSendToTimeLine gives the session scene.
		SendMessageToWX.Req req = share(1, "hello", null, "t", "d", null, null, false);
		assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
		assertEquals("d", req.message.description);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

		File picture = new File(Environment.getExternalStorageDirectory(), "pics/a.png");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 300x200 picture, so the thumbnail check below can show scaling.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// With isSendToTimeLine true the request goes to the timeline; the relative imgUrl
		// resolves against external storage.
		req = share(2, null, "pics/a.png", null, null, null, null, true);
		assertEquals(picture.getAbsolutePath(), ((WXImageObject) req.message.mediaObject).imagePath);
		// The thumbnail comes out 150 pixels wide, half the 300-pixel picture.
		assertEquals(150, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);

		req = share(3, null, notAPicture.getPath(), "song", "by", "http://low", "http://music", false);
		assertEquals("http://low", ((WXMusicObject) req.message.mediaObject).musicLowBandUrl);
		assertEquals("song", req.message.title);
		assertNotNull(req.message.thumbData);

		// An empty actionUrl is accepted for video, and the videoUrl comes from dataUrl.
		req = share(4, null, null, "film", "d", "", "http://video", true);
		assertEquals("http://video", ((WXVideoObject) req.message.mediaObject).videoUrl);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);

		// No picture is given, yet the webpage still carries non-empty thumbData; its webpageUrl
		// comes from the actionUrl slot.
		req = share(5, null, null, "page", "about", "http://page", null, false);
		assertEquals("http://page", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("about", req.message.description);
		assertTrue(req.message.thumbData.length > 0);
		assertTrue(events().isEmpty());
	}

	@Test
	public void argumentErrorsAreReportedAndNothingIsSent() {
		installApp(WXAPIFactory.WECHAT_PACKAGE, 1);
		// Each call fails on one argument: empty text; "../x"; a missing file; the non-picture
		// file; music and webpage without URLs; video with both URLs empty. Each returns null and
		// reports one ARGSERROR, in order.
		assertNull(share(1, "", null, null, null, null, null, false));
		assertNull(share(2, null, "../x", null, null, null, null, false));
		assertNull(share(2, null, "missing.png", null, null, null, null, false));
		assertNull(share(2, null, "pics/note.png", null, null, null, null, false));
		assertNull(share(3, null, null, "song", null, null, null, false));
		assertNull(share(4, null, null, "film", null, "", "", false));
		assertNull(share(5, null, null, "page", null, null, null, false));
		assertEquals(List.of("WX_TEXT_ARGSERROR", "WX_IMAGE_ARGSERROR", "WX_IMAGE_ARGSERROR", "WX_IMAGE_ARGSERROR",
				"WX_MUSIC_ARGSERROR", "WX_VIDEO_ARGSERROR", "WX_WEBPAGE_ARGSERROR"), events());
	}

	@Test
	public void noWeChatIsReported() {
		// Without installApp the package manager has no WeChat, so the first event is the
		// uninstalled one.
		share(1, "hello", null, null, null, null, null, false);
		assertEquals("WX_UNINSTALLED", events().get(0));
	}

	@Test
	public void weChatsAnswerIsReportedAndTheScreenCloses() {
		installApp(WXAPIFactory.WECHAT_PACKAGE, 1);
		// -3 is a code other than the three named ones and is expected to report a plain failure.
		int[] codes = { BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, -3 };
		for (int code : codes) {
			SendMessageToWX.Req req = share(1, "hello", null, null, null, null, null, false);
			// The answer carries the code and the transaction of the request it replies to.
			screen.newIntent(new Intent().putExtra(WXAPIFactory.EXTRA_RESP_CODE, code)
					.putExtra(WXAPIFactory.EXTRA_RESP_TRANSACTION, req.transaction));
			// The screen finishes on every code here, including the unnamed one, unlike
			// WeiboActivity on an unknown code.
			assertTrue(screen.get().isFinishing());
		}
		assertArrayEquals(new Object[] { "WX_SHARE_SUCCESS", "WX_SHARE_CANCEL", "WX_AUTH_DENIED", "WX_SHARE_FAILED" },
				events().toArray());
	}
}
