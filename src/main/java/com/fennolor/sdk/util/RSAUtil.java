/*
 * RSA encryption with a Base64 X.509 public key, plus a helper that appends the current time in
 * seconds to a digest.
 */
package com.fennolor.sdk.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {
	/** 用 Base64 的 X.509 公钥做 RSA/PKCS1 加密，结果为 Base64 */
	public static String RSAEncode(String base64PublicKey, String text) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// The text is encoded as UTF-8 and the cipher output is Base64 on one line; any
			// failure, including a malformed key, becomes IllegalStateException.
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** md5 后接 "|" 和当前秒数，服务器据此拒绝过期的密码 */
	public static String getPasswordWithTime(String md5) {
		// Integer division drops the milliseconds, e.g. 5999 ms gives 5.
		return md5 + "|" + System.currentTimeMillis() / 1000;
	}
}
