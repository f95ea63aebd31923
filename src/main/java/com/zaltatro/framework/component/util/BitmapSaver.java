package com.zaltatro.framework.component.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaver {

	/**
	 * Quality is fixed at 80, which lossless PNG ignores. Returns false only for bad input, an
	 * unopenable path or a failed close.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		if (bitmap == null || TextUtils.isEmpty(path)) {
			return false;
		}

		FileOutputStream fos = null;
		boolean succeed = false;
		try {
			fos = new FileOutputStream(path);
			bitmap.compress(format, 80, fos);
		} catch (FileNotFoundException e) {
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					return false;
				}
			}
		}
		succeed = true;
		return succeed;
	}

}
