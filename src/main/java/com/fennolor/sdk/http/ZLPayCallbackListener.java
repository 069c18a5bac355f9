/*
 * The game's payment callback: a status code plus a map with fields such as orderId, billId,
 * payType and errorCode. The nested enums supply the payType value and the SDK's own error codes.
 */
package com.fennolor.sdk.http;

import java.util.HashMap;

public interface ZLPayCallbackListener {
	void onResponse(ZLSDKStatusCode code, HashMap<String, String> data);

	/** payType：errorCode 来自 SDK 自身时为 ANDROID，来自商店时为商店的名字 */
	enum PayTypeEnum {
		ANDROID("android");

		private final String value;

		PayTypeEnum(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/** SDK 自身的支付错误码 */
	enum PayErrorCodeEnum {
		CODE_PURCHASE_NULL("1001"), CODE_EXCEPTION("1002"), CODE_STORE_NEED_UPDATE("1003");

		private final String value;

		PayErrorCodeEnum(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
