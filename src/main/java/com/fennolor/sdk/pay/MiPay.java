/*
 * Connects the SDK's payment interface to a billing-client payment manager through one shared
 * instance, and reports each outcome to the game through FennoLorSDK.mPayListener. initPay stores
 * the activity and registers a single callback that receives every init, purchase, query, price
 * and consume event, so it must run before the other calls. A purchase starts with order: it
 * fetches a webhook URL from the SDK server (cached in mWebHookUrl), posts the order, and on the
 * server's reply launches pay. In normal mode a paid or already-owned purchase is sent for a
 * server receipt check and consumed only when the check succeeds. In stand-alone mode the purchase
 * is kept in standAloneOwnPurchaseMap, its signature is handed to the client, and the client later
 * asks consumePurchaseStandAlone to consume it by order id.
 */
package com.fennolor.sdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.zalmemex.mipay.MiPayInfo;
import com.zalmemex.mipay.MiPayManager;
import com.zalmemex.mipay.listeners.MiPayCallBack;
import com.fennolor.log.ZLLog;
import com.fennolor.sdk.constant.HttpConstant;
import com.fennolor.sdk.http.HttpUtil;
import com.fennolor.sdk.http.ZLCompleteCallback;
import com.fennolor.sdk.http.ZLPayCallbackListener;
import com.fennolor.sdk.http.ZLPayGetPriceCallbackListener;
import com.fennolor.sdk.http.ZLSDKStatusCode;
import com.fennolor.sdk.plugin.CheckPayReceiptResponse;
import com.fennolor.sdk.plugin.MiPayInitResponse;
import com.fennolor.sdk.plugin.MiPayOrderResponse;
import com.fennolor.sdk.plugin.ZLPayInfo;
import com.fennolor.sdk.plugin.FennoLorSDK;
import com.fennolor.sdk.util.DeviceUtil;
import com.fennolor.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * A single instance holds all mutable state: the activity from initPay, the cached webhook URL and
 * the stand-alone purchase map. Every callback from the payment manager is handled against that
 * instance.
 */
public class MiPay implements IZLPay {
    private static final String TAG = "MiPay";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile MiPay mInstance;
    private Activity mActivity;
    /**
     * One listener is shared by getProductPrice and getSUBSProductPrice, and each call overwrites
     * it. The next onQueryDetailsList therefore reports to whoever registered last, even if the
     * earlier request is still pending.
     */
    private static ZLPayGetPriceCallbackListener mZLPayGetPriceCallbackListener;
    // 小米支付 独立运营 自己拥有的消耗品集合
    private final HashMap<String, Purchase> standAloneOwnPurchaseMap = new HashMap<>();
    /**
     * Stays empty until the webhook callback inside order stores the first fetched URL. After
     * that, getWebHookUrl answers from this field and skips the init request.
     */
    private String mWebHookUrl;

    /**
     * Double-checked locking: the outer check avoids locking once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static MiPay getInstance() {
        if (mInstance == null) {
            synchronized (MiPay.class) {
                if (mInstance == null) {
                    mInstance = new MiPay();
                }
            }
        }
        return mInstance;
    }

    /**
     * 初始化支付
     *
     * @param activity
     */
    @Override
    public void initPay(Activity activity) {
        ZLLog.getInstance().i("30000001", "");
        ZLLog.getInstance().d(TAG + "initPay start!");
        // The activity is stored before the callback is registered because the callback's
        // handlers, and pay as launched from order, read mActivity rather than receiving an
        // activity of their own.
        this.mActivity = activity;
        // All asynchronous results from the payment manager come back through this one anonymous
        // callback. A second initPay call registers a new callback and replaces mActivity.
        MiPayManager.getInstance().initPay(this.mActivity, new MiPayCallBack() {

            @Override
            public void onPayInit(int state) {
                ZLLog.getInstance().i("30000003", "{state=" + state + "}");
                ZLLog.getInstance().d(TAG + "google pay init state = " + state);
                // Right after init, owned purchases are queried so that any purchase not yet
                // consumed reaches onQueryPurchasedList and goes through the receipt check or the
                // stand-alone hand-off again.
                MiPayManager.getInstance().queryPayPurchases(MiPay.this.mActivity);
            }

            @Override
            public void onConsume(int state, Purchase purchase) {
                ZLLog.getInstance().d(TAG + " onConsume state = " + state);
                try {
                    // The bill id is read from the purchase's account-id field and the order id
                    // from its profile-id field. onPay, consumePurchase and checkPurchaseReceipt
                    // use the same mapping, and the receipt check sends them as bill_id and
                    // order_id.
                    String billId = "";
                    String orderId = "";
                    if (purchase != null) {
                        billId = purchase.getObfuscatedAccountId();
                        orderId = purchase.getObfuscatedProfileId();
                        HashMap<String, String> info = new HashMap<>();
                        info.put("orderId", orderId);
                        info.put("billId", billId);
                        // States 0 and 10 both report PAY_CONSUME_SUCCESS, and -1 and 11 both
                        // report PAY_CONSUME_FAIL; each pair differs only in what is logged. Any
                        // other state is only logged, and the listener is not called. Example:
                        // state 11 for a purchase gives the listener PAY_CONSUME_FAIL with a map
                        // holding its orderId and billId.
                        switch (state) {
                            case 0:
                                ZLLog.getInstance().i("30000027", "{billId=" + billId + ",orderId=" + orderId + "}");
                                ZLLog.getInstance().d(TAG + "onConsume success!");
                                if (FennoLorSDK.mPayListener != null) {
                                    FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_CONSUME_SUCCESS, info);
                                }
                                break;
                            case -1:
                                ZLLog.getInstance().e("30000026", "{billId=" + billId + ",orderId=" + orderId + "}");
                                if (FennoLorSDK.mPayListener != null) {
                                    FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_CONSUME_FAIL, info);
                                }
                                ZLLog.getInstance().d(TAG + "onConsume failed pay success and can not buy again!");
                                break;
                            case 10:
                                if (FennoLorSDK.mPayListener != null) {
                                    FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_CONSUME_SUCCESS, info);
                                }
                                ZLLog.getInstance().d(TAG + "onConsume success notice!");
                                break;
                            case 11:
                                if (FennoLorSDK.mPayListener != null) {
                                    FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_CONSUME_FAIL, info);
                                }
                                ZLLog.getInstance().d(TAG + "onConsume notice failed pay success and can not buy again!");
                                break;
                            default:
                                ZLLog.getInstance().e("30000024", "{state=" + state + ",billId=" + billId + ",orderId=" + orderId + "}");
                                ZLLog.getInstance().d(TAG + "onConsume other error!");
                                break;
                        }
                    } else {
                        // With a null purchase there are no ids to report, so only log entries are
                        // written and the listener hears nothing about this consume.
                        ZLLog.getInstance().e("30000024", "onConsume purchase getAccountIdentifiers is empty!");
                        ZLLog.getInstance().d(TAG + "onConsume purchase getAccountIdentifiers is empty!");
                    }
                } catch (Exception e) {
                    ZLLog.getInstance().e("30000025", e);
                    Log.e("", "", e);
                    ZLLog.getInstance().d(TAG + " onConsume error!");
                }
            }

            @Override
            public void onQueryPurchasedList(List<Purchase> purchaseList) {
                // A null or empty list ends the query handling after logging, so no receipt check
                // or client hand-off happens.
                if (purchaseList == null || purchaseList.size() <= 0) {
                    ZLLog.getInstance().e("30000016", "");
                    ZLLog.getInstance().d(TAG + " onQueryPurchasedList purchaseList empty!");
                    return;
                }
                ZLLog.getInstance().i("30000017", "{purchaseListSize=" + purchaseList.size() + "}");
                ZLLog.getInstance().d(TAG + " onQueryPurchasedList purchaseList size = " + purchaseList.size());
                // Each purchase is handled on its own. In stand-alone mode it is stored under the
                // billing order id from getOrderId (not the profile-id field used elsewhere) and
                // its signature goes to the client. Otherwise it goes to the server receipt check,
                // which consumes it on success.
                for (Purchase purchase : purchaseList) {
                    if (FennoLorSDK.isSdkStandAlone()) {// 独立运营查询商品补单逻辑
                        standAloneOwnPurchaseMap.put(purchase.getOrderId(), purchase);
                        callStandAloneClient(purchase);
                    } else {
                        checkPurchaseReceipt(MiPay.this.mActivity, purchase);
                    }
                }
            }

            @Override
            public void onQueryDetailsList(List<SkuDetails> skuDetailsList) {
                try {
                    // Maps each sku to its price string; a duplicate sku keeps the last price
                    // seen. When the list is null or empty, the registered listener still receives
                    // an empty map.
                    HashMap<String, String> priceMap = new HashMap<>();
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        ZLLog.getInstance().d(TAG + "onQueryDetailsList list size = !" + skuDetailsList.size());
                        for (SkuDetails skuDetails : skuDetailsList) {
                            priceMap.put(skuDetails.getSku(), skuDetails.getPrice());
                        }
                    }
                    ZLLog.getInstance().i("30000032", priceMap.toString());
                    // Only the listener most recently passed to getProductPrice or
                    // getSUBSProductPrice is called. If neither has been called, the prices are
                    // only logged.
                    if (mZLPayGetPriceCallbackListener != null) {
                        mZLPayGetPriceCallbackListener.onGetPriceCallBack(priceMap);
                    }
                } catch (Exception e) {
                    ZLLog.getInstance().e("30000031", e);
                    ZLLog.getInstance().d(TAG + "onQueryProduct 解析异常了");
                    Log.e("", "", e);
                }

            }

            /**
             * 支付
             * @param state
             * @param purchase
             */
            @Override
            public void onPay(int state, Purchase purchase, MiPayInfo payErrorInfo) {
                ZLLog.getInstance().d(TAG + " onPay state = " + state);
                // The map is created outside the try so that the catch block can still report
                // PAY_FAIL with whatever ids were already put in it.
                HashMap<String, String> info = new HashMap<>();
                try {
                    String billId = "";
                    String orderId = "";
                    int count = 0;
                    if (purchase != null) {
                        billId = purchase.getObfuscatedAccountId();
                        orderId = purchase.getObfuscatedProfileId();
                        count = purchase.getQuantity();
                    } else {
                        if(payErrorInfo != null){
                            billId = payErrorInfo.getObfuscatedAccountId();
                            orderId = payErrorInfo.getObfuscatedProfileId();
                        }
                    }
                    // Nulls from either source become empty strings, so the map sent to the
                    // listener and the log lines never contain null.
                    billId = billId == null ? "" : billId;
                    orderId = orderId == null ? "" : orderId;
                    info.put("orderId", orderId);
                    info.put("billId", billId);
                    // State -1 reports PAY_FAIL with the error info, 0 is a completed payment, -2
                    // reports PAY_CANCEL, -3 is an already-owned product, 1 shows a waiting
                    // dialog, and any other state is only logged.
                    switch (state) {
                        case -1:
                            if (payErrorInfo != null) {
                                ZLLog.getInstance().e("30000011", "{code=" + payErrorInfo.getMsgCode() + ",info=" + payErrorInfo.getMsgInfo() + "}");
                                info.put("payType", payErrorInfo.getMsgCodeType());
                                info.put("errorCode", payErrorInfo.getMsgCode());
                            }
                            if (FennoLorSDK.mPayListener != null) {
                                FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_FAIL, info);
                            }
                            break;
                        case 0:
                            ZLLog.getInstance().i("30000014", "{billId=" + billId + ",orderId=" + orderId + ",quantity=" + count + "}");
                            ZLLog.getInstance().d(TAG + "onPay SUCCESS billId = " + billId + "  orderId = " + orderId);
                            // In normal mode the listener gets PAY_SUCCESS before the server has
                            // checked anything. For example, with state 0 and a purchase, the
                            // listener first gets PAY_SUCCESS with orderId and billId. The receipt
                            // is then posted, consumePurchase runs only if the check succeeds, and
                            // onConsume state 0 later adds PAY_CONSUME_SUCCESS.
                            if (purchase != null) { //手机有消耗品
                                if (FennoLorSDK.isSdkStandAlone()) { // 独立运营回调客户端处理
                                    standAloneOwnPurchaseMap.put(purchase.getOrderId(), purchase);
                                    callStandAloneClient(purchase);
                                } else {
                                    if (FennoLorSDK.mPayListener != null) {
                                        FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_SUCCESS, info);
                                    }
                                    checkPurchaseReceipt(MiPay.this.mActivity, purchase);
                                }
                            } else {
                                // A success state without a purchase object is reported as
                                // PAY_FAIL with payType ANDROID and error code CODE_PURCHASE_NULL,
                                // because there is nothing to check or consume.
                                if (FennoLorSDK.mPayListener != null) {
                                    info.put("payType", ZLPayCallbackListener.PayTypeEnum.ANDROID.getValue());
                                    info.put("errorCode", ZLPayCallbackListener.PayErrorCodeEnum.CODE_PURCHASE_NULL.getValue());
                                    FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_FAIL, info);
                                }
                            }
                            break;
                        case -2:
                            ZLLog.getInstance().d(TAG + "onPay cancel billid = " + billId + "  orderId = " + orderId);
                            if (FennoLorSDK.mPayListener != null) {
                                FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_CANCEL, info);
                            }
                            break;
                        // Handled like state 0, except that stand-alone mode reports
                        // PAY_OWN_PURCHASE through callStandAloneOwnPurchase instead of
                        // PAY_SUCCESS. This lets the client tell an existing unconsumed purchase
                        // from a new one.
                        case -3:// 已拥有商品
                            ZLLog.getInstance().d(TAG + "onPay own product billId = " + billId + "  orderId = " + orderId);
                            if (purchase != null) { //手机有消耗品 进行消耗
                                if (FennoLorSDK.isSdkStandAlone()) { // 独立运营回调客户端处理
                                    standAloneOwnPurchaseMap.put(purchase.getOrderId(), purchase);
                                    callStandAloneOwnPurchase(purchase);
                                } else {
                                    if (FennoLorSDK.mPayListener != null) {
                                        ZLLog.getInstance().i("30000014", "{billId=" + billId + ",orderId=" + orderId + ",quantity=" + count + "}");
                                        FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_SUCCESS, info);
                                    }
                                    checkPurchaseReceipt(MiPay.this.mActivity, purchase);
                                }
                            } else {
                                if (FennoLorSDK.mPayListener != null) {
                                    info.put("payType", ZLPayCallbackListener.PayTypeEnum.ANDROID.getValue());
                                    info.put("errorCode", ZLPayCallbackListener.PayErrorCodeEnum.CODE_PURCHASE_NULL.getValue());
                                    FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_FAIL, info);
                                }
                            }
                            break;
                        case 1:
                            // A pending state only shows the waiting dialog from the resource
                            // string. The listener is not called, so the game gets a final result
                            // only if a later onPay arrives.
                            FennoLorSDK.showDailogWithType(MiPay.this.mActivity, FennoLorSDK.getResourceString("info_pay_waiting"), null);
                            break;
                        default:
                            ZLLog.getInstance().e("30000012", "{state=" + state + "}");
                            ZLLog.getInstance().d(TAG + "onPay not know error! billId = " + billId + "  orderId = " + orderId);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("", "", e);
                    ZLLog.getInstance().e("30000013", e);
                    ZLLog.getInstance().d(TAG + " onPay catch error! error msg = " + e.getMessage());
                    // Any exception while handling the result is turned into PAY_FAIL with error
                    // code CODE_EXCEPTION, so the game is not left without an answer.
                    if (FennoLorSDK.mPayListener != null) {
                        info.put("payType", ZLPayCallbackListener.PayTypeEnum.ANDROID.getValue());
                        info.put("errorCode", ZLPayCallbackListener.PayErrorCodeEnum.CODE_EXCEPTION.getValue());
                        FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_FAIL, info);
                    }
                }
            }
        });
    }

    /**
     * 下单获取小米支付需要的webhookurl
     */
    private void getWebHookUrl(final MiPayInitResponse.MiPayInitCallback callback) {
        // A cached URL is returned synchronously without a request. Otherwise the URL is requested
        // with appid, signature and device uuid, and MiPayInitResponse passes the result to the
        // callback. This method never writes mWebHookUrl itself; the callback in order stores it.
        if (!TextUtils.isEmpty(mWebHookUrl)) {
            callback.onResult(mWebHookUrl);
        } else {
            final Hashtable paramTable = StringUtil.ofTable(
                    "appid", HttpConstant.getZlAppId(),
                    "sig", FennoLorSDK.getLocalSignature(),
                    "device_uuid", FennoLorSDK.getDeviceId());
            final MiPayInitResponse response = new MiPayInitResponse(FennoLorSDK.getCurContext(), callback);
            // The async post is started from the UI thread of the SDK's current context, not from
            // mActivity.
            FennoLorSDK.getCurContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl() + "/account2/xiaomiPayInit", paramTable, response);
                }
            });
        }
    }

    /**
     * 下单
     *
     * @param payInfo
     */
    @Override
    public void order(final ZLPayInfo payInfo) {
        // The steps run in a fixed order: get the webhook URL, set it on the manager, build and
        // post the order, then launch the purchase from the order response. The purchase cannot
        // start before the server has answered the order request.
        getWebHookUrl(new MiPayInitResponse.MiPayInitCallback() {
            @Override
            public void onResult(String webHookUrl) {
                // 设置小米webhookurl
                mWebHookUrl = webHookUrl;
                // The URL is set on the manager on every order, including when it comes from the
                // cache, before any purchase is launched for this order.
                MiPayManager.getInstance().setWebHookUrl(webHookUrl);

                final Hashtable paramTable = StringUtil.ofTable(
                        "appid", HttpConstant.getZlAppId(),
                        "userid", payInfo.getOpenid(),
                        "roleid", payInfo.getRoleId(),
                        "sig", FennoLorSDK.getLocalSignature(),
                        "token", FennoLorSDK.getAccessToken(),
                        "order_id", payInfo.getOrderId(),
                        "server_id", payInfo.getServer_id(),
                        "product_id", payInfo.getProduct_id(),
                        "amount", payInfo.getAmount(),
                        "currency", payInfo.getCurrency(),
                        "pay_type", "xiaomi",
                        "callback_url", payInfo.getGm_callback_url(),
                        "device_uuid", FennoLorSDK.getDeviceId(),
                        "device_type", DeviceUtil.getDeviceType(FennoLorSDK.getCurContext()),
                        "device_os", DeviceUtil.getAndroidSysVersion(),
                        "ext_info", payInfo.getExtInfo()
                );
                // The order parameters are stored in the SDK as the current pay info before the
                // request is posted.
                FennoLorSDK.set_curPayInfo(paramTable);
                ZLLog.getInstance().i("30000006", paramTable.toString());

                final MiPayOrderResponse response = new MiPayOrderResponse(FennoLorSDK.getCurContext(), payInfo,
                        new MiPayOrderResponse.MiPayOrderCallback() {
                            @Override
                            public void onOrderPay(String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
                                // The purchase is launched on the activity stored by initPay, as a
                                // non-subscription with an empty old sku. The product id and the
                                // two ids come from the server's order response, not from payInfo
                                // directly.
                                MiPay.this.pay(MiPay.this.mActivity, productId, obfuscatedAccountId, obfuscatedProfileId, false, "");
                            }
                        });
                FennoLorSDK.getCurContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl() + "/account2/getXiaoMiBillidWithUserId", paramTable, response);
                    }
                });
            }
        });
    }

    /**
     * 查询用户已有的商品
     *
     * @param activity
     */
    @Override
    public void queryPayPurchases(Activity activity) {
        ZLLog.getInstance().d(TAG + "queryGooglePayPurchases start!");
        // The result is delivered asynchronously to onQueryPurchasedList in the callback
        // registered by initPay.
        MiPayManager.getInstance().queryPayPurchases(activity);
    }

    /**
     * 支付发起购买请求
     *
     * @param activity
     * @param productId
     * @param obfuscatedAccountId
     * @param obfuscatedProfileId
     * @param isSubscription
     * @param oldSkuId
     */
    @Override
    public void pay(Activity activity, String productId, String obfuscatedAccountId, String obfuscatedProfileId, boolean isSubscription, String oldSkuId) {
        ZLLog.getInstance().d(TAG + "pay start!");
        // The outcome arrives later in the onPay callback, which turns the state into PAY_SUCCESS,
        // PAY_FAIL, PAY_CANCEL or a stand-alone hand-off.
        MiPayManager.getInstance().pay(activity, productId, obfuscatedAccountId, obfuscatedProfileId, isSubscription, oldSkuId);
    }

    /**
     * 主动消耗商品
     *
     * @param activity
     * @param purchase
     */
    private void consumePurchase(Activity activity, Purchase purchase) {
        ZLLog.getInstance().d(TAG + "consumePurchase start!");
        String billId = "";
        String orderId = "";
        if (purchase != null) {
            billId = purchase.getObfuscatedAccountId();
            orderId = purchase.getObfuscatedProfileId();
        }
        ZLLog.getInstance().i("30000023", "{billId=" + billId + ",orderId=" + orderId + "}");
        // The result is reported asynchronously through onConsume, which forwards consume success
        // or failure to the listener.
        MiPayManager.getInstance().consumePurchase(activity, purchase);
    }

    /**
     * 获取所有产品价格
     *
     * @param activity
     * @param list
     * @param listener
     */
    @Override
    public void getProductPrice(Activity activity, List<String> list, ZLPayGetPriceCallbackListener listener) {
        ZLLog.getInstance().d(TAG + "getProductPrice start!");
        // With a null listener nothing is queried; otherwise the listener is stored and the in-app
        // product details come back through onQueryDetailsList.
        if(listener != null){
            MiPay.mZLPayGetPriceCallbackListener = listener;
            MiPayManager.getInstance().queryProductDetails(activity, "inapp", list);
        }else {
            ZLLog.getInstance().d(TAG + "getProductPrice ZLPayGetPriceCallbackListener is error!");
        }

    }

    /**
     * 获取订阅产品价格
     *
     * @param activity
     * @param list
     * @param listener
     */
    @Override
    public void getSUBSProductPrice(Activity activity, List<String> list, ZLPayGetPriceCallbackListener listener) {
        ZLLog.getInstance().d(TAG + "getSUBSProductPrice start!");
        if(listener != null){
            MiPay.mZLPayGetPriceCallbackListener = listener;
            // Same as getProductPrice but queries subscription products. Because both methods
            // share one static listener, overlapping requests send both results to the listener
            // registered last.
            MiPayManager.getInstance().queryProductDetails(activity, "subs", list);
        }else {
            ZLLog.getInstance().d(TAG + "getSUBSProductPrice ZLPayGetPriceCallbackListener is error!");
        }
    }

    /**
     * 支付成功后进行服务器验单，验单成功后消耗商品
     *
     * @param activity
     * @param purchase
     */
    private void checkPurchaseReceipt(final Activity activity, final Purchase purchase) {
        ZLLog.getInstance().d(TAG + "checkPurchaseReceipt start!");
        // The purchase must be non-null with at least one sku, and only the first sku is sent as
        // product_id. The user id comes from the SDK session, not from the purchase.
        final Hashtable paramTable = StringUtil.ofTable(
                "appid", HttpConstant.getZlAppId(),
                "userid", FennoLorSDK.getUserId(),
                "sig", FennoLorSDK.getLocalSignature(),
                "token", FennoLorSDK.getAccessToken(),
                "bill_id", purchase.getObfuscatedAccountId(),
                "purchase_token", purchase.getPurchaseToken(),
                "product_id", purchase.getSkus().get(0),
                "order_id", purchase.getObfuscatedProfileId(),
                "device_uuid", FennoLorSDK.getDeviceId()
        );

        ZLLog.getInstance().i("30000018", paramTable.toString());

        ZLLog.getInstance().d(TAG + "谷歌支付成功！ paramTable內容：" + paramTable);
        // consumePurchase runs only when the server reports success. A failed check leaves the
        // purchase unconsumed by this class, so a later queryPayPurchases can return it and run
        // the check again.
        final CheckPayReceiptResponse response = new CheckPayReceiptResponse(activity, new ZLCompleteCallback() {
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    consumePurchase(activity, purchase);
                }
            }
        });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl() + "/account2/checkXiaoMiReceiptWithUserId", paramTable, response);
                ZLLog.getInstance().d(TAG + "發起驗單流程！");
            }
        });
    }

    /**
     * 独立运营 服务器验证之前 支付完成或查询到未消耗商品时调用
     *
     * @param purchase
     */
    private void callStandAloneClient(Purchase purchase) {
        ZLLog.getInstance().d(TAG + "callStandAloneClient start!");
        // Only the purchase signature is passed to the client, under the key "signature", with
        // PAY_SUCCESS. The purchase itself stays in standAloneOwnPurchaseMap for
        // consumePurchaseStandAlone.
        String signature = purchase.getSignature();
        if (FennoLorSDK.mPayListener != null) {
            HashMap<String, String> signMap = new HashMap<>();
            signMap.put("signature", signature);
            FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_SUCCESS, signMap);
        }
    }

    /**
     * 独立运营 服务器验证之前 自己拥有此商品时调用
     *
     * @param purchase
     */
    private void callStandAloneOwnPurchase(Purchase purchase) {
        ZLLog.getInstance().d(TAG + "callStandAloneOwnPurchase start!");
        // Identical to callStandAloneClient except that the status is PAY_OWN_PURCHASE, which
        // marks a product the user already owned.
        String signature = purchase.getSignature();
        if (FennoLorSDK.mPayListener != null) {
            HashMap<String, String> signMap = new HashMap<>();
            signMap.put("signature", signature);
            FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_OWN_PURCHASE, signMap);
        }
    }


    /**
     * 独立运营 消耗指定订单的商品
     *
     * @param activity
     * @param purchaseOrderId
     */
    @Override
    public void consumePurchaseStandAlone(Activity activity, String purchaseOrderId) {
        ZLLog.getInstance().d(TAG + "consumePurchaseStandAlone start!");
        // A null or empty order id returns after logging, without notifying the listener.
        if (purchaseOrderId == null || TextUtils.isEmpty(purchaseOrderId)) {
            ZLLog.getInstance().d(TAG + " consumePurchaseStandAlone purchaseOrderId error!");
            return;
        }
        // The lookup key is the billing order id stored by the stand-alone branches. When the
        // purchase is found, consumption starts and its result arrives through onConsume, so the
        // method returns without calling the listener here.
        if (standAloneOwnPurchaseMap.size() > 0) {
            Purchase purchase = standAloneOwnPurchaseMap.get(purchaseOrderId);
            if (purchase != null) {
                MiPayManager.getInstance().consumePurchase(activity, purchase);
                return;
            } else {
                ZLLog.getInstance().d(TAG + " consumePurchaseStandAlone consumePurchase is null!");
            }
        } else {
            ZLLog.getInstance().d(TAG + " consumePurchaseStandAlone standAloneOwnPurchaseMap error!");
        }

        // Reached when the map is empty or has no entry for the id. The listener gets
        // PAY_CONSUME_FAIL with the requested id under "orderId". Example: asking for an id that
        // no query or purchase stored in this session ends here.
        if (FennoLorSDK.mPayListener != null) {
            HashMap<String, String> signMap = new HashMap<>();
            signMap.put("orderId", purchaseOrderId);
            FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_CONSUME_FAIL, signMap);
        }
    }

    /**
     * Matches the code by exact string comparison. It returns false for exactly seven codes
     * (10071, 10123, 10125, 10126, 10266, 10268 and 9999) and true for "0", the other listed codes
     * and any unlisted code. For example, "10044" gives true, "10123" gives false, and an unlisted
     * "12345" gives true.
     */
    @Override
    public boolean checkPayErrorCode(String code) {
        ZLLog.getInstance().d(TAG + "checkPayErrorCode errorcode = " + code);
        if (code.equals("0")) {
            return true;
        } else if (code.equals("10071")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:token change error");
            return false;
        } else if (code.equals("10174")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:no Player ID bound with this account");
            return true;
        } else if (code.equals("10035")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:billid not exist");
            return true;
        } else if (code.equals("10037")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:receipt check invalid");
            return true;
        } else if (code.equals("10039")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:receipt match other billid");
            return true;
        } else if (code.equals("10041")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:product id invalid");
            return true;
        } else if (code.equals("10044")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:receipt already check success");
            return true;
        } else if (code.equals("10122")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:mipay signature error");
            return true;
        } else if (code.equals("10123")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:mipay server no reply error");
            return false;
        } else if (code.equals("10124")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:mipay payload invalid error");
            return true;
        } else if (code.equals("10125")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:mipay procedure error");
            return false;
        } else if (code.equals("10126")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:mipay failed already exist error");
            return false;
        } else if (code.equals("10139")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:mipay packageName error");
            return true;
        } else if (code.equals("10140")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:mipay parse data error");
            return true;
        } else if (code.equals("10141")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:mipay product already consume error");
            return true;
        } else if (code.equals("10266")) {
            ZLLog.getInstance().d(TAG + " xiaomipay server reply error");
            return false;
        } else if (code.equals("10268")) {
            ZLLog.getInstance().d(TAG + " xiaomipay procedure error");
            return false;
        } else if (code.equals("9999")) {
            ZLLog.getInstance().d(TAG + "checkPayErrorCode error:reserved server error");
            return false;
        }
        return true;
    }


    /**
     * Left empty: this implementation does not use activity results, and purchase outcomes arrive
     * through the callback registered in initPay.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

}
