/*
 * Turns a bitmap into PNG bytes and can recycle the bitmap afterwards.
 */
package com.selritia.funs.share.mm;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WeixinUtil {

	/** The bitmap as PNG bytes; the bitmap is recycled afterwards when needRecycle is true. */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// Recycling waits until compress has read the pixels; PNG is lossless, so the quality of
		// 100 has no effect.
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
