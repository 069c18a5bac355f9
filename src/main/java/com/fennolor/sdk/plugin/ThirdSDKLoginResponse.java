/*
 * Handles the server reply to a login through a third-party SDK and drives the SDK's own dialogs
 * rather than a callback. A non-zero rescode runs the shared error checks and then shows an error
 * dialog, with code "10072" handled separately. A zero code saves the account, closes the
 * third-party login screen and shows the login dialog. Most failure dialogs get
 * ThirdSDKUtils.autoLoginFailDialogListener attached.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.util.Log;

import com.fennolor.log.ZLLog;
import com.fennolor.sdk.constant.ErrorConstant;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class ThirdSDKLoginResponse extends HttpResponseListener {
	private String code = "";
	private String token = "";
	protected Activity mContext;
	private String platform = "";

	public ThirdSDKLoginResponse(Activity context, String code, String token, String platform) {
		this.code = code;
		this.token = token;
		mContext = context;
		this.platform = platform;
	}
	
	@Override
	public void onResponse(String resStr) {
		ZLLog.getInstance().d("ThirdSDKLoginResponse=" + resStr);
		Map<String, String> res = JSONUtil.getStringMap(resStr);
		if(res.size() <= 0) {
			ZLLog.getInstance().w("90000003", "{url="+this.url+",requestParam="+this.requestParam+"}");
		}
		// The loading dialog is closed before branching, so both the success and failure paths
		// start with it gone.
		FennoLorSDK.closeDailog();
        String rescode = res.get("rescode");
        //rescode非0 表示有异常错误
        if(!"0".equals(rescode)){
			ZLLog.getInstance().i("90000002", "{url="+this.url+",requestParam="+this.requestParam+",responseParam="+resStr+"}");
			if(FennoLorSDK.checkErrorType(rescode, null)) return;
			if(FennoLorSDK.checkErrorType(mContext, rescode, res, null, null)) return; 

    		// For 10072, a non-empty err_messige from the server is shown verbatim with no
    		// listener; otherwise the text comes from GetErrorDesc and the auto-login-fail
    		// listener is attached.
    		if ("10072".equals(rescode)) {
    			String err_messige = res.get("err_messige");
    			if (err_messige == null || "".equals(err_messige)) {
    				String message = "";
    				if(res.containsKey("messige")){
    					message = res.get("messige");
    				}
    				FennoLorSDK.showDailogError(mContext, ErrorConstant.GetErrorDesc(
    						rescode, message), "", 
    						ThirdSDKUtils.autoLoginFailDialogListener);
    			} else {
    				FennoLorSDK.showDailogError(mContext, err_messige, "", 
    						null);
    			}
    		} else {
    			
    			String errorstr = "";
        		if(res.containsKey("messige")){
        			errorstr = res.get("messige");
        		}
        		final String errorinfo = errorstr;
        		// Only this branch posts its dialog through runOnUiThread; the 10072 branch shows
        		// its dialog directly on the calling thread.
        		this.mContext.runOnUiThread(new Runnable() {
        			public void run() {
        				FennoLorSDK.showDailogError(mContext, ErrorConstant
        						.GetErrorDesc(rescode, errorinfo), "",
        						ThirdSDKUtils.autoLoginFailDialogListener);
        			}
				});
    			ZLLog.getInstance().d("ThirdSDKLoginResponse error: " + rescode);
    		}
			return;
		}
		try {
			String usertype = StringUtil.formatString(res.get("usertype"));
			Map<String, String> usermap = new HashMap<String, String>();
			usermap.put("token",StringUtil.formatString(res.get("token")));
			usermap.put("userid",StringUtil.formatString(res.get("openid")));
			usermap.put("usertype",usertype);
			// Both username and showname are filled from the reply's showname, while openid
			// becomes userid and the reply's userid becomes uni_userid.
			usermap.put("username",StringUtil.formatString(res.get("showname")));
			usermap.put("showname",StringUtil.formatString(res.get("showname")));
			usermap.put("showtype",StringUtil.formatString(res.get("showtype")));
			usermap.put("uni_userid",StringUtil.formatString(res.get("userid")));
			if(res.containsKey("userData")){
				usermap.put("userData",StringUtil.formatString(res.get("userData")));
			}
			//保存用户数据
			FennoLorSDK.getAccountInfo().saveAccountInfo(Integer.valueOf(usertype),usermap);
			FennoLorSDK.getAccountInfo().setIsLogined(true);
			//关闭第三方SDK登录界面
			if(this.mContext != FennoLorSDK.mContext){
				if(this.mContext instanceof ZLSDKActivity){
					((ZLSDKActivity) this.mContext).finishAll();
				}else{
					FennoLorSDK.finishActivity(this.mContext);
				}
			}
			//显示登录对话框
			FennoLorSDK.showLoginDailog(
	        		Integer.valueOf(StringUtil.formatString(res.get("showtype")))
	        		,StringUtil.formatString(res.get("showname"))
	        		,FennoLorSDK.getAccountInfo().getCurAccount());
		} catch (Exception e) {
			Log.e("", "", e);
			FennoLorSDK.showDailogError(mContext, FennoLorSDK
					.getResourceString("parameter_error"), "", 
					ThirdSDKUtils.autoLoginFailDialogListener);
		}
	}
	
	@Override
	public void onError(String error) {
		ZLLog.getInstance().d("ThirdSDKLoginResponse\u3000errorCode=" + error);
		// The error string is used as a resource name, and the dialog attaches the auto-login-fail
		// listener like the other failure paths.
		FennoLorSDK.showDailogError(mContext, FennoLorSDK
				.getResourceString(error), "",
				ThirdSDKUtils.autoLoginFailDialogListener);
	}
}
