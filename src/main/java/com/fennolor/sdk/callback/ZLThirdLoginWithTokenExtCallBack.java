/*
 * Receives the outcome of thirdLoginWithTokenExt as a string map, one method for success and one
 * for failure.
 */
package com.fennolor.sdk.callback;

import java.util.HashMap;

public interface ZLThirdLoginWithTokenExtCallBack {
	void onSuccess(HashMap<String, String> result);

	void onFail(HashMap<String, String> result);
}
