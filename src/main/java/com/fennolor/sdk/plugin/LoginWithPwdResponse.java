/*
 * Handles the username and password login reply, reusing ThirdSDKLoginResponse for a zero rescode
 * and otherwise closing the loading dialog and showing an error.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;

import com.fennolor.log.ZLLog;
import com.fennolor.sdk.constant.ErrorConstant;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.Map;

/**
 * 账号密码登录的应答：成功时与第三方登录相同（保存账号、关闭 SDK 界面、欢迎与 LOGIN_SUCCESS），
 * 错误时与注册相同。
 */
public class LoginWithPwdResponse extends ThirdSDKLoginResponse {

	public LoginWithPwdResponse(Activity context) {
		// The parent's code, token and platform are empty strings, since this login has none.
		super(context, "", "", "");
	}

	@Override
	public void onResponse(String resStr) {
		Map<String, String> res = JSONUtil.getStringMap(resStr);
		String code = res.get("rescode");
		if ("0".equals(code)) {
			super.onResponse(resStr);
			return;
		}
		FennoLorSDK.closeDailog();
		ZLLog.getInstance().i("90000002", "{url="+this.url+",requestParam="+this.requestParam+",responseParam="+resStr+"}");
		// The checks run in order: token change, then 9999, then a generic description; each stops
		// at the first match.
		if(FennoLorSDK.checkErrorType(code, null)) return;
		if(FennoLorSDK.checkErrorType(mContext, code, res, null, null)) return;
		FennoLorSDK.showDailogError(mContext, ErrorConstant.GetErrorDesc(code, StringUtil.formatString(res.get("messige"))), "", null);
	}

	@Override
	public void onError(String error) {
		// error is a resource name from HttpUtil, turned into text here; HttpUtil has already
		// closed the loading dialog before this runs.
		FennoLorSDK.showDailogError(mContext, FennoLorSDK.getResourceString(error), "", null);
	}
}
