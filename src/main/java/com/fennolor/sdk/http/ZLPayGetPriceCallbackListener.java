/*
 * Receives product prices asked for through IZLPay getProductPrice or getSUBSProductPrice.
 */
package com.fennolor.sdk.http;

import java.util.HashMap;

public interface ZLPayGetPriceCallbackListener {
	/** 商品 id -> 商店给出的格式化价格 */
	void onGetPriceCallBack(HashMap<String, String> priceMap);
}
