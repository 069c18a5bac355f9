/*
 * Connects the SDK's payment interface to a Google Play billing manager and routes each billing
 * event to either the game or the SDK server. initPay reads product ids from an XML asset and
 * hands them to GooglePayManager together with one callback object; that callback handles init,
 * purchase, purchase-query, product-detail and consume events. In stand-alone mode a purchase goes
 * straight to the game as signed data plus signature and is kept in a map until the game asks to
 * consume it. Otherwise it is sent to the server for a receipt check, and only a completed check
 * leads to consumption, whose result comes back through onConsume. Price queries share one static
 * listener, so the latest caller receives the answer.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.zalmemex.googlepay.GooglePayInfo;
import com.zalmemex.googlepay.GooglePayManager;
import com.zalmemex.googlepay.listeners.GooglePayCallBack;
import com.fennolor.log.ZLLog;
import com.fennolor.sdk.constant.HttpConstant;
import com.fennolor.sdk.http.HttpUtil;
import com.fennolor.sdk.http.ZLCompleteCallback;
import com.fennolor.sdk.http.ZLPayCallbackListener;
import com.fennolor.sdk.http.ZLPayGetPriceCallbackListener;
import com.fennolor.sdk.http.ZLSDKStatusCode;
import com.fennolor.sdk.pay.IZLPay;
import com.fennolor.sdk.util.DeviceUtil;
import com.fennolor.sdk.util.StringUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Process-wide singleton implementing IZLPay; obtain it through getInstance so the purchase map
 * and the callback set up in initPay belong to one object.
 */
public class ZLGooglePay implements IZLPay {
    private static final String TAG = "ZLGooglePay" ; // 本类标签
    private static volatile ZLGooglePay mInstance = null; //单例
    // 获取GooglePay产品价格
    private static ZLPayGetPriceCallbackListener mZLPayGetPriceCallbackListener = null;
    // 商品配置文件，位于assets目录下的「fennolor」目录
    private static final String GOOGLEPAY_ITEM_CONFIG = "fennolor/googlepay.xml" ;
    /**
     * Purchases known in stand-alone mode, keyed by purchase.getOrderId() (the Google order id,
     * not the SDK order id used elsewhere). It is filled on successful pay, on an already-owned
     * product and on purchase queries, and read by consumePurchaseStandAlone. This class never
     * removes an entry, and a later purchase with the same key replaces the earlier one.
     */
    private final HashMap<String, Purchase> standAloneOwnPurchaseMap = new HashMap<>();
    /** 单例模式 */
    public static ZLGooglePay getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check skip the lock
        // once the instance exists, and the second check inside the lock stops two threads from
        // each creating one.
        if (mInstance == null) {
            synchronized (ZLGooglePay.class) {
                if (mInstance == null) {
                    mInstance = new ZLGooglePay();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void initPay(Activity activity) {
        // Step one collects product ids from the asset, split into one-time (inapp) and
        // subscription (subs) lists. Step two starts the billing manager with those lists.
        ZLLog.getInstance().i("30000001","");
        ZLLog.getInstance().d(TAG + "initGooglePay start!");
        ArrayList<String> inappProductIdList = new ArrayList<>();
        ArrayList<String> subsProductIdList = new ArrayList<>();
        try {
            // If the asset is missing or unreadable, the catch below logs the error and
            // initialisation still goes ahead with whatever ids were collected, possibly none.
            InputStream xmlInput = activity.getResources().getAssets().open(GOOGLEPAY_ITEM_CONFIG);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new InputStreamReader(xmlInput));
            // The flags mark whether the parser is inside an <inapp> or <subs> element. An <item>
            // outside both is ignored, and one nested inside both would be added to both lists.
            boolean isInappItem = false;
            boolean isSubsItem = false;
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:{
                        if("inapp".equals(xmlPullParser.getName())){
                            isInappItem = true;
                        }else if("subs".equals(xmlPullParser.getName())){
                            isSubsItem = true;
                        }
                        // The id is the item's first attribute, whatever its name. For example,
                        // <inapp><item id="a"/></inapp><subs><item id="b"/></subs> yields inapp
                        // [a] and subs [b].
                        if(isInappItem && xmlPullParser.getName().equals("item")){
                            inappProductIdList.add(xmlPullParser.getAttributeValue(0));
                        }
                        if(isSubsItem && xmlPullParser.getName().equals("item")){
                            subsProductIdList.add(xmlPullParser.getAttributeValue(0));
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:{
                        // Clearing the flag at the closing tag stops later items from being
                        // counted under the wrong product type.
                        if("inapp".equals(xmlPullParser.getName())){
                            isInappItem = false;
                        }else if("subs".equals(xmlPullParser.getName())){
                            isSubsItem = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            ZLLog.getInstance().e("30000002",e);
            Log.e("","",e);
            ZLLog.getInstance().d(TAG + "init error read googlepay.xml error!");
        }

        // This anonymous callback is where this class receives billing results. Results of pay,
        // queryPayPurchases, the price queries and consumption reach the game only through the
        // methods below.
        GooglePayManager.getInstance().initGooglePay(activity, inappProductIdList, subsProductIdList, new GooglePayCallBack() {
            @Override
            public void onGooglePayInit(int state) {
                ZLLog.getInstance().i("30000003","{state=" + state + "}");
                ZLLog.getInstance().d(TAG + "google pay init state = " + state);
                // Once init reports back, purchases still held by the account are queried whatever
                // the state value is. Unconsumed earlier purchases then come back through
                // onQueryPurchasedList and are replayed.
                GooglePayManager.getInstance().queryGooglePayPurchases(activity);
            }

            @Override
            public void onConsume(int state, Purchase purchase) {
                ZLLog.getInstance().d(TAG + " onConsume state = " + state);
                try {
                    if (purchase != null && purchase.getAccountIdentifiers() != null) {
                        String billId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                        String orderId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                        HashMap<String,String> purchaseMap = new HashMap<>() ;
                        purchaseMap.put("orderId",orderId);
                        purchaseMap.put("billId",billId);
                        switch (state) {
                            case -1:
                                ZLLog.getInstance().e("30000026","{billId=" + billId + ",orderId=" + orderId + "}");
                                if(FennoLorSDK.mPayListener != null){
                                    FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_CONSUME_FAIL,purchaseMap);
                                }
                                // 消耗失败，但支付成功，此单不能再进行支付
                                ZLLog.getInstance().d(TAG + "onConsume failed pay success and can not buy again!");
                                break;
                            case 0:
                                ZLLog.getInstance().i("30000027","{billId=" + billId + ",orderId=" + orderId + "}");
                                ZLLog.getInstance().d(TAG + "onConsume success!");
                                if(FennoLorSDK.mPayListener != null) {
                                    FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_CONSUME_SUCCESS,purchaseMap);
                                }
                                break;
                            case 10:
                                if(FennoLorSDK.mPayListener != null) {
                                    FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_CONSUME_SUCCESS,purchaseMap);
                                }
                                ZLLog.getInstance().d(TAG + "onConsume success notice!");
                                break;
                            case 11:
                                if(FennoLorSDK.mPayListener != null) {
                                    FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_CONSUME_FAIL,purchaseMap);
                                }
                                // 消耗失败，但支付成功，此单不能再进行支付
                                ZLLog.getInstance().d(TAG + "onConsume notice failed pay success and can not buy again!");
                                break;
                            default:
                                ZLLog.getInstance().e("30000024","{state=" + state + ",billId=" + billId + ",orderId=" + orderId + "}");
                                ZLLog.getInstance().d(TAG + "onConsume other error!");
                                break;
                        }
                    } else {
                        ZLLog.getInstance().e("30000024","onConsume purchase getAccountIdentifiers is empty!");
                        ZLLog.getInstance().d(TAG + "onConsume purchase getAccountIdentifiers is empty!");
                    }
                } catch (Exception e) {
                    ZLLog.getInstance().e("30000025",e);
                    Log.e("","",e);
                    ZLLog.getInstance().d(TAG + " onConsume error!");
                }
            }

            @Override
            public void onQueryPurchasedList(List<Purchase> purchaseList) {
                // A null or empty list is only logged. Otherwise every returned purchase is
                // handled again, so a purchase that was never consumed is reported on each query
                // until it is consumed.
                if (purchaseList != null && purchaseList.size() > 0) {
                    ZLLog.getInstance().i("30000017","{purchaseListSize=" + purchaseList.size() + "}");
                    ZLLog.getInstance().d(TAG + " onQueryPurchasedList purchaseList size = " + purchaseList.size());
                    for (Purchase purchase : purchaseList) {
                        // Stand-alone mode stores the purchase and hands it to the game as
                        // PAY_SUCCESS. Server mode sends it for a receipt check of the
                        // compensation type; this path does not call the listener first.
                        if(FennoLorSDK.isSdkStandAlone()){
                            // 单机模式
                            standAloneOwnPurchaseMap.put(purchase.getOrderId(),purchase);
                            callStandAloneClient(purchase);
                        }else{
                            checkPurchaseReceipt(activity, purchase, ZLSDKStatusCode.PAY_SYSTEM_COMPENSATION_ORDER.getCode());
                        }
                    }
                } else {
                    ZLLog.getInstance().e("30000016","");
                    ZLLog.getInstance().d(TAG + " onQueryPurchasedList purchaseList empty!");
                }
            }

            @Override
            public void onQueryDetailsList(List<ProductDetails> list) {
                try {
                    // A null or empty list still reaches the listener, as an empty map.
                    HashMap<String, String> priceHashMap = new HashMap<>();
                    if (list != null && list.size() > 0) {
                        ZLLog.getInstance().d(TAG  + "onQueryDetailsList list size = !" + list.size());
                        for (ProductDetails productDetail : list) {
                            String price = "";
                            // inapp的价格在ProductDetail第一层里边
                            if (productDetail.getProductType().equals("inapp") && productDetail.getOneTimePurchaseOfferDetails() != null) {
                                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetail.getOneTimePurchaseOfferDetails();
                                price = oneTimePurchaseOfferDetails.getFormattedPrice();
                            } else if (productDetail.getProductType().equals("subs") && productDetail.getSubscriptionOfferDetails() != null) {
                                // subs的价格在ProductDetail第二层里边
                                ProductDetails.PricingPhases basePricingPhases = productDetail
                                        .getSubscriptionOfferDetails()       //  订阅优惠列表
                                        .get(0)                           //  取第一个订阅优惠
                                        .getPricingPhases(); // 获取此订阅优惠的定价阶段
                                ProductDetails.PricingPhase pricingPhase = basePricingPhases
                                        .getPricingPhaseList()            //  获取定价阶段列表
                                        .get(0);                        //  取第一个定价阶段
                                price = pricingPhase.getFormattedPrice();
                            }
                            priceHashMap.put(productDetail.getProductId(), price);
                        }
                    }
                    ZLLog.getInstance().i("30000032",priceHashMap.toString());
                    // Read when the answer arrives, so it is the listener from the latest
                    // getProductPrice or getSUBSProductPrice call.
                    if (mZLPayGetPriceCallbackListener != null) {
                        mZLPayGetPriceCallbackListener.onGetPriceCallBack(priceHashMap);
                    }
                } catch (Exception e) {
                    ZLLog.getInstance().e("30000031",e);
                    ZLLog.getInstance().d(TAG  + "onQueryProduct 解析异常了");
                    Log.e("","",e);
                }
            }

            @Override
            public void onPay(int state, Purchase purchase, GooglePayInfo payInfo) {
                ZLLog.getInstance().d(TAG + " onPay state = " + state);
                String billId ="";
                String orderId ="";
                int quantity = 0 ;
                HashMap<String,String> purchaseMap = new HashMap<>() ;
                try {
                    // Identifiers come from the purchase if it has account identifiers, otherwise
                    // from payInfo. When neither is available both stay empty and quantity stays
                    // 0.
                    if(purchase != null && purchase.getAccountIdentifiers() != null){
                        billId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                        orderId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                        quantity = purchase.getQuantity();
                    }else if(payInfo != null){
                        billId = payInfo.getObfuscatedAccountId() ;
                        orderId = payInfo.getObfuscatedProfileId() ;
                    }
                    // Null ids are replaced by empty strings so the map never holds a null value
                    // for these keys.
                    if (null == billId){
                        billId = "" ;
                    }
                    if (null == orderId){
                        orderId = "" ;
                    }
                    purchaseMap.put("orderId",orderId);
                    purchaseMap.put("billId",billId);

                    switch (state) {
                        case -4://-4 Google Play版本过低
                            FennoLorSDK.showShortToast(FennoLorSDK.getResourceString("googleplay_version_too_low"));
                            if(FennoLorSDK.mPayListener != null) {
                                purchaseMap.put("payType", ZLPayCallbackListener.PayTypeEnum.ANDROID.getValue());
                                purchaseMap.put("errorCode", ZLPayCallbackListener.PayErrorCodeEnum.CODE_STORE_NEED_UPDATE.getValue());
                                FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_FAIL, purchaseMap);
                            }
                            break;
                        case -3 : //-3该商品已拥有
                            ZLLog.getInstance().d(TAG + "onPay own product billId = " + billId + "  orderId = " + orderId);
                            // In server mode an owned product is reported as PAY_SUCCESS at once
                            // and then sent for a compensation receipt check. It is consumed only
                            // after that check completes. Stand-alone mode reports
                            // PAY_OWN_PURCHASE with the signed data instead.
                            if(purchase != null){
                                if (FennoLorSDK.isSdkStandAlone()) {
                                    standAloneOwnPurchaseMap.put(purchase.getOrderId(), purchase);
                                    callStandAloneOwnPurchase(purchase);
                                } else {
                                    if (FennoLorSDK.mPayListener != null) {
                                        ZLLog.getInstance().i("30000014","{billId=" + billId + ",orderId=" + orderId + ",quantity=" + quantity + "}");
                                        FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_SUCCESS, purchaseMap);
                                    }
                                    checkPurchaseReceipt(activity, purchase, ZLSDKStatusCode.PAY_SYSTEM_COMPENSATION_ORDER.getCode());
                                }
                            } else {
                                if(FennoLorSDK.mPayListener != null) {
                                    purchaseMap.put("payType", ZLPayCallbackListener.PayTypeEnum.ANDROID.getValue());
                                    purchaseMap.put("errorCode", ZLPayCallbackListener.PayErrorCodeEnum.CODE_PURCHASE_NULL.getValue());
                                    FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_FAIL, purchaseMap);
                                }
                            }
                            break;
                        case -2 : //-2支付取消
                            ZLLog.getInstance().d(TAG + "onPay cancel billid = " + billId + "  orderId = " + orderId);
                            if(FennoLorSDK.mPayListener != null) {
                                FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_CANCEL, purchaseMap);
                            }
                            break;
                        case -1 : //-1支付错误
                            // The store's own code and code type are passed on when payInfo is
                            // present. Without it, the failure carries only the two id keys.
                            if (payInfo != null) {
                                ZLLog.getInstance().e("30000011","{code=" + payInfo.getMsgCode() + ",info=" + payInfo.getMsgInfo() + ",codeType=" + payInfo.getMsgCodeType() + "}");
                                purchaseMap.put("payType", payInfo.getMsgCodeType());
                                purchaseMap.put("errorCode", payInfo.getMsgCode());
                            }
                            if(FennoLorSDK.mPayListener != null) {
                                FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_FAIL, purchaseMap);
                            }
                            break;
                        case 0 : //0支付成功
                            ZLLog.getInstance().i("30000014","{billId=" + billId + ",orderId=" + orderId + ",quantity=" + quantity + "}");
                            ZLLog.getInstance().d(TAG + "onPay SUCCESS billId = " + billId + "  orderId = " + orderId);
                            // Success needs the purchase object for the receipt check or for the
                            // stand-alone hand-off. Without it the result is reported as PAY_FAIL
                            // with CODE_PURCHASE_NULL.
                            if(purchase != null){
                                if (FennoLorSDK.isSdkStandAlone()) {
                                    // 单机版
                                    standAloneOwnPurchaseMap.put(purchase.getOrderId(), purchase);
                                    callStandAloneClient(purchase);
                                } else {
                                    // 网游服
                                    if(FennoLorSDK.mPayListener != null) {
                                        FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_SUCCESS, purchaseMap);
                                    }
                                    // The check type here is PAY_CHECK_ORDER. Purchases recovered
                                    // by a query or already owned use
                                    // PAY_SYSTEM_COMPENSATION_ORDER.
                                    checkPurchaseReceipt(activity, purchase, ZLSDKStatusCode.PAY_CHECK_ORDER.getCode());
                                }
                            }else{
                                if(FennoLorSDK.mPayListener != null) {
                                    purchaseMap.put("payType", ZLPayCallbackListener.PayTypeEnum.ANDROID.getValue());
                                    purchaseMap.put("errorCode", ZLPayCallbackListener.PayErrorCodeEnum.CODE_PURCHASE_NULL.getValue());
                                    FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_FAIL, purchaseMap);
                                }
                            }
                            break;
                        case 1 : //1 等待中
                            // A pending purchase only shows a dialog. The listener is not called,
                            // so the game hears about the order when it later succeeds or shows up
                            // in a purchase query.
                            FennoLorSDK.showDailogWithType(activity, FennoLorSDK.getResourceString("info_pay_waiting"), null);
                            break;
                        default:
                            ZLLog.getInstance().e("30000012","{state=" + state + "}");
                            ZLLog.getInstance().d(TAG + "onPay not know error! billId = " + billId + "  orderId = " + orderId);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("","",e);
                    ZLLog.getInstance().e("30000013",e);
                    ZLLog.getInstance().d(TAG + " onPay catch error! error msg = " + e.getMessage());
                    if(FennoLorSDK.mPayListener != null) {
                        purchaseMap.put("payType", ZLPayCallbackListener.PayTypeEnum.ANDROID.getValue());
                        purchaseMap.put("errorCode", ZLPayCallbackListener.PayErrorCodeEnum.CODE_EXCEPTION.getValue());
                        FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_FAIL, purchaseMap);
                    }
                }
            }
        });
    }
    @Override
    public void order(ZLPayInfo zlPayInfo) {
        final Hashtable paramTable = StringUtil.ofTable("appid", HttpConstant.getZlAppId(), "openid", zlPayInfo.getOpenid(), "sig", FennoLorSDK.getLocalSignature(), "token", FennoLorSDK.getAccessToken(), "order_id", zlPayInfo.getOrderId(), "server_id", zlPayInfo.getServer_id(), "product_id", zlPayInfo.getProduct_id(), "amount", zlPayInfo.getAmount(), "currency", zlPayInfo.getCurrency(), "callback_url", zlPayInfo.getGm_callback_url(), "pay_type", "googlepay", "device_uuid", FennoLorSDK.getDeviceId(), "device_type", DeviceUtil.getDeviceType(FennoLorSDK.getCurContext()), "device_os", DeviceUtil.getAndroidSysVersion(), "roleid", zlPayInfo.getRoleId(), "ext_info", zlPayInfo.getExtInfo());

        FennoLorSDK.set_curPayInfo(paramTable);
        // 日志中不输出访问令牌
        Hashtable logTable = new Hashtable(paramTable);
        logTable.remove("token");
        ZLLog.getInstance().i("30000006",logTable.toString());
        final GetGooglePayBindInfoResponse response = new GetGooglePayBindInfoResponse(FennoLorSDK.getCurContext(), zlPayInfo);
        // The POST is started from the UI thread of the current context activity;
        // HttpUtil.httpPostAsync runs the request itself.
        FennoLorSDK.getCurContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl() + "/account2/get_googleplay_billid_with_openid", paramTable, response);
            }
        });
    }

    @Override
    public void queryPayPurchases(Activity activity) {
        ZLLog.getInstance().d(TAG + "queryGooglePayPurchases start!");
        GooglePayManager.getInstance().queryGooglePayPurchases(activity);
    }

    @Override
    public void pay(Activity activity, String productId, String orderId, String payLoadStr,boolean isZLOrder, String personalizedCode) {
        ZLLog.getInstance().d(TAG + "pay start!");
        GooglePayManager.getInstance().pay(activity,productId, orderId,  payLoadStr, isZLOrder, personalizedCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * @param purchase 商品
     * @Description: 验单完成后消耗商品
     */
    private void consumePurchase(Activity activity, Purchase purchase) {
        ZLLog.getInstance().d(TAG + "consumePurchase start!");
        String billId = "" ;
        String orderId = "" ;
        if (purchase != null && purchase.getAccountIdentifiers() != null){
            billId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
            orderId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
        }
        ZLLog.getInstance().i("30000023","{billId=" + billId + ",orderId=" + orderId + "}");
        GooglePayManager.getInstance().consumePurchase(activity, purchase);
    }

    /**
     * @param listener 商品价格回调接口
     * @Description: 获取inapp商品价格
     */
    @Override
    public void getProductPrice(Activity activity, List<String> productIds, ZLPayGetPriceCallbackListener listener) {
        ZLLog.getInstance().d(TAG + "getProductPrice start!");
        if (listener != null) {
            ZLGooglePay.mZLPayGetPriceCallbackListener = listener;
            GooglePayManager.getInstance().queryProductDetails(activity, "inapp", productIds);
        }else{
            ZLLog.getInstance().d(TAG + "getProductPrice ZLPayGetPriceCallbackListener is error!");
        }
    }

    /**
     * @param listener 商品价格回调接口
     * @Description: 获取订阅商品价格
     */
    @Override
    public void getSUBSProductPrice(Activity activity, List<String> productIds, ZLPayGetPriceCallbackListener listener) {
        ZLLog.getInstance().d(TAG + "getSUBSProductPrice start!");
        if (listener != null) {
            ZLGooglePay.mZLPayGetPriceCallbackListener = listener;
            GooglePayManager.getInstance().queryProductDetails(activity, "subs", productIds);
        }else{
            ZLLog.getInstance().d(TAG + "getSUBSProductPrice ZLPayGetPriceCallbackListener is error!");
        }
    }

    /**
     * @param purchase   商品
     * @param checkType 校验类型（补单或验单）
     * @Description: 验单流程
     */
    private void checkPurchaseReceipt(Activity activity, Purchase purchase, int checkType) {
        ZLLog.getInstance().d(TAG + "checkPurchaseReceipt start!");
        AccountIdentifiers googlePayAccountIdentifiers = purchase.getAccountIdentifiers();
        // Precondition: the purchase must carry account identifiers, or Objects.requireNonNull
        // throws NullPointerException before any request is made.
        String billId = Objects.requireNonNull(googlePayAccountIdentifiers).getObfuscatedAccountId();
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        final Hashtable paramTable = StringUtil.ofTable("appid", HttpConstant.getZlAppId(), "openid", FennoLorSDK.getUserId(), "sig", FennoLorSDK.getLocalSignature(), "token", FennoLorSDK.getAccessToken(), "bill_id", billId, "device_uuid", FennoLorSDK.getDeviceId(), "check_type", String.valueOf(checkType), "signed_data", signedData, "signature", signature);
        // 日志中不输出访问令牌
        Hashtable logTable = new Hashtable(paramTable);
        logTable.remove("token");
        ZLLog.getInstance().i("30000018",logTable.toString());
        ZLLog.getInstance().d(TAG + "谷歌支付成功！ paramTable內容：" + logTable);
        // Consumption waits for the server. If the check does not report completion, the purchase
        // stays unconsumed and a later purchase query can send it for a compensation check again.
        final CheckPayReceiptResponse response = new CheckPayReceiptResponse(activity, new ZLCompleteCallback() {
            @Override
            public void onComplete(boolean isComplete) {
                if (isComplete) {
                    consumePurchase(activity, purchase);
                }
            }
        });
        // The request is started on the given activity's UI thread, like the bill-id request in
        // order.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HttpUtil.httpPostAsync(HttpConstant.getZlSvrUrl() + "/account2/check_google_receipt_with_openid", paramTable, response);

                ZLLog.getInstance().d(TAG + "發起驗單流程！");
            }
        });

    }

    /**
     * @param purchase 商品
     * @Description: 独立应用支付成功回调
     */
    private void callStandAloneClient(Purchase purchase) {
        ZLLog.getInstance().d(TAG + "callStandAloneClient start!");
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        HashMap<String, String> purchaseMap = new HashMap<>();
        purchaseMap.put("signed_data", signedData);
        purchaseMap.put("signature", signature);
        if(FennoLorSDK.mPayListener != null) {
            FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_SUCCESS, purchaseMap);
        }
    }

    /**
     * @param purchase 商品
     * @Description: 独立应用-已拥有此商品回调
     */
    private void callStandAloneOwnPurchase(Purchase purchase) {
        ZLLog.getInstance().d(TAG + "callStandAloneOwnPurchase start!");
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        HashMap<String, String> purchaseMap = new HashMap<>();
        purchaseMap.put("signed_data", signedData);
        purchaseMap.put("signature", signature);
        if(FennoLorSDK.mPayListener != null) {
            FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_OWN_PURCHASE, purchaseMap);
        }
    }

    /**
     * @param purchaseOrderId 订单号
     * @Description: 独立应用-补单或老道具消耗
     */
    @Override
    public void consumePurchaseStandAlone(Activity activity, String purchaseOrderId) {
        ZLLog.getInstance().d(TAG + "consumePurchaseStandAlone start!");
        // TextUtils.isEmpty already returns true for null, so the separate null check adds no
        // case.
        if (purchaseOrderId != null && !TextUtils.isEmpty(purchaseOrderId)) {
            if (standAloneOwnPurchaseMap.size() > 0) {
                Purchase purchase = standAloneOwnPurchaseMap.get(purchaseOrderId);
                // The entry is left in the map after the consume request, so a repeated call with
                // the same id sends another consume for the same purchase.
                if (purchase != null) {
                    GooglePayManager.getInstance().consumePurchase(activity, purchase);
                    return;
                } else {
                    ZLLog.getInstance().d(TAG + " consumePurchaseStandAlone consumePurchase is null!");
                }
            } else {
                ZLLog.getInstance().d(TAG + " consumePurchaseStandAlone standAloneOwnPurchaseMap error!");
            }
            if(FennoLorSDK.mPayListener != null) {
                HashMap<String, String> purchaseMap = new HashMap<>();
                purchaseMap.put("orderId", purchaseOrderId);
                purchaseMap.put("msg", "consumePurchase params error");
                FennoLorSDK.mPayListener.onResponse(ZLSDKStatusCode.PAY_CONSUME_FAIL, purchaseMap);
            }
        } else {
            ZLLog.getInstance().d(TAG + " consumePurchaseStandAlone purchaseOrderId error!");
        }
    }

    @Override
    public boolean checkPayErrorCode(String errorCode) {
        ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode errorcode = " + errorCode);
        if (errorCode.equals("0")) {
            // 成功
        } else if (errorCode.equals("10071")) {
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:token change error");
            return false;
        } else if (errorCode.equals("10174")) {//没有与此帐户绑定的玩家id
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:no Player ID bound with this account");
        } else if (errorCode.equals("10035")) {//billid不存在
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:billid not exist");
        } else if (errorCode.equals("10037")) {//收据检查无效
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:receipt check invalid");
        } else if (errorCode.equals("10039")) {//与其它billid 匹配
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:receipt match other billid");
        } else if (errorCode.equals("10041")) {//产品ID无效
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:product id invalid");
        } else if (errorCode.equals("10044")) {//收据已經核验成功
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:receipt already check success");
        } else if (errorCode.equals("10122")) {//谷歌支付的签名错误
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:googlePlay signature error");
        } else if (errorCode.equals("10123")) {//谷歌支付服务器无響應错误
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:googlePlay server no reply error");
            return false;
        } else if (errorCode.equals("10124")) {//谷歌支付的载荷无效
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:googlePlay payload invalid error");
        } else if (errorCode.equals("10125")) {//谷歌支付的过程错误
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:googlePlay procedure error");
            return false;
        } else if (errorCode.equals("10126")) {//谷歌支付的失败已存在
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:googlePlay failed already exist error");
            return false;
        } else if (errorCode.equals("10139")) {//谷歌支付的包名错误
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:googlePlay packageName error");
        } else if (errorCode.equals("10140")) {//谷歌支付的解析数据错误
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:googlePlay parse data error");
        } else if (errorCode.equals("10141")) {//谷歌支付的产品已经消耗错误
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:googlePlay product already consume error");
        } else if (errorCode.equals("9999")) {//预留的服务器错误
            ZLLog.getInstance().d(TAG + "checkGooglePayErrorCode error:reserved server error");
            return false;
        } else {
            return true;
        }
        // Listed codes without their own return statement fall through to here and give true, the
        // same as unknown codes in the final else.
        return true;
    }
}
