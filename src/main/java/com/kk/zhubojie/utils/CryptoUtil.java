package com.kk.zhubojie.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of what the app sends the server in secret (the password hash at login, register and reset).
 */
public class CryptoUtil {
	/** The key the server decrypts with. */
	public static final String KEY = "YOUR_KEY";

	/**
	 * DES/ECB/PKCS5Padding with the first 8 bytes of key; the result is Base64 without line breaks.
	 */
	public static String encrypt(String data, String key) throws GeneralSecurityException {
		Charset utf8 = Charset.forName("UTF-8");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(utf8))));
		return Base64.encodeToString(cipher.doFinal(data.getBytes(utf8)), Base64.NO_WRAP);
	}
}
