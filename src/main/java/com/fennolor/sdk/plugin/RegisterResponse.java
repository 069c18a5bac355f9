/*
 * Handles the server reply to a registration request and, on success, goes straight on to a
 * password login for the same account. onResponse parses the reply into a string map and branches
 * on its rescode. A "0" runs context and network checks, then a signature check whose callback
 * builds and posts the login request. Any other code goes through the SDK's error checks before an
 * error dialog is shown. The username and password given to the constructor are kept only to build
 * that follow-up login.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.util.Log;

import com.fennolor.log.ZLLog;
import com.fennolor.sdk.constant.ErrorConstant;
import com.fennolor.sdk.constant.HttpConstant;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.http.HttpUtil;
import com.fennolor.sdk.http.ZLGetHttpInfoCallbackListener;
import com.fennolor.sdk.http.ZLSDKStatusCode;
import com.fennolor.sdk.util.DeviceUtil;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.MD5Util;
import com.fennolor.sdk.util.RSAUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.Hashtable;
import java.util.Map;

public class RegisterResponse extends HttpResponseListener {
	protected Activity mContext;
	protected String username;
	protected String password;
	protected int registertype;
	
	public RegisterResponse(Activity context, String userName, String passwd) {
		password = passwd;
		username = userName;
		mContext = context;
	}

	@Override
	public void onResponse(String resStr) {
		ZLLog.getInstance().d("RegisterResponse=" + resStr);
		Map<String, String> res = JSONUtil.getStringMap(resStr);
		// An empty map only logs a warning with the request url and parameters and processing
		// continues, so a missing rescode gives null and falls into the error branch below.
		if(res.size() <= 0) {
			ZLLog.getInstance().w("90000003", "{url="+this.url+",requestParam="+this.requestParam+"}");
		}
		FennoLorSDK.closeDailog();
		String code = res.get("rescode");
		if ("0".equals(code)) {
			try {
				// checkCurContext is tested before the network check and again after
				// checkSignature; if it fails at either point, the success toast is not shown.
				if (!FennoLorSDK.checkCurContext()) {
					return;
				}
				if (!DeviceUtil.isNetworkAvailable(mContext)) {
					ZLLog.getInstance().d(" register isNetworkAvailable error !");
					FennoLorSDK.showShortToast(FennoLorSDK
							.getResourceString("info_msg_has_no_network"));
					return;
				}
				//进行签名校验
				FennoLorSDK.checkSignature(new ZLGetHttpInfoCallbackListener() {
					@Override
					public void onResponse() {
						FennoLorSDK.showDailogLoading(mContext,FennoLorSDK.getResourceMsg("info_msg_signing_in"));
						String infostr = JSONUtil.toJsonString(StringUtil
								.ofTable("memory", DeviceUtil.getSystemMemory(FennoLorSDK.mContext),
										"network_access", DeviceUtil.getNetworkAccess(FennoLorSDK.mContext), "idfa", ""));
						
						// The password is MD5-hashed with an empty second argument, combined with
						// a time value by getPasswordWithTime, then RSA-encoded with the app key,
						// so only the encoded form goes into the request table.
						String passwordmd5 = MD5Util.MD5Encode(password, "");
						String zlSvrUrl = HttpConstant.getZlSvrUrl() + "/account2/login_with_passwd";
						String encodedPassword = RSAUtil
								.RSAEncode(HttpConstant.getAppKey(),
										RSAUtil.getPasswordWithTime(passwordmd5));
						final Hashtable<String, String> table = StringUtil.ofTable("appid",
								HttpConstant.getZlAppId(), "sig", FennoLorSDK
										.getLocalSignature(), "name", username, "passwd", encodedPassword, "dev_id", FennoLorSDK
												.getDeviceId(), "dev_type", DeviceUtil
												.getDeviceType(mContext), "dev_model", DeviceUtil
												.getDeviceModel(), "dev_sys", DeviceUtil
												.getAndroidSysVersion(), "dev_carrier", DeviceUtil
												.getDeviceCarrier(FennoLorSDK.mContext), "info",
												infostr != null ? infostr : "");
						final LoginWithPwdResponse loginResponse = new LoginWithPwdResponse(
								mContext);
						// The POST is started from the activity's UI thread, and its reply is
						// handled by LoginWithPwdResponse, not by this class.
						mContext.runOnUiThread(new Runnable() {
							 @Override
							 public void run(){
							     HttpUtil.httpPostAsync(zlSvrUrl, table, loginResponse);
							 }
						 });

						// The registration listener receives REGISTER_SUCCESS with an account
						// string built from the same table that is posted, without waiting for the
						// login reply.
						if (FennoLorSDK.mListener != null) {
							FennoLorSDK.mListener.onResponse(ZLSDKStatusCode.REGISTER_SUCCESS, FennoLorSDK.getAccountInfo().getAccountInfoStr(table));
						}
					}});
				if(!FennoLorSDK.checkCurContext()){
					return;
				}
				FennoLorSDK.showShortToast(FennoLorSDK.getResourceString("info_register_success"));
			} catch (Exception e) {
				Log.e("", "", e);
				FennoLorSDK.showDailogError(mContext, FennoLorSDK
						.getResourceString("parameter_error"), "", null);
			}
		} else {
			ZLLog.getInstance().i("90000002", "{url="+this.url+",requestParam="+this.requestParam+",responseParam="+resStr+"}");
			// Either checkErrorType call can take over the code and end the method; only when both
			// return false is the generic dialog shown, with the "messige" field (empty if absent)
			// as detail.
			if(FennoLorSDK.checkErrorType(code, null)) return;
			if(FennoLorSDK.checkErrorType(mContext, code, res, null, null)) return; 
			
			String error = "";
			if(res.containsKey("messige")){
				error = res.get("messige");
			}
			FennoLorSDK.showDailogError(mContext, ErrorConstant.GetErrorDesc(
					code, error), "", null);
			ZLLog.getInstance().d("RegisterResponse error: " + code);
		}
	}

	@Override
	public void onError(String error) {
		// The error string is used as a resource name, so the dialog shows the localized message
		// looked up under that name.
		String errormsg = FennoLorSDK.getResourceString(error);
		FennoLorSDK.showDailogError(mContext, errormsg, "", null);
	}
}
