/*
 * Handles the server's reply to the MiPay setup request, giving the webhook address to
 * MiPayInitCallback or reporting PAY_FAIL.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;

import com.fennolor.log.ZLLog;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.Map;

/**
 * 小米支付初始化应答：rescode 为 0 时把 webhook 地址交给回调，否则与下单失败相同的 PAY_FAIL。
 */
public class MiPayInitResponse extends HttpResponseListener {
	protected Activity mContext;
	private final MiPayInitCallback mCallback;

	public interface MiPayInitCallback {
		/**
		 * Receives the webhook_url field of a successful reply.
		 */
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
			// No order exists at this stage, so orderId is empty in the failure map.
			GetGooglePayBindInfoResponse.payFail("", StringUtil.formatString(code));
		}
	}

	@Override
	public void onError(String error) {
		// error is the string resource name from HttpUtil.
		GetGooglePayBindInfoResponse.payFail("", error);
	}
}
