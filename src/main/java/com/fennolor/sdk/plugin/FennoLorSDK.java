/*
 * Static entry point the game calls into. init stores the game activity and callbacks and picks a
 * payment channel; resource, meta-data, preference and device lookups all go through that stored
 * activity, so init has to run first. Account requests go through post, which adds app and device
 * fields and sends from the UI thread; response classes then drive dialogs and callbacks. The
 * single loading dialog field is replaced by showDailogLoading and dismissed by closeDailog, which
 * HttpUtil also calls on errors.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fennolor.log.ZLLog;
import com.fennolor.sdk.constant.ErrorConstant;
import com.fennolor.sdk.constant.HttpConstant;
import com.fennolor.sdk.http.HttpResponseListener;
import com.fennolor.sdk.http.HttpUtil;
import com.fennolor.sdk.http.ZLCallbackListener;
import com.fennolor.sdk.http.ZLGetHttpInfoCallbackListener;
import com.fennolor.sdk.http.ZLPayCallbackListener;
import com.fennolor.sdk.http.ZLSDKStatusCode;
import com.fennolor.sdk.callback.ZLThirdLoginWithTokenExtCallBack;
import com.fennolor.sdk.pay.IZLPay;
import com.fennolor.sdk.pay.MiPay;
import com.fennolor.sdk.util.DeviceUtil;
import com.fennolor.sdk.util.JSONUtil;
import com.fennolor.sdk.util.MD5Util;
import com.fennolor.sdk.util.RSAUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * 游戏调用 SDK 的入口：初始化、账号、支付渠道、对话框与资源。
 */
public class FennoLorSDK {
	/**
	 * Also read directly by HttpConstant, HttpUtil and ZLAccountInfo; null until init.
	 */
	public static Activity mContext;
	public static ZLCallbackListener mListener;
	public static ZLPayCallbackListener mPayListener;
	private static IZLPay mPay;
	private static Hashtable curPayInfo;
	/**
	 * The currently shown loading dialog, or null when none is shown.
	 */
	private static ProgressDialog mLoadingDialog;
	/**
	 * Created with the class, but its preferences can only be reached once mContext is set.
	 */
	private static final ZLAccountInfo mAccountInfo = new ZLAccountInfo();

	/**
	 * 保存游戏的 Activity 和回调，按清单的 zlPayChannel 创建支付渠道（xiaomi 为小米，其他为 Google Play）并初始化。
	 */
	public static void init(Activity activity, ZLCallbackListener listener, ZLPayCallbackListener payListener) {
		mContext = activity;
		mListener = listener;
		mPayListener = payListener;
		// Any value other than exactly "xiaomi", including a missing key, selects ZLGooglePay.
		mPay = "xiaomi".equals(getMetaData().getString("zlPayChannel")) ? MiPay.getInstance() : ZLGooglePay.getInstance();
		ZLLog.getInstance().i("10000001", "{channel=" + mPay.getClass().getSimpleName() + "}");
		mPay.initPay(activity);
	}

	public static IZLPay getPay() {
		return mPay;
	}

	/** 单机模式：支付结果直接交给游戏，不经服务器验单 */
	public static boolean isSdkStandAlone() {
		// A missing key reads as false, because Bundle.getBoolean defaults to false.
		return getMetaData().getBoolean("zlStandAlone");
	}

	private static Bundle getMetaData() {
		try {
			Bundle metaData = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// An app without meta-data gets an empty Bundle, so callers can read keys without a
			// null check.
			return metaData == null ? new Bundle() : metaData;
		} catch (PackageManager.NameNotFoundException e) {
			ZLLog.getInstance().e("10000002", e);
			return new Bundle();
		}
	}

	/** 最上层打开着的 SDK 界面，没有时为游戏的 Activity */
	public static Activity getCurContext() {
		// Reads under the list's own lock; the last element is used as the topmost screen.
		synchronized (ZLSDKActivity.sOpenActivities) {
			int count = ZLSDKActivity.sOpenActivities.size();
			return count > 0 ? ZLSDKActivity.sOpenActivities.get(count - 1) : mContext;
		}
	}

	public static boolean checkCurContext() {
		Activity activity = getCurContext();
		// False when there is no activity or it is finishing, so callers can avoid showing UI on a
		// closing window.
		return activity != null && !activity.isFinishing();
	}

	/** 字符串资源，找不到时为 "" */
	public static String getResourceString(String name) {
		int id = mContext.getResources().getIdentifier(name, "string", mContext.getPackageName());
		// getIdentifier returns 0 for an unknown name, which becomes "" so callers can test it
		// with TextUtils.isEmpty, as ErrorConstant does.
		return id == 0 ? "" : mContext.getString(id);
	}

	public static String getResourceMsg(String name) {
		return getResourceString(name);
	}

	/** 视图 id */
	public static int getResourceId(String name) {
		// Returns 0 when no view id has that name.
		return mContext.getResources().getIdentifier(name, "id", mContext.getPackageName());
	}

	/** 应用签名证书的 MD5，读不到时为 "" */
	public static String getLocalSignature() {
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures != null && info.signatures.length > 0) {
				// ISO-8859-1 maps each byte to one char and back, so the round trip through a
				// String keeps the first certificate's bytes unchanged.
				return MD5Util.MD5Encode(new String(info.signatures[0].toByteArray(), "ISO-8859-1"), "ISO-8859-1");
			}
		} catch (Exception e) {
			ZLLog.getInstance().e("10000003", e);
		}
		return "";
	}

	public static void checkSignature(ZLGetHttpInfoCallbackListener listener) {
		// Continues only when a signature was read; otherwise a parameter_error dialog is shown
		// and the listener is never called.
		if (!TextUtils.isEmpty(getLocalSignature())) {
			listener.onResponse();
		} else {
			showDailogError(getCurContext(), getResourceString("parameter_error"), "", null);
		}
	}

	public static String getDeviceId() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAccessToken() {
		// Both read the saved account from preferences on each call; with nothing saved there is
		// no token or userid, so they return null.
		return mAccountInfo.getCurAccount().get("token");
	}

	public static String getUserId() {
		return mAccountInfo.getCurAccount().get("userid");
	}

	public static void set_curPayInfo(Hashtable payInfo) {
		curPayInfo = payInfo;
	}

	public static ZLAccountInfo getAccountInfo() {
		return mAccountInfo;
	}

	public static void showShortToast(String msg) {
		// Shown on the top SDK screen when one is open, otherwise on the game's activity.
		Toast.makeText(getCurContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public static void showDailogLoading(Activity activity, String msg) {
		// Closing first keeps a single tracked dialog; without it the old dialog would lose its
		// only reference and could not be dismissed.
		closeDailog();
		mLoadingDialog = ProgressDialog.show(activity, null, msg);
	}

	public static void closeDailog() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
	}

	/** 只有确认按钮的提示框；text 为空时按钮用默认文本 */
	public static void showDailogError(Activity activity, String msg, String text, View.OnClickListener listener) {
		alertBuilder(activity, msg).setTypeValue(SDKAlertDialog.AlertTypeValue.ALERT)
				.setPositiveButton(TextUtils.isEmpty(text) ? null : text, listener).show();
	}

	public static void showDailogWithType(Activity activity, String msg, View.OnClickListener listener) {
		showDailogError(activity, msg, "", listener);
	}

	private static SDKAlertDialog.Builder alertBuilder(Activity activity, String msg) {
		// The layout is looked up by name at run time; a missing lib_alert_dialog layout gives id
		// 0.
		int layoutId = activity.getResources().getIdentifier("lib_alert_dialog", "layout", activity.getPackageName());
		return new SDKAlertDialog.Builder(activity, layoutId).setAlertMessage(msg);
	}

	public static void finishActivity(Activity activity) {
		activity.finish();
	}

	/** 欢迎提示，然后把账号（JSON）以 LOGIN_SUCCESS 交给游戏 */
	public static void showLoginDailog(int showtype, String showname, Map<String, String> account) {
		ZLLog.getInstance().d("showLoginDailog showtype = " + showtype);
		// info_login_welcome is a format string that showname fills; showtype only reaches the
		// debug log.
		showShortToast(String.format(getResourceString("info_login_welcome"), showname));
		if (mListener != null) {
			mListener.onResponse(ZLSDKStatusCode.LOGIN_SUCCESS, JSONUtil.toJsonString(account));
		}
	}

	/** 10071：登录令牌已变，清除保存的登录并提示 */
	public static boolean checkErrorType(String code, View.OnClickListener listener) {
		// Any other code returns false so the caller can try the next check, as
		// LoginWithPwdResponse chains both variants.
		if (!"10071".equals(code)) {
			return false;
		}
		// The account is replaced by an empty map that saveAccountInfo tags with usertype "0", so
		// getAccessToken and getUserId return null afterwards.
		mAccountInfo.saveAccountInfo(0, new HashMap<String, String>());
		mAccountInfo.setIsLogined(false);
		showDailogError(getCurContext(), ErrorConstant.GetErrorDesc(code, ""), "", listener);
		return true;
	}

	/** 9999：预留的服务器错误，用应答的 messige 显示确认框 */
	public static boolean checkErrorType(Activity activity, String code, Map<String, String> res,
			View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
		if (!"9999".equals(code)) {
			return false;
		}
		// The text comes from the response field spelled messige, and both buttons get null text.
		alertBuilder(activity, StringUtil.formatString(res.get("messige")))
				.setPositiveButton(null, positiveListener).setNegativeButton(null, negativeListener).show();
		return true;
	}

	public static void register(String username, String password) {
		Activity activity = getCurContext();
		showDailogLoading(activity, getResourceMsg("info_msg_registering"));
		// The password is MD5-hashed, passed through RSAUtil.getPasswordWithTime and RSA-encoded
		// with the app key before sending; only RegisterResponse receives the plain password.
		String passwd = RSAUtil.RSAEncode(HttpConstant.getAppKey(), RSAUtil.getPasswordWithTime(MD5Util.MD5Encode(password, "")));
		post(activity, "/account2/register", StringUtil.ofTable("name", username, "passwd", passwd),
				new RegisterResponse(activity, username, password));
	}

	public static void thirdSDKLogin(Activity activity, String code, String token, String platform) {
		showDailogLoading(activity, getResourceMsg("info_msg_signing_in"));
		post(activity, "/account2/third_sdk_login", StringUtil.ofTable("code", code, "token", token, "platform", platform),
				new ThirdSDKLoginResponse(activity, code, token, platform));
	}

	public static void thirdLoginWithTokenExt(Activity activity, String platform, String token, ZLThirdLoginWithTokenExtCallBack callback) {
		post(activity, "/account2/third_login_with_token_ext", StringUtil.ofTable("platform", platform, "token", token),
				new ThirdLoginWithTokenExtResponse(activity, callback));
	}

	/** 加上应用与设备字段（与 RegisterResponse 的登录表相同），从 UI 线程发出 */
	private static void post(Activity activity, String path, final Hashtable<String, String> table, final HttpResponseListener response) {
		// putAll writes into the caller's table and overwrites any entry with the same key, so
		// these fields always carry the SDK's values.
		table.putAll(StringUtil.ofTable("appid", HttpConstant.getZlAppId(), "sig", getLocalSignature(),
				"dev_id", getDeviceId(), "dev_type", DeviceUtil.getDeviceType(activity), "dev_model", DeviceUtil.getDeviceModel(),
				"dev_sys", DeviceUtil.getAndroidSysVersion(), "dev_carrier", DeviceUtil.getDeviceCarrier(activity)));
		// Plain concatenation, so a zlSvrUrl setting that ends in '/' yields '//' before the path.
		final String url = HttpConstant.getZlSvrUrl() + path;
		// Only the start of httpPostAsync runs on the UI thread; the request itself runs on its
		// own worker thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HttpUtil.httpPostAsync(url, table, response);
			}
		});
	}
}
