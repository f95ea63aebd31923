package com.kk.zhubojie.utils;

public class StringUtil {

	/**
	 * A character shown two columns wide: anything beyond Latin-1, such as Chinese.
	 */
	public static boolean isWideChar(char c) {
		return c > 0xFF;
	}

	/**
	 * The shown width of text, counting a wide character as 2 and any other as 1.
	 */
	public static int getDisplayLength(String text) {
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			length += isWideChar(text.charAt(i)) ? 2 : 1;
		}
		return length;
	}
}
