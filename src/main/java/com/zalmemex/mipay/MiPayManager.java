/*
 * Wraps the Xiaomi store billing client in one process-wide instance that reports through a
 * MiPayCallBack. initPay must run first: it keeps the callback, builds the client with this object
 * as purchase listener and connects, reporting 0 or the store's code. pay stores the request's
 * account and profile ids and launches the flow with the web hook url set beforehand; the store's
 * answer reaches onPurchasesUpdated, which maps its code to onPay states. There is no details
 * cache; queries go straight to the client.
 */
package com.zalmemex.mipay;

import android.app.Activity;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.Purchase;
import com.zalmemex.mipay.listeners.MiPayCallBack;
import com.fennolor.log.ZLLog;

import java.util.List;

/**
 * 小米商店结算客户端的封装：连接、商品详情、购买、消耗与查询，结果交给 MiPayCallBack。
 */
public class MiPayManager implements BillingClient.PurchasesUpdatedListener {
    private static final String TAG = "MiPayManager";
    private static final String CODE_TYPE = "xiaomi";
    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile MiPayManager mInstance;
    private BillingClient mBillingClient;
    private MiPayCallBack mCallBack;
    private String mWebHookUrl = "";
    // 当前支付请求的账单号与订单号
    private String mAccountId = "";
    private String mProfileId = "";

    public static MiPayManager getInstance() {
        if (mInstance == null) {
            synchronized (MiPayManager.class) {
                if (mInstance == null) {
                    mInstance = new MiPayManager();
                }
            }
        }
        return mInstance;
    }

    public void initPay(Activity activity, MiPayCallBack callBack) {
        mCallBack = callBack;
        mBillingClient = new BillingClient(activity, this);
        mBillingClient.startConnection((code, message) -> {
            ZLLog.getInstance().d(TAG + " onBillingSetupFinished code = " + code + " " + message);
            mCallBack.onPayInit(code == BillingClient.BillingResponseCode.OK ? 0 : code);
        });
    }

    public void queryPayPurchases(Activity activity) {
        // Only one-time purchases are queried; the code is ignored and the list is passed on
        // unfiltered.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (code, purchases) -> mCallBack.onQueryPurchasedList(purchases));
    }

    /** 小米服务器通知支付结果的地址，随每次购买交给商店 */
    public void setWebHookUrl(String webHookUrl) {
        mWebHookUrl = webHookUrl;
    }

    public void pay(Activity activity, String productId, String accountId, String profileId, boolean isSubscription, String oldSkuId) {
        ZLLog.getInstance().d(TAG + " pay productId = " + productId + " oldSkuId = " + oldSkuId);
        mAccountId = accountId;
        mProfileId = profileId;
        // oldSkuId is only logged; the flow takes the product type from isSubscription and the url
        // from the current mWebHookUrl.
        int code = mBillingClient.launchBillingFlow(activity, isSubscription ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP,
                productId, accountId, profileId, mWebHookUrl);
        if (code != BillingClient.BillingResponseCode.OK) {
            // A launch the client refuses at once is routed through onPurchasesUpdated with a
            // fixed message and no purchases, so the game still gets onPay, e.g. -2 for
            // USER_CANCELED or -1 for most other codes.
            onPurchasesUpdated(code, BillingClient.UNAVAILABLE_MESSAGE, null);
        }
    }

    @Override
    public void onPurchasesUpdated(int code, String debugMessage, List<Purchase> purchases) {
        ZLLog.getInstance().d(TAG + " onPurchasesUpdated code = " + code + " " + debugMessage);
        MiPayInfo payInfo = new MiPayInfo(mAccountId, mProfileId, String.valueOf(code), debugMessage, CODE_TYPE);
        boolean hasPurchase = purchases != null && !purchases.isEmpty();
        if (code == BillingClient.BillingResponseCode.OK && hasPurchase) {
            for (Purchase purchase : purchases) {
                // PENDING maps to 1 and any other state to 0.
                mCallBack.onPay(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ? 1 : 0, purchase, payInfo);
            }
        } else if (code == BillingClient.BillingResponseCode.OK) {
            mCallBack.onPay(0, null, payInfo);
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            mCallBack.onPay(-2, null, payInfo);
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Already owned gives -3 with the first purchase if any came, else null; no query is
            // made to find it.
            mCallBack.onPay(-3, hasPurchase ? purchases.get(0) : null, payInfo);
        } else {
            // Every other code gives -1.
            mCallBack.onPay(-1, null, payInfo);
        }
    }

    public void consumePurchase(Activity activity, final Purchase purchase) {
        // A null purchase is answered at once with -1; everything else is consumed, as there is no
        // acknowledge path here.
        if (purchase == null) {
            mCallBack.onConsume(-1, null);
            return;
        }
        mBillingClient.consumeAsync(purchase.getPurchaseToken(),
                (code, token) -> mCallBack.onConsume(code == BillingClient.BillingResponseCode.OK ? 0 : -1, purchase));
    }

    public void queryProductDetails(Activity activity, String type, List<String> productIds) {
        // The type string is passed through as given and the response code is ignored.
        mBillingClient.querySkuDetailsAsync(type, productIds, (code, list) -> mCallBack.onQueryDetailsList(list));
    }
}
