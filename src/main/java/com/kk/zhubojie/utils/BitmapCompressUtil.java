package com.kk.zhubojie.utils;

import android.graphics.Bitmap;

import com.kk.zhubojie.model.ImageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a picture for upload: decoded at no more than about 1080x1920, turned upright by its
 * EXIF rotation, encoded as JPEG under 200 KB where quality allows, and saved beside the app's
 * other upload copies.
 */
public class BitmapCompressUtil {
	private static final int MAX_BYTES = 200 * 1024;

	/**
	 * Returns the saved copy with its size and bytes, or null when the picture can't be read or
	 * the copy can't be written.
	 */
	public static ImageInfo compressImage(String path) {
		Bitmap bitmap = ToolUtils.decodeFileCompressed(path);
		if (bitmap == null) {
			return null;
		}
		int rotation = ToolUtils.getExifRotation(path);
		if (rotation != 0) {
			bitmap = ToolUtils.rotateBitmap(rotation, bitmap);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		while (baos.size() > MAX_BYTES && quality > 10) {
			quality -= 10;
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		byte[] bytes = baos.toByteArray();
		String dir = StoragePath.isSdCardMounted() ? StoragePath.dynamicDir : StoragePath.uploadImagePath;
		new File(dir).mkdirs();
		String outPath = dir + "compressed_" + new File(path).getName();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(outPath);
			out.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return new ImageInfo(outPath, bitmap.getWidth(), bitmap.getHeight(), bytes);
	}
}
