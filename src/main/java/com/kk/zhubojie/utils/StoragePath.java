package com.kk.zhubojie.utils;

import android.os.Environment;
import android.os.StatFs;

import com.zaltatro.framework.component.base.BaseApplication;

import java.io.File;

/**
 * The app's folders on external storage. Each directory path ends with "/", so a file name can be
 * appended directly.
 */
public class StoragePath {
	/** Below this many free bytes on external storage, recording is refused. */
	private static final long LOW_STORAGE_BYTES = 10 * 1024 * 1024;

	public static final String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zhubojie/";
	/** Everything that clearing the cache may delete. */
	public static final String cacheDir = rootDir + "cache/";
	public static final String imageCacheDir = cacheDir + "image/";
	public static final String downloadDir = cacheDir + "download/";
	/** Streamed audio and video, kept under the download folder. */
	public static final String avCacheDir = downloadDir + "av/";
	public static final String dynamicDir = rootDir + "dynamic/";
	public static final String anchorHeadDir = rootDir + "head/";
	public static final String anchorDir = rootDir + "anchor/";
	public static final String anchorNotifyDir = rootDir + "notice/";
	public static final String videoDir = rootDir + "video/";
	public static final String apkDownloadDir = rootDir + "apk/";
	/** Used for upload copies when no SD card is mounted: the app's own files folder. */
	public static final String uploadImagePath = BaseApplication.getInstance().getFilesDir().getAbsolutePath() + "/upload/";

	public static boolean isSdCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isLowStorage() {
		try {
			StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
			return (long) statFs.getBlockSize() * statFs.getAvailableBlocks() < LOW_STORAGE_BYTES;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Creates every folder that is missing. Failures are left to the code that writes there.
	 */
	public static void createDirectories() {
		String[] dirs = { imageCacheDir, avCacheDir, dynamicDir, anchorHeadDir, anchorDir, anchorNotifyDir, videoDir,
				apkDownloadDir, uploadImagePath };
		for (String dir : dirs) {
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
	}
}
