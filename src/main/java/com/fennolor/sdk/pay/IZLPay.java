/*
 * Contract for a payment channel, covering initPay at startup, ordering, store purchase, price
 * lookup and consuming purchases. FennoLorSDK.init chooses the implementation, and activity
 * results reach it through onActivityResult.
 */
package com.fennolor.sdk.pay;

import android.app.Activity;
import android.content.Intent;

import com.fennolor.sdk.http.ZLPayGetPriceCallbackListener;
import com.fennolor.sdk.plugin.ZLPayInfo;

import java.util.List;

/**
 * 一个支付渠道（Google Play、小米）；FennoLorSDK.init 按清单设置创建并初始化。
 */
public interface IZLPay {
	void initPay(Activity activity);

	/** 向服务器取账单号，然后发起商店支付 */
	void order(ZLPayInfo payInfo);

	/** 查询已拥有的商品，进行补单 */
	void queryPayPurchases(Activity activity);

	/**
	 * GetGooglePayBindInfoResponse passes the server bill id as accountId, the game's order id as
	 * profileId, flag true and an empty code.
	 */
	void pay(Activity activity, String productId, String accountId, String profileId, boolean flag, String code);

	void getProductPrice(Activity activity, List<String> productIds, ZLPayGetPriceCallbackListener listener);

	void getSUBSProductPrice(Activity activity, List<String> productIds, ZLPayGetPriceCallbackListener listener);

	void consumePurchaseStandAlone(Activity activity, String purchaseOrderId);

	/** 验单错误码是否为最终结果（true 时消耗商品） */
	boolean checkPayErrorCode(String errorCode);

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
