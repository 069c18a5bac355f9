/*
 * Sends a form-encoded POST on a new thread and delivers the outcome to an HttpResponseListener on
 * the main thread. httpPostAsync first records the URL and parameters on the listener, then fails
 * fast when there is no network, and otherwise hands the work to httpPost. A null body, from a
 * non-200 status or an exception, becomes onError after the loading dialog is closed.
 */
package com.fennolor.sdk.http;

import android.os.Handler;
import android.os.Looper;

import com.fennolor.log.ZLLog;
import com.fennolor.sdk.plugin.FennoLorSDK;
import com.fennolor.sdk.util.DeviceUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

public class HttpUtil {
	private static final int TIMEOUT = 15000;

	/**
	 * 在后台线程以表单 POST 发送 params；listener 在主线程收到 onResponse(正文)，或 onError(字符串资源名)。
	 */
	public static void httpPostAsync(final String url, final Hashtable params, final HttpResponseListener listener) {
		listener.url = url;
		listener.requestParam = params;
		// The handler is bound to the main looper, so worker results are posted there whichever
		// thread called.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// With no stored context the network check is skipped and the request goes ahead.
		if (FennoLorSDK.mContext != null && !DeviceUtil.isNetworkAvailable(FennoLorSDK.mContext)) {
			// Even the no-network error is posted rather than called directly, so the listener
			// always hears back asynchronously.
			mainHandler.post(() -> onError(listener, "info_msg_has_no_network"));
			return;
		}
		new Thread(() -> {
			String body = null;
			try {
				body = httpPost(url, params);
			} catch (Exception e) {
				ZLLog.getInstance().e("90000001", e);
			}
			final String result = body;
			mainHandler.post(() -> {
				if (result != null) {
					listener.onResponse(result);
				} else {
					onError(listener, "info_msg_request_failed");
				}
			});
		}).start();
	}

	/** 请求失败：先关闭加载对话框，再交给 listener.onError */
	private static void onError(HttpResponseListener listener, String resourceName) {
		FennoLorSDK.closeDailog();
		listener.onError(resourceName);
	}

	/** 返回 HTTP 200 的正文，其他状态返回 null */
	private static String httpPost(String url, Map<?, ?> params) throws Exception {
		StringBuilder form = new StringBuilder();
		// Example: a=1 and b="x y" become a=1&b=x+y, with pairs in the map's iteration order.
		for (Map.Entry<?, ?> entry : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			// Any status other than 200, including other 2xx codes, is logged and reported as
			// failure through a null return.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				ZLLog.getInstance().w("90000001", "{url=" + url + ",code=" + conn.getResponseCode() + "}");
				return null;
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, len);
				}
				// The body is decoded as UTF-8 whatever charset the response declares.
				return bytes.toString("UTF-8");
			}
		} finally {
			conn.disconnect();
		}
	}
}
