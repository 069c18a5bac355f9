package com.fennolor.sdk.http;

import java.util.Hashtable;

/**
 * 服务器应答的处理者；HttpUtil 在发送前填好 url 和 requestParam，并在主线程回调。
 */
public abstract class HttpResponseListener {
	public String url;
	public Hashtable requestParam;

	/** HTTP 200 的应答正文 */
	public abstract void onResponse(String resStr);

	/** 请求失败，参数是 SDK 字符串资源的名字 */
	public abstract void onError(String error);
}
