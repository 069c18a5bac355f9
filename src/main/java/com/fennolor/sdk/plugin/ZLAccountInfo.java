/*
 * Stores the current account as one JSON string plus a logged-in flag in private SharedPreferences
 * named fennolor_account, reached through FennoLorSDK.mContext, so init must have run first.
 */
package com.fennolor.sdk.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennolor.sdk.util.JSONUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * 当前登录的账号，保存在应用的 SharedPreferences 中。
 */
public class ZLAccountInfo {
	private static final String PREFS_NAME = "fennolor_account";

	private SharedPreferences getPrefs() {
		return FennoLorSDK.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void saveAccountInfo(int usertype, Map<String, String> account) {
		// Copying lets usertype be added without changing the caller's map; any usertype already
		// present is overwritten.
		Map<String, String> saved = new HashMap<>(account);
		saved.put("usertype", String.valueOf(usertype));
		// apply writes to disk asynchronously, but later reads in the same process see the new
		// value at once.
		getPrefs().edit().putString("account", JSONUtil.toJsonString(saved)).apply();
	}

	public void setIsLogined(boolean isLogined) {
		getPrefs().edit().putBoolean("is_logined", isLogined).apply();
	}

	/** 保存的账号（token、userid 等），没有时为空 map */
	public Map<String, String> getCurAccount() {
		return JSONUtil.getStringMap(getPrefs().getString("account", null));
	}

	public String getAccountInfoStr(Hashtable table) {
		return JSONUtil.toJsonString(table);
	}
}
