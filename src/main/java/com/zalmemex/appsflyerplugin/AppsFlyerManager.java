/*
 * Wraps the AppsFlyer Android library behind one process-wide manager that the app reaches through
 * getInstance. The first getInstance call checks that the library class loads, then builds the
 * manager. Building it reads the dev key from manifest meta-data, registers deep-link and
 * conversion callbacks, and starts tracking. Every instance method checks the static support flag
 * first and returns early when the library is absent. The deep-link callback and
 * setDeepLinkListener share the last deep-link map, so a listener set late still receives a link
 * that already arrived. Results reach the app through AppsFlyerListener maps whose "state" is "0"
 * on success and "-1" on error.
 */
package com.zalmemex.appsflyerplugin;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.CreateOneLinkHttpTask;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.zalmemex.appsflyerplugin.listeners.AppsFlyerListener;
import com.fennolor.log.ZLLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerManager {

    private static final String TAG = AppsFlyerManager.class.getSimpleName();
    /**
     * Holds either the fully initialised manager or the empty fallback, and is never replaced once
     * set.
     */
    private static volatile AppsFlyerManager mInstance = null;
    /**
     * Static and shared by all callers, and read by every guarded instance method before it
     * touches the library.
     */
    private static boolean isSupportAppsFlyer = false;

    private AppsFlyerListener mDeepLinkListener;
    /**
     * Holds the latest found deep link for replay and stays null until a FOUND result with a
     * non-null deep link arrives.
     */
    private HashMap<String, String> mDeepLinkMap;

    /**
     * Fallback used when the library class cannot be loaded, and registers nothing.
     */
    private AppsFlyerManager() {
    }

    private AppsFlyerManager(final Application application) {

        try {
            final ApplicationInfo appInfo = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest without any meta-data gives a null metaData, so this throws into the
            // catch below, which also handles a missing package entry.
            String devKey = appInfo.metaData.getString("appsFlyerKey");

            // With a null or empty key nothing is registered or started, yet the instance is still
            // created.
            if (!(devKey == null || TextUtils.isEmpty(devKey))) {

                // The deep-link listener is registered before init and start so it is in place
                // when start processes the launch.
                AppsFlyerLib.getInstance().subscribeForDeepLink(new DeepLinkListener(){
                    @Override
                    public void onDeepLinking(DeepLinkResult deepLinkResult) {

                        ZLLog.getInstance().d("60000018", deepLinkResult.toString());
                        // NOT_FOUND and ERROR results return here, leaving any earlier stored map
                        // and the listener untouched.
                        if (deepLinkResult.getStatus() != DeepLinkResult.Status.FOUND) {
                            return;
                        }

                        DeepLink deepLink = deepLinkResult.getDeepLink();
                        if (deepLink == null) {
                            return;
                        }
                        // A fresh map per link means a listener keeping an earlier map never sees
                        // it change, and it carries only the deep link's string form.
                        mDeepLinkMap = new HashMap<>();
                        mDeepLinkMap.put("deepLinkData", deepLink.toString());

                        // With no listener yet, the map simply waits for setDeepLinkListener to
                        // replay it.
                        if (mDeepLinkListener != null) {
                            mDeepLinkListener.onListener(mDeepLinkMap);
                        }
                    }
                });

                // The conversion and attribution callbacks only log, and nothing from them is
                // passed to the app.
                AppsFlyerLib.getInstance().init(devKey, new AppsFlyerConversionListener() {

                    @Override
                    public void onConversionDataSuccess(Map<String, Object> conversionData) {

                        ZLLog.getInstance().d("60000020", "");
                        ZLLog.getInstance().d(TAG + " - onConversionDataSuccess : " + conversionData);
                    }

                    @Override
                    public void onConversionDataFail(String errorMessage) {
                        ZLLog.getInstance().d("60000019", errorMessage);
                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> map) {

                        ZLLog.getInstance().d("60000022", "");
                        ZLLog.getInstance().d(TAG + " - onAppOpenAttribution : " + map);
                    }

                    @Override
                    public void onAttributionFailure(String errorMessage) {
                        ZLLog.getInstance().d("60000021", errorMessage);
                    }
                }, application);

                AppsFlyerLib.getInstance().start(application);
                // The library's own debug logging is switched on unconditionally here, independent
                // of setDebug.
                AppsFlyerLib.getInstance().setDebugLog(true);

                ZLLog.getInstance().i("60000004", "");
            } else {
                ZLLog.getInstance().e("60000002", "");
            }
        } catch (Exception e) {
            // Any exception during key lookup or library setup ends here with a log entry and a
            // short toast on the application context.
            ZLLog.getInstance().e("60000003", e);
            Toast.makeText(application.getApplicationContext(), "sdk初始化失败，读取appsFlyerKey错误！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * AppsFlyer单例初始化.
     */
    public static AppsFlyerManager getInstance(Application application) {
        // Double-checked locking, where the unlocked check skips synchronisation once the instance
        // exists and relies on the field being volatile.
        if (mInstance == null) {
            synchronized (AppsFlyerManager.class) {
                // Rechecked under the lock so two threads that both passed the first check still
                // build only one manager.
                if (mInstance == null) {

                    ZLLog.getInstance().i("60000001", "");
                    try {
                        // Throws ClassNotFoundException when the library is not packaged, which
                        // selects the fallback path below.
                        Class.forName("com.appsflyer.AppsFlyerLib");

                        // This flag records only that the library is present. The constructor
                        // swallows its own failures, so a missing or empty appsFlyerKey still
                        // leaves the flag true. It is set before the volatile instance is
                        // published, so a thread that sees the instance also sees the flag.
                        isSupportAppsFlyer = true;
                        mInstance = new AppsFlyerManager(application);

                    } catch (Exception e) {

                        Log.e("", "", e);
                        // With the flag false, every guarded method on this instance returns
                        // immediately.
                        mInstance = new AppsFlyerManager();
                        isSupportAppsFlyer = false;
                        ZLLog.getInstance().e("60000003", e);
                    }
                }
            }
        }
        // Later calls return this same instance and ignore their application argument.
        return mInstance;
    }


    /**
     * 获取版本信息.
     */
    public static String getVersion() {

        try {
            // Static and unguarded by the support flag, so it can be called before getInstance.
            return AppsFlyerLib.getInstance().getSdkVersion();
        } catch (NoClassDefFoundError e) {
            // Without the AppsFlyer library there is no version.
            return "";
        }
    }

    /**
     * 打印调试日志.
     */
    public static void setDebug(boolean debug) {

        // Only toggles this plugin's log printing and leaves the library's debug log as the
        // constructor set it.
        ZLLog.getInstance().setPrintEnabled(debug);
    }

    public void setDeepLinkListener(AppsFlyerListener listener) {

        // Replaces any previous listener, and passing null stops further deep-link delivery.
        this.mDeepLinkListener = listener;

        // Replays the stored link at once, so a listener attached after the link arrived still
        // gets it.
        if (mDeepLinkMap != null && listener != null) {

            this.mDeepLinkListener.onListener(mDeepLinkMap);
        }
    }

    /**
     * 设置AppsFlyer的UserId.
     */
    public void setAppsFlyerUserId(String loginId) {

        // Same guard as the other instance methods: no library, no call.
        if (!isSupportAppsFlyer) {
            return;
        }

        ZLLog.getInstance().d("60000005", "{userid=" + loginId + "}");
        AppsFlyerLib.getInstance().setCustomerUserId(loginId);
    }

    /**
     * 获取AppsFlyer的UID.
     */
    public String getAppsFlyerId(Context context) {

        // Returns an empty string rather than null when the library is unsupported.
        if (!isSupportAppsFlyer) {
            return "";
        }

        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    /**
     * 设置session间隔.
     */
    public void setAppsFlyerBetweenSession(int seconds) {

        if (!isSupportAppsFlyer) {
            return;
        }

        ZLLog.getInstance().d("60000014", "" + seconds);
        // The seconds value is passed through without range checks.
        AppsFlyerLib.getInstance().setMinTimeBetweenSessions(seconds);
    }

    /**
     * 设置货币单位.
     */
    public void setAppsCurrencyCode(String code) {

        if (!isSupportAppsFlyer) {
            return;
        }

        ZLLog.getInstance().d("60000015", code);
        AppsFlyerLib.getInstance().setCurrencyCode(code);
    }

    /**
     * 通用事件.
     */
    public void sendAppsFlyerEvent(Context context, String eventName, String eventValue, final AppsFlyerListener utilListener) {

        if (!isSupportAppsFlyer) {
            return;
        }

        ZLLog.getInstance().d(TAG + " - sendAppsFlyerEvent eventName : " + eventName);

        // A null or empty event name sends nothing and never calls the listener.
        if (!TextUtils.isEmpty(eventName)) {
            // Empty input and "[]" both become "{}", so the event is sent with no parameters,
            // while any other JSON array fails to parse and lands in the catch.
            if (TextUtils.isEmpty(eventValue) || eventValue.equals("[]")) {
                eventValue = "{}";
            }

            ZLLog.getInstance().d("60000006", "{name=" + eventName + ",value=" + eventValue + "}");

            try {
                JSONObject params = new JSONObject(eventValue);
                Map<String, Object> map = new HashMap<>();
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {

                    String key = keys.next();
                    // getString turns every value into text, so {"price":9.99,"qty":2} becomes
                    // price="9.99" and qty="2", and a nested object becomes its JSON text.
                    String value = params.getString(key);
                    map.put(key, value);
                }

                // JSON参数转换成Key-Value方式上传
                AppsFlyerLib.getInstance().logEvent(context, eventName, map, new AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {

                        // Success reports only state "0".
                        ZLLog.getInstance().d("60000009", "");
                        if (utilListener != null) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("state", "0");
                            utilListener.onListener(map);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {

                        // Errors report state "-1" plus the library's code and message.
                        ZLLog.getInstance().d("60000007", "{msg=" + errorMsg + "}");
                        if (utilListener != null) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("state", "-1");
                            map.put("errorCode", String.valueOf(errorCode));
                            map.put("errorMsg", errorMsg);
                            utilListener.onListener(map);
                        }
                    }
                });
            } catch (Exception e) {
                // Malformed JSON is only logged, and the listener is not called.
                ZLLog.getInstance().e("60000008", e);
            }
        }
    }

    /**
     * 设置渠道号.
     */
    public void setAppsFlyerOutOfStore(String storeValue) {

        if (!isSupportAppsFlyer) {
            return;
        }

        ZLLog.getInstance().d("60000016", storeValue);
        AppsFlyerLib.getInstance().setOutOfStore(storeValue);
    }

    /**
     * 生成邀请链接.
     */
    public void generateAppsFlyerInviteLink(final Context context, final HashMap<String, String> params, final AppsFlyerListener listener) {

        if (!isSupportAppsFlyer) {
            return;
        }

        // A null map is logged and returns without calling the listener.
        if (params == null) {

            ZLLog.getInstance().d("60000011", "");
            return;
        }

        ZLLog.getInstance().d("60000010", "{params=" + params.toString() + "}");

        // Recognised keys are removed from the caller's own map, so the map it passed in is
        // changed and only unrecognised entries remain.
        String oneLinkId = params.remove("oneLinkId");
        if (!TextUtils.isEmpty(oneLinkId)) {
            AppsFlyerLib.getInstance().setAppInviteOneLink(oneLinkId);
        } else {
            // Without a oneLinkId the method returns silently with no callback, after the key has
            // already been removed.
            return;
        }

        String requestedChannel = params.remove("channel");
        // An absent or empty channel falls back to a fixed default channel name, which is also the
        // one later passed to logInvite.
        final String channel = (!TextUtils.isEmpty(requestedChannel)) ? requestedChannel : "Zalmemex";
        LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(context);
        linkGenerator = linkGenerator.setChannel(channel);  // 分享渠道名

        // 以下参数是跟踪链接提供的字段.
        String campaign = params.remove("campaign");
        // Each optional tracking field is applied only when it is non-empty.
        if (campaign != null && !TextUtils.isEmpty(campaign)) {
            linkGenerator = linkGenerator.setCampaign(campaign); // 营销活动名
        }
        String referrerName = params.remove("referrerName");
        if (referrerName != null && !TextUtils.isEmpty(referrerName)) {
            linkGenerator = linkGenerator.setReferrerName(referrerName);  // 参荐名
        }
        String referrerImageUrl = params.remove("referrerImageURL");
        if (referrerImageUrl != null && !TextUtils.isEmpty(referrerImageUrl)) {
            linkGenerator = linkGenerator.setReferrerImageURL(referrerImageUrl);  // 参荐图标URL
        }
        String referrerUserId = params.remove("referrerCustomerId");
        if (referrerUserId != null && !TextUtils.isEmpty(referrerUserId)) {
            linkGenerator = linkGenerator.setReferrerCustomerId(referrerUserId);  // 参荐用户Id
        }
        String brandDomain = params.remove("brandDomain");
        if (brandDomain != null && !TextUtils.isEmpty(brandDomain)) {
            linkGenerator = linkGenerator.setBrandDomain(brandDomain);  // 备用域名
        }
        // 附加参数
        if (params.size() > 0) {
            linkGenerator = linkGenerator.addParameters(params);
        }
        linkGenerator.generateLink(context, new CreateOneLinkHttpTask.ResponseListener() {
            @Override
            public void onResponse(String inviteUrl) {

                ZLLog.getInstance().d("60000013", "{inviteurl=" + inviteUrl + "}");
                if (listener != null) {
                    // The invite is logged only when a listener was given, using the chosen
                    // channel and the leftover parameters.
                    ShareInviteHelper.logInvite(context, channel, params);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("state", "0");
                    map.put("inviteUrl", inviteUrl);
                    listener.onListener(map);
                }

            }
            @Override
            public void onResponseError(String errorMsg) {

                // Failure reports state "-1" with the library's message and no inviteUrl.
                ZLLog.getInstance().d("60000012", "{msg=" + errorMsg + "}");
                if (listener != null) {

                    HashMap<String, String> map = new HashMap<>();
                    map.put("state", "-1");
                    map.put("errorMsg", errorMsg);
                    listener.onListener(map);
                }
            }
        });
    }

    /**
     * 更新服务器卸载统计Token.
     */
    public void updateServerUninstallToken(Context ctx, String newRefreshedToken) {

        if (!isSupportAppsFlyer) {
            return;
        }

        ZLLog.getInstance().d("60000017", newRefreshedToken);
        // The token is forwarded unchanged, with no empty-string check.
        AppsFlyerLib.getInstance().updateServerUninstallToken(ctx, newRefreshedToken);
    }
}
