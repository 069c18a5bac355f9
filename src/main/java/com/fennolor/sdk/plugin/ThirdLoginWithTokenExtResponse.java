/*
 * Turns the server reply to a third-party token login into a map for a caller-supplied callback,
 * with no dialogs or other UI. A zero rescode saves the account, marks the user as logged in and
 * calls onSuccess. A non-zero code, a thrown exception or a transport error each call onFail with
 * state "-1".
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.util.Log;

import com.fennolor.log.ZLLog;
import com.fennolor.sdk.callback.ZLThirdLoginWithTokenExtCallBack;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class ThirdLoginWithTokenExtResponse extends HttpResponseListener {
	protected Activity mContext;
	protected ZLThirdLoginWithTokenExtCallBack mZLThirdLoginWithTokenExtCallBack;

	public ThirdLoginWithTokenExtResponse(Activity context, ZLThirdLoginWithTokenExtCallBack zlthirdlogincallback) {
		mContext = context;
		mZLThirdLoginWithTokenExtCallBack = zlthirdlogincallback;
	}
	@Override
	public void onResponse(String resStr) {
		ZLLog.getInstance().d("ThirdLoginWithTokenExtResponse = " + resStr);
		try {
			Map<String, String> res = JSONUtil.getStringMap(resStr);
			if(res.size() <= 0) {
				ZLLog.getInstance().w("90000003", "{url="+this.url+",requestParam="+this.requestParam+"}");
			}

			// A missing rescode gives null, which does not equal "0", so the reply is reported as
			// a failure.
			String code = res.get("rescode");
			//rescode非0 表示有异常错误
			if(!"0".equals(code)){
				ZLLog.getInstance().i("90000002", "{url="+this.url+",requestParam="+this.requestParam+",responseParam="+resStr+"}");
                HashMap<String, String> hashMap=new HashMap<String, String>();
                hashMap.put("state","-1");
                // The failure map carries the raw response text as msg, leaving the caller to read
                // the server's own error fields.
                hashMap.put("msg",resStr);
                mZLThirdLoginWithTokenExtCallBack.onFail(hashMap);
			}else{
				String usertype = StringUtil.formatString(res.get("usertype"));
				HashMap<String, String> hashMap=new HashMap<String, String>();
				hashMap.put("token",StringUtil.formatString(res.get("token")));
				// Keys are remapped: the reply's openid becomes userid, and its userid becomes
				// uni_userid.
				hashMap.put("userid",StringUtil.formatString(res.get("openid")));
				hashMap.put("usertype",usertype);
				hashMap.put("showname",StringUtil.formatString(res.get("showname")));
				hashMap.put("showtype",StringUtil.formatString(res.get("showtype")));
				hashMap.put("uni_userid",StringUtil.formatString(res.get("userid")));
				if(res.containsKey("userData")){
					hashMap.put("userData",StringUtil.formatString(res.get("userData")));
				}
				//保存用户数据
				FennoLorSDK.getAccountInfo().saveAccountInfo(Integer.parseInt(usertype),hashMap);
				FennoLorSDK.getAccountInfo().setIsLogined(true);
				//请求成功
                mZLThirdLoginWithTokenExtCallBack.onSuccess(hashMap);
			}

		} catch (Exception e) {
			ZLLog.getInstance().d("ThirdLoginWithTokenExtResponse error " + e.getMessage());
			Log.e("", "", e);
            HashMap<String, String> hashMap=new HashMap<String, String>();
            hashMap.put("state","-1");
            hashMap.put("msg",resStr);
            mZLThirdLoginWithTokenExtCallBack.onFail(hashMap);
		}
	}
	
	@Override
	public void onError(String error) {
		ZLLog.getInstance().d("ThirdLoginWithTokenExtResponse onError errorCode = " + error);
        HashMap<String, String> hashMap=new HashMap<String, String>();
        hashMap.put("state","-1");
        // Here msg holds a text with the transport error code rather than a server response.
        hashMap.put("msg","ThirdLoginWithTokenExtResponse onError errorCode = " + error);
        mZLThirdLoginWithTokenExtCallBack.onFail(hashMap);
	}
}
