package com.zaltatro.framework.imagecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The framework's BitmapSaver under the names the screens use: a path ending in ".png" is saved as
 * PNG, any other as JPEG.
 */
public class BitmapSaver extends com.zaltatro.framework.component.util.BitmapSaver {

	public static boolean save(String path, Bitmap bitmap) {
		Bitmap.CompressFormat format = path != null && path.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		return saveBitmap(bitmap, path, format);
	}

	public static boolean saveBitmap(String path, Bitmap bitmap) {
		return save(path, bitmap);
	}

	public static Bitmap decodeResource(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

}
