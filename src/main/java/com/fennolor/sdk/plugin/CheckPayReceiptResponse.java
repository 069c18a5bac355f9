/*
 * Reduces the server's answer to a purchase receipt check to a single boolean for the
 * ZLCompleteCallback.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;

import com.fennolor.log.ZLLog;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.http.ZLCompleteCallback;
import com.fennolor.sdk.util.JSONUtil;

/**
 * 验单应答：rescode 为 0，或支付渠道认为该错误码是最终结果时，onComplete(true)（随后消耗商品）；
 * 没有 rescode 或请求失败时 onComplete(false)，商品留待补单。
 */
public class CheckPayReceiptResponse extends HttpResponseListener {
	protected Activity mContext;
	private final ZLCompleteCallback mCallback;

	public CheckPayReceiptResponse(Activity context, ZLCompleteCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	@Override
	public void onResponse(String resStr) {
		ZLLog.getInstance().d("CheckPayReceiptResponse=" + resStr);
		// Any code other than null or "0" goes to the current channel's checkPayErrorCode, so
		// which failures count as final depends on that channel.
		String code = JSONUtil.getStringMap(resStr).get("rescode");
		if (code == null) {
			ZLLog.getInstance().w("90000003", "{url="+this.url+",requestParam="+this.requestParam+"}");
			mCallback.onComplete(false);
		} else {
			mCallback.onComplete("0".equals(code) || FennoLorSDK.getPay().checkPayErrorCode(code));
		}
	}

	@Override
	public void onError(String error) {
		ZLLog.getInstance().d("CheckPayReceiptResponse onError = " + error);
		mCallback.onComplete(false);
	}
}
