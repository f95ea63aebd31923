package com.zaltatro.framework.component.digest;

import com.zaltatro.framework.component.util.Md5Hasher;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/**
 * 类描述：字符串的MD5 (a password is sent and stored as this hash).
 */
public class Md5Util {

	/**
	 * 32 lowercase hex chars of the MD5 of text's UTF-8 bytes.
	 */
	public String getMd5(String text) {
		return Md5Hasher.getInstance().hashStream(new ByteArrayInputStream(text.getBytes(Charset.forName("UTF-8"))));
	}

}
