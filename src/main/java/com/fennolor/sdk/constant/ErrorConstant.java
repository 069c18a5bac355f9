/*
 * Turns a server error code into text for the user, preferring an SDK string named after the code.
 */
package com.fennolor.sdk.constant;

import android.text.TextUtils;

import com.fennolor.sdk.plugin.FennoLorSDK;

public class ErrorConstant {
	/**
	 * 服务器错误的提示：有 SDK 字符串 error_code_{code} 时用它，否则用服务器的 message，
	 * 再否则用写明错误码的通用提示。
	 */
	public static String GetErrorDesc(String code, String message) {
		String desc = FennoLorSDK.getResourceString("error_code_" + code);
		if (!TextUtils.isEmpty(desc)) {
			return desc;
		}
		if (!TextUtils.isEmpty(message)) {
			return message;
		}
		// Example: code 123 with no matching resource and an empty message formats
		// error_code_unknown with "123".
		return String.format(FennoLorSDK.getResourceString("error_code_unknown"), code);
	}
}
