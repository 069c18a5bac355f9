/*
 * Reports whether an operation finished for good; CheckPayReceiptResponse passes true only for a
 * final receipt result.
 */
package com.fennolor.sdk.http;

public interface ZLCompleteCallback {
	void onComplete(boolean isComplete);
}
