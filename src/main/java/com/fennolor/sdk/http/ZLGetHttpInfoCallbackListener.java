/*
 * Continuation that checkSignature runs only when a local signature was found.
 */
package com.fennolor.sdk.http;

public interface ZLGetHttpInfoCallbackListener {
	void onResponse();
}
