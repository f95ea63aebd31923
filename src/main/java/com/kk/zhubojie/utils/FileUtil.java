package com.kk.zhubojie.utils;

import com.zaltatro.framework.component.util.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * The app's file helpers on top of the framework's FileUtils, plus the fixed paths of the audio
 * recorder: the take being recorded (temp) and the one kept for publishing (release).
 */
public class FileUtil extends FileUtils {

	public static boolean exists(String path) {
		return pathExists(path);
	}

	/**
	 * Copies src over dst, creating dst's folder. Returns 0 on success, -1 when src is missing or
	 * the copy fails.
	 */
	public static int copyFile(String src, String dst) {
		File srcFile = new File(src);
		if (!srcFile.isFile()) {
			return -1;
		}
		File parent = new File(dst).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The bytes of all files under dir, or of dir itself when it is a file. 0 when it is missing.
	 */
	public static long getDirectorySize(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (dir.isFile()) {
			return dir.length();
		}
		long size = 0;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getDirectorySize(child);
			}
		}
		return size;
	}

	/**
	 * A size for people: "0B", "512B", "1.50KB", "20.00MB", "1.20GB".
	 */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("#0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	public static String getTempPcmPath() {
		return StoragePath.dynamicDir + "record_temp.pcm";
	}

	public static String getReleasePcmPath() {
		return StoragePath.dynamicDir + "record_release.pcm";
	}

	public static String getTempMp3Path() {
		return StoragePath.dynamicDir + "record_temp.mp3";
	}

	public static String getReleaseMp3Path() {
		return StoragePath.dynamicDir + "record_release.mp3";
	}
}
