package com.zaltatro.framework.component.util;

import android.text.TextUtils;

import com.zaltatro.framework.component.log.Logger;

import java.io.File;
import java.io.FileInputStream;

public class FileUtils {

	/**
	 * A null or empty path is logged and gives false.
	 */
	public static boolean fileExists(final String filePath) {
		boolean result = false;
		if (null == filePath || filePath.length() < 1) {
			Logger.warn("param invalid, filePath: " + filePath);
		} else {
			File file = new File(filePath);
			if (file.exists()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns null if the file is missing or cannot be opened. The caller must close the stream.
	 */
	public static FileInputStream openInputStream(String path) {
		try {
			File file = new File(path);
			if (file.exists()) {
				return new FileInputStream(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes children first, because File.delete fails on a non-empty directory. All failures are
	 * ignored.
	 */
	public static void deleteRecursively(String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		try {
			File file = new File(path);
			if (file.exists()) {
				if (file.isDirectory()) {
					File[] subFiles = file.listFiles();
					if (subFiles != null) {
						for (int i = 0; i < subFiles.length; i++) {
							deleteRecursively(subFiles[i].getAbsolutePath());
						}
					}
				}
			}
			file.delete();
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns true whenever no exception is thrown, whatever delete, mkdirs and createNewFile
	 * return.
	 */
	public static boolean createFile(String path, int operate) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		boolean succeed = false;
		try {
			File file = new File(path);
			if (file.exists()) {
				// operate == 1 recreates an existing file as empty
				if (operate == 1) {
					file.delete();
					file.createNewFile();
				}
			} else {
				// A bare file name has no parent, so this throws and the method returns false.
				File parent = file.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				file.createNewFile();
			}
			succeed = true;
		} catch (Exception ex) {
		}
		return succeed;
	}

	public static boolean pathExists(String path) {
		boolean result = false;
		if (!TextUtils.isEmpty(path)) {
			try {
				File file = new File(path);
				result = file.exists();
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * 16 digest bytes as 32 hex chars plus a 9-char suffix gives 41.
	 */
	private final static int hashLength = 16 * 2
			+ "kgmp3hash".length();


}
