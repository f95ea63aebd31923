package com.zaltatro.framework.component.util;

import com.zaltatro.framework.component.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Every caller shares one static MessageDigest, created lazily by getInstance.
 */
public class Md5Hasher {
	private static MessageDigest digest = null;
	private static Md5Hasher instance = null;

	private static boolean cancelled = false;

	private char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public synchronized static Md5Hasher getInstance() {

		if (instance == null) {
			instance = new Md5Hasher();
		}

		// If MD5 is unavailable, this only logs and digest stays null. Hashing then throws inside
		// hashStream, which returns null.
		if (digest == null) {
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				Logger.error(e.toString());
			}
		}

		return instance;
	}

	public String hashFile(File file) {

		String md5 = null;
		try {
			InputStream ins = new FileInputStream(file);
			// Clears the shared cancel flag before each file.
			cancelled = false;
			md5 = hashStream(ins);
			ins.close();

		} catch (Exception e) {
			md5 = null;
		}

		return md5;
	}

	/**
	 * Returns 32 lowercase hex chars, "" when cancelled, or null on any exception. digest() resets
	 * the digest for the next call.
	 */
	public String hashStream(InputStream inputStream) {
		String md5 = null;
		byte[] bytes = new byte[1024];

		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(inputStream, 8192);
			digest.reset();
			int read;
			// Stops when a read returns 0 or -1.
			while ((read = is.read(bytes)) > 0) {
				// A cancelled hash yields an empty string
				if (isCancelled()) {
					return "";
				}
				digest.update(bytes, 0, read);
			}
			is.close();
			md5 = toHex(digest.digest());
		} catch (Exception e) {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e1) {
					Logger.error(e1.toString());
				}
			}

			Logger.error(e.toString());
		}

		return md5;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	private String toHex(byte[] buf) {
		StringBuilder sb = new StringBuilder(2 * buf.length);

		for (int i = 0; i < buf.length; i++) {
			// Each byte becomes two hex chars, high nibble first: 0xAB gives "ab". Masking before
			// the shift keeps a negative byte's sign bits out of the index.
			sb.append(hexDigits[(buf[i] & 0xf0) >>> 4]);
			sb.append(hexDigits[buf[i] & 0x0f]);
		}
		return sb.toString();
	}

}
