/*
 * Drives the Weibo share function end to end under Robolectric, with the extension's context
 * attached to a plain host activity. Each share() calls the function, builds WeiboActivity from
 * the intent the host started, and reads the request that screen sent to the Weibo package. Tests
 * set whether Weibo is installed, and at which version, through the shadow package manager using
 * WeixinShareTest.installApp. Status events the extension dispatches collect in the context's
 * statusEvents list and are compared as "code:level" strings. JUnit makes a new instance per test,
 * so each test starts with a new context, a new host activity and an empty event list.
 */
package com.selritia.funs.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.adobe.fre.FREContext;
import com.selritia.funs.share.sina.WeiboActivity;
import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.MusicObject;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.VoiceObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** AIR's part: the extension's context is called as the runtime calls it; Weibo's part is played. */
@RunWith(RobolectricTestRunner.class)
public class WeiboShareTest {
	/**
	 * The context type is null, the same as in the other tests and ShareExample.
	 */
	private final FREContext context = new ShareExtension().createContext(null);
	/**
	 * setup() brings the host to the resumed state, and shadowOf records every activity it starts
	 * for share() to pick up.
	 */
	private final Activity air = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Set again by every share() call and kept so a test can deliver Weibo's answer to the same
	 * screen through newIntent.
	 */
	private ActivityController<WeiboActivity> screen;
	private String sdcard;

	@Before
	public void setUp() throws Exception {
		// This must come before any share() call, because share() takes the screen's intent from
		// this host activity.
		context.setActivity(air);
		// WeiboActivity fixes the external storage root when its class loads.
		Field root = WeiboActivity.class.getDeclaredField("sdcard");
		root.setAccessible(true);
		sdcard = (String) root.get(null);
		File picture = new File(sdcard + "pics/a.png");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A real 40x40 PNG, so the image checks pass and the music share can make non-empty
			// thumbData from it.
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** type, text, imgUrl, title, description, dataUrl, actionUrl */
	private WeiboMultiMessage share(Object... args) {
		// Each argument, null included, is wrapped in an FREObject, so a null argument arrives as
		// an object whose getAsString is null, not as a null array entry.
		context.getFunctions().get(ShareExtension.WEIBO_SHARE).call(context, WeixinShareTest.freObjects(args));
		// getNextStartedActivity removes the intent it returns, so each share() sees only the
		// screen its own call started; setup() runs the screen's creation, which is where it
		// sends.
		screen = Robolectric.buildActivity(WeiboActivity.class, shadowOf(air).getNextStartedActivity()).setup();
		Intent toWeibo = shadowOf(screen.get()).getNextStartedActivity();
		// Null means the screen sent nothing (Weibo missing or too old, or a bad argument);
		// callers then check the status events instead.
		if (toWeibo == null) {
			return null;
		}
		assertEquals(WeiboSDK.WEIBO_PACKAGE, toWeibo.getPackage());
		return ((SendMultiMessageToWeiboRequest) toWeibo.getSerializableExtra(WeiboSDK.EXTRA_REQUEST)).multiMessage;
	}

	private List<String> events() {
		List<String> codes = new ArrayList<String>();
		for (String[] event : context.statusEvents) {
			// Error events carry an empty level, so they read like "SINA_UNINSTALLED:"; answers
			// carry a message as the level.
			codes.add(event[0] + ":" + event[1]);
		}
		return codes;
	}

	@Test
	public void eachTypeReachesWeiboAsOneMultiMessage() {
		// Exactly SUPPORTED_VERSION_CODE passes, because the stub's support check is versionCode
		// >= SUPPORTED_VERSION_CODE.
		WeixinShareTest.installApp(WeiboSDK.WEIBO_PACKAGE, WeiboSDK.SUPPORTED_VERSION_CODE);
		// Type 2 is an image share. The relative imgUrl is resolved against the storage root, and
		// a fixed tag is put in front of the text.
		WeiboMultiMessage msg = share(2, "hi", "pics/a.png");
		assertEquals("#翼点通Android版# hi", msg.textObject.text);
		assertEquals(sdcard + "pics/a.png", msg.imageObject.imagePath);
		assertNull(msg.mediaObject);

		// Type 3 is music: dataUrl becomes dataHdUrl, and thumbData is made from the picture at
		// imgUrl.
		MusicObject music = (MusicObject) share(3, "hi", "pics/a.png", "song", "by", "http://data", "http://action").mediaObject;
		assertEquals("song", music.title);
		assertEquals("by", music.description);
		assertEquals("http://data", music.dataHdUrl);
		assertEquals("http://action", music.actionUrl);
		assertTrue(music.thumbData.length > 0);

		VideoObject video = (VideoObject) share(4, "hi", "pics/a.png", "film", "d", "http://data", "http://action").mediaObject;
		assertEquals("http://data", video.dataUrl);
		// A webpage share needs only actionUrl; its dataUrl may be null.
		WebpageObject page = (WebpageObject) share(5, "hi", "pics/a.png", "page", "d", null, "http://action").mediaObject;
		assertEquals("http://action", page.actionUrl);
		VoiceObject voice = (VoiceObject) share(6, "hi", "pics/a.png", "talk", "d", "http://data", "http://action").mediaObject;
		assertEquals("talk", voice.title);
		// Successful sends dispatch no status event at all.
		assertTrue(events().isEmpty());
	}

	@Test
	public void installVersionAndArgumentErrorsAreReported() {
		// With no Weibo package the stub's versionCode() is -1, so the install check fails before
		// anything is sent.
		assertNull(share(2, "hi", "pics/a.png"));
		assertEquals(List.of("SINA_UNINSTALLED:"), events());
		// Cleared so the next assertion sees only the event of the next call.
		context.statusEvents.clear();

		// One below the supported code is installed but unsupported, which gives a different event
		// than no install.
		WeixinShareTest.installApp(WeiboSDK.WEIBO_PACKAGE, WeiboSDK.SUPPORTED_VERSION_CODE - 1);
		assertNull(share(2, "hi", "pics/a.png"));
		assertEquals(List.of("SINA_SDK_UNSUPPORTED:"), events());
		context.statusEvents.clear();

		WeixinShareTest.installApp(WeiboSDK.WEIBO_PACKAGE, WeiboSDK.SUPPORTED_VERSION_CODE);
		// Each call below breaks one argument of its type while the rest stay valid: a missing
		// image file; music without dataUrl; video without actionUrl; a webpage without actionUrl;
		// voice without dataUrl. Each reports exactly one ARGSERROR, in call order.
		share(2, "hi", "missing.png");
		share(3, "hi", "pics/a.png", "song", "by", null, "http://action");
		share(4, "hi", "pics/a.png", "film", "d", "http://data", null);
		share(5, "hi", "pics/a.png", "page", "d", null, null);
		share(6, "hi", "pics/a.png", "talk", "d", null, "http://action");
		assertEquals(List.of("SINA_IMAGE_ARGSERROR:", "SINA_MUSIC_ARGSERROR:", "SINA_VIDEO_ARGSERROR:",
				"SINA_WEBPAGE_ARGSERROR:", "SINA_VOICE_ARGSERROR:"), events());
	}

	@Test
	public void weibosAnswerIsReportedAndTheAppComesBack() {
		WeixinShareTest.installApp(WeiboSDK.WEIBO_PACKAGE, WeiboSDK.SUPPORTED_VERSION_CODE);
		// Codes 0 to 2 map to success, cancel and failure; 3 is outside them and must leave no
		// event, start no activity and keep the screen open.
		for (int code = 0; code <= 3; code++) {
			share(2, "hi", "pics/a.png");
			// The stub's responseListener only answers an intent that has EXTRA_RESP_CODE, so this
			// intent is taken as Weibo's reply.
			screen.newIntent(new Intent().putExtra(WeiboSDK.EXTRA_RESP_CODE, code).putExtra(WeiboSDK.EXTRA_RESP_MSG, "m" + code));
			Intent back = shadowOf(screen.get()).getNextStartedActivity();
			if (code == 3) {
				assertNull(back);
				assertFalse(screen.get().isFinishing());
			} else {
				// For a known code, the screen brings the AIR app's AppEntry activity back and
				// then finishes.
				assertEquals("air.com.selritia.ydt/.AppEntry", back.getComponent().flattenToShortString());
				assertTrue(screen.get().isFinishing());
			}
		}
		// Success and cancel carry fixed messages, while the failure passes Weibo's own errMsg
		// ("m2") as the level; code 3 added nothing.
		assertEquals(List.of("SINA_SHARE_SUCCESS:分享成功", "SINA_SHARE_CANCEL:取消分享", "SINA_SHARE_FAILED:m2"), events());
	}
}
