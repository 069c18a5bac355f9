/*
 * Reuses the parent's order handling and failure reporting, replacing only the step taken after a
 * zero rescode.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;

/**
 * 小米下单应答：与 Google Play 的相同，账单号交给 MiPayOrderCallback。
 */
public class MiPayOrderResponse extends GetGooglePayBindInfoResponse {
	private final MiPayOrderCallback mCallback;

	public interface MiPayOrderCallback {
		void onOrderPay(String productId, String obfuscatedAccountId, String obfuscatedProfileId);
	}

	public MiPayOrderResponse(Activity context, ZLPayInfo payInfo, MiPayOrderCallback callback) {
		super(context, payInfo);
		mCallback = callback;
	}

	@Override
	protected void onBillId(String billId) {
		// Uses the same mapping as the parent: bill id as the account id, the game's order id as
		// the profile id.
		mCallback.onOrderPay(mPayInfo.getProduct_id(), billId, mPayInfo.getOrderId());
	}
}
