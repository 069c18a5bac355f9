/*
 * Computes MD5 digests of text as lowercase hex strings.
 */
package com.fennolor.sdk.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class MD5Util {
	/** 小写十六进制 MD5；charset 为空时用默认编码 */
	public static String MD5Encode(String text, String charset) {
		try {
			byte[] bytes = (charset == null || charset.isEmpty()) ? text.getBytes(Charset.defaultCharset()) : text.getBytes(charset);
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				// Masking to 0–255 makes negative bytes print as two hex digits, so the result is
				// always 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
