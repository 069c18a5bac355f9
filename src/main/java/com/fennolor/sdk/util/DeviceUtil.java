/*
 * Static helpers that read device facts from the Android framework and return them as strings:
 * screen class, OS version, model, carrier, total memory and network state. Each call asks the
 * system again; nothing is cached.
 */
package com.fennolor.sdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceUtil {
	/** "pad" 或 "phone" */
	public static String getDeviceType(Context context) {
		// Keeps only the size bits of screenLayout; LARGE and XLARGE give "pad", while SMALL,
		// NORMAL and an undefined size give "phone".
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "pad" : "phone";
	}

	public static String getAndroidSysVersion() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// A network that exists but is not yet connected counts as unavailable.
		return info != null && info.isConnected();
	}

	/** 总内存（字节） */
	public static String getSystemMemory(Context context) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		// The total is given in bytes as a plain decimal string, not as a formatted size.
		return String.valueOf(memoryInfo.totalMem);
	}

	/** 当前网络类型名，如 WIFI、MOBILE；没有网络时为 "" */
	public static String getNetworkAccess(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info == null ? "" : info.getTypeName();
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getDeviceCarrier(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Empty when there is no telephony service; otherwise whatever operator name the service
		// reports.
		return telephony == null ? "" : telephony.getNetworkOperatorName();
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		// getActiveNetworkInfo returns null when there is no default network, and both callers
		// handle that null.
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
