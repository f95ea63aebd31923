/*
 * Encodes a bitmap into an in-memory byte array, in the format the caller picks.
 */
package com.kk.zhubojie.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	/**
	 * The bitmap encoded at full quality.
	 */
	public static byte[] compressToBytes(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100 is the highest; PNG ignores it.
		bitmap.compress(format, 100, baos);
		return baos.toByteArray();
	}
}
