/*
 * Holds a shared click listener for the auto-login failure dialog.
 */
package com.fennolor.sdk.plugin;

import android.view.View;

import com.fennolor.sdk.http.ZLSDKStatusCode;

public class ThirdSDKUtils {
	/** 自动登录失败提示框的按钮：告诉游戏 LOGIN_FAIL */
	public static final View.OnClickListener autoLoginFailDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (FennoLorSDK.mListener != null) {
				// The data is empty, and nothing happens when the game registered no listener.
				FennoLorSDK.mListener.onResponse(ZLSDKStatusCode.LOGIN_FAIL, "");
			}
		}
	};
}
