/*
 * Reads the SDK settings from the application manifest's meta-data through FennoLorSDK.mContext,
 * so init must have stored the activity first.
 */
package com.fennolor.sdk.constant;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fennolor.log.ZLLog;
import com.fennolor.sdk.plugin.FennoLorSDK;

/**
 * SDK 的设置，读自应用清单的 meta-data（与 appsFlyerKey 相同的方式）。
 */
public class HttpConstant {
	public static String getZlAppId() {
		return getMetaData("zlAppId");
	}

	public static String getZlSvrUrl() {
		return getMetaData("zlSvrUrl");
	}

	public static String getAppKey() {
		return getMetaData("zlAppKey");
	}

	private static String getMetaData(String name) {
		try {
			Bundle metaData = FennoLorSDK.mContext.getPackageManager().getApplicationInfo(
					FennoLorSDK.mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
			Object value = metaData.get(name);
			// Any value type is turned into text, and a missing key gives "". Any exception while
			// reading, including an absent meta-data bundle, is logged as 90000004 and also gives
			// "".
			return value == null ? "" : value.toString();
		} catch (Exception e) {
			ZLLog.getInstance().e("90000004", e);
			return "";
		}
	}
}
