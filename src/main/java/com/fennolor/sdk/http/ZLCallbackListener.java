/*
 * The game's callback for events such as LOGIN_SUCCESS, with a data string such as the account as
 * JSON.
 */
package com.fennolor.sdk.http;

public interface ZLCallbackListener {
	void onResponse(ZLSDKStatusCode code, String data);
}
