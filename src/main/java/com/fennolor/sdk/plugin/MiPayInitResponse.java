package com.fennolor.sdk.plugin;

import android.app.Activity;

import com.fennolor.log.ZLLog;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.http.ZLPayCallbackListener;
import com.fennolor.sdk.http.ZLSDKStatusCode;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 小米支付初始化应答：rescode 为 0 时把 webhook 地址交给回调，否则 PAY_FAIL。
 */
public class MiPayInitResponse extends HttpResponseListener {
	protected Activity mContext;
	private final MiPayInitCallback mCallback;

	public interface MiPayInitCallback {
		void onResult(String webHookUrl);
	}

	public MiPayInitResponse(Activity context, MiPayInitCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	@Override
	public void onResponse(String resStr) {
		ZLLog.getInstance().d("MiPayInitResponse=" + resStr);
		Map<String, String> res = JSONUtil.getStringMap(resStr);
		String code = res.get("rescode");
		if ("0".equals(code)) {
			mCallback.onResult(StringUtil.formatString(res.get("webhook_url")));
		} else {
			ZLLog.getInstance().i("90000002", "{url="+this.url+",requestParam="+this.requestParam+",responseParam="+resStr+"}");
			payFail(StringUtil.formatString(code));
		}
	}

	@Override
	public void onError(String error) {
		payFail(error);
	}

	private void payFail(String errorCode) {
		if (FennoLorSDK.mPayListener != null) {
			HashMap<String, String> info = new HashMap<>();
			info.put("payType", ZLPayCallbackListener.PayTypeEnum.ANDROID.getValue());
			info.put("errorCode", errorCode);
			FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_FAIL, info);
		}
	}
}
