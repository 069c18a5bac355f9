/*
 * Handles the server's order reply: a zero rescode hands the bill id to onBillId, which subclasses
 * override to pick the store flow. Anything else reaches the game as PAY_FAIL through the static
 * payFail, which MiPayInitResponse also uses.
 */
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
 * 下单应答：rescode 为 0 时用服务器的账单号发起商店支付，否则把 PAY_FAIL 交给游戏。
 */
public class GetGooglePayBindInfoResponse extends HttpResponseListener {
	protected Activity mContext;
	protected ZLPayInfo mPayInfo;

	public GetGooglePayBindInfoResponse(Activity context, ZLPayInfo payInfo) {
		mContext = context;
		mPayInfo = payInfo;
	}

	@Override
	public void onResponse(String resStr) {
		ZLLog.getInstance().d(getClass().getSimpleName() + "=" + resStr);
		Map<String, String> res = JSONUtil.getStringMap(resStr);
		String code = res.get("rescode");
		if ("0".equals(code)) {
			onBillId(StringUtil.formatString(res.get("billid")));
		} else {
			ZLLog.getInstance().i("90000002", "{url="+this.url+",requestParam="+this.requestParam+",responseParam="+resStr+"}");
			// The server's rescode itself reaches the game as errorCode, with payType android.
			payFail(mPayInfo.getOrderId(), StringUtil.formatString(code));
		}
	}

	/** 账单号作为混淆账号 id，游戏的订单号作为混淆资料 id */
	protected void onBillId(String billId) {
		// ZLGooglePay is called directly rather than through FennoLorSDK.getPay, so this class
		// always uses that channel; MiPayOrderResponse overrides the method.
		ZLGooglePay.getInstance().pay(mContext, mPayInfo.getProduct_id(), billId, mPayInfo.getOrderId(), true, "");
	}

	@Override
	public void onError(String error) {
		// Here errorCode is a string resource name such as info_msg_request_failed, not a server
		// code.
		payFail(mPayInfo.getOrderId(), error);
	}

	/** 下单在商店支付之前失败：PAY_FAIL，errorCode 为服务器的 rescode 或请求失败的字符串名 */
	static void payFail(String orderId, String errorCode) {
		// Without a registered pay listener the failure is dropped; billId is empty because no
		// bill exists yet.
		if (FennoLorSDK.mPayListener != null) {
			HashMap<String, String> info = new HashMap<>();
			info.put("orderId", StringUtil.formatString(orderId));
			info.put("billId", "");
			info.put("payType", ZLPayCallbackListener.PayTypeEnum.ANDROID.getValue());
			info.put("errorCode", errorCode);
			FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_FAIL, info);
		}
	}
}
