/*
 * Status codes handed to the game; login codes lie in the 1000 range and payment codes in the 2000
 * range, and getCode gives the number.
 */
package com.fennolor.sdk.http;

/**
 * 回调给游戏的状态码
 */
public enum ZLSDKStatusCode {
	LOGIN_SUCCESS(1000), LOGIN_FAIL(1001), REGISTER_SUCCESS(1002),
	PAY_SUCCESS(2000), PAY_FAIL(2001), PAY_CANCEL(2002), PAY_OWN_PURCHASE(2003),
	PAY_CONSUME_SUCCESS(2004), PAY_CONSUME_FAIL(2005),
	// 验单类型：新支付验单、系统补单
	PAY_CHECK_ORDER(2006), PAY_SYSTEM_COMPENSATION_ORDER(2007);

	private final int code;

	ZLSDKStatusCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
