/*
 * Wraps the Google Play Billing client in one process-wide instance that reports its results
 * through a GooglePayCallBack. initGooglePay must run first: it keeps the callback and
 * subscription ids, builds the client with this object as purchase listener, connects, and on
 * success fills a product-details cache for both product types. pay stores the request's account,
 * profile and product ids in fields, takes details from the cache or fetches them, and opens the
 * purchase flow; the store's answer comes back to onPurchasesUpdated, which reads those fields and
 * maps the response code to the callback's states. Consuming and querying are separate follow-up
 * calls.
 */
package com.zalmemex.googlepay;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalmemex.googlepay.listeners.GooglePayCallBack;
import com.fennolor.log.ZLLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Google Play 结算库的封装：连接、商品详情、购买、消耗与查询，结果交给 GooglePayCallBack。
 */
public class GooglePayManager implements PurchasesUpdatedListener, ProductDetailsResponseListener, PurchasesResponseListener {
    private static final String TAG = "GooglePayManager";
    private static final String CODE_TYPE = "googleplay";
    /**
     * volatile so a thread that skips the lock in getInstance sees a fully built instance.
     */
    private static volatile GooglePayManager mInstance;
    private BillingClient mBillingClient;
    private GooglePayCallBack mCallBack;
    /**
     * Product ids treated as subscriptions; productType and isSubscription test membership here,
     * so any id not listed is handled as a one-time product.
     */
    private List<String> mSubsIds = new ArrayList<>();
    /**
     * Details by product id, filled by the startup queries, queryProductDetails and pay's fallback
     * query; a later answer for the same id replaces the earlier one.
     */
    private final HashMap<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    // 当前支付请求的账单号与订单号
    private String mAccountId = "";
    private String mProfileId = "";
    // 当前支付请求的商品
    private String mProductId = "";

    /**
     * Double-checked locking: the outer check avoids the lock once the instance exists, and the
     * inner one stops two first callers from each creating an instance.
     */
    public static GooglePayManager getInstance() {
        if (mInstance == null) {
            synchronized (GooglePayManager.class) {
                if (mInstance == null) {
                    mInstance = new GooglePayManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Calling this again replaces the callback, the subscription ids and the client; details
     * already cached stay.
     */
    public void initGooglePay(Activity activity, final List<String> inappIds, final List<String> subsIds, GooglePayCallBack callBack) {
        mCallBack = callBack;
        // Copied, so later changes to the caller's list do not change how products are typed.
        mSubsIds = new ArrayList<>(subsIds);
        mBillingClient = BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                int code = result.getResponseCode();
                ZLLog.getInstance().d(TAG + " onBillingSetupFinished code = " + code + " " + result.getDebugMessage());
                if (code == BillingClient.BillingResponseCode.OK) {
                    // 预先取得商品详情，购买时要用
                    queryDetails(BillingClient.ProductType.INAPP, inappIds, GooglePayManager.this::cacheDetails);
                    // Both queries go out without waiting for each other, and their answers only
                    // fill the cache; onQueryDetailsList is not called for them.
                    queryDetails(BillingClient.ProductType.SUBS, subsIds, GooglePayManager.this::cacheDetails);
                }
                // Runs right after the queries are sent, not after they answer, so the cache can
                // still be empty when the game sees 0; a failed connection reports its store code
                // and leaves the cache empty.
                mCallBack.onGooglePayInit(code == BillingClient.BillingResponseCode.OK ? 0 : code);
            }

            @Override
            public void onBillingServiceDisconnected() {
                ZLLog.getInstance().d(TAG + " onBillingServiceDisconnected");
            }
        });
    }

    /** 已拥有且已付款的一次性商品与未确认的订阅 -> onQueryPurchasedList（每种类型一次） */
    public void queryGooglePayPurchases(Activity activity) {
        // Two independent queries, so onQueryPurchasedList is called twice, once per type, in
        // whatever order the answers arrive.
        queryPurchases(BillingClient.ProductType.INAPP, this);
        queryPurchases(BillingClient.ProductType.SUBS, this);
    }

    private void queryPurchases(String type, PurchasesResponseListener listener) {
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), listener);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        ZLLog.getInstance().d(TAG + " onQueryPurchasesResponse code = " + result.getResponseCode());
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // Keeps purchased items except subscriptions already acknowledged: a pending purchase
            // is dropped, an acknowledged one-time product is kept, and an unacknowledged
            // subscription is kept. The response code is not checked.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !(purchase.isAcknowledged() && isSubscription(purchase))) {
                owned.add(purchase);
            }
        }
        mCallBack.onQueryPurchasedList(owned);
    }

    /** 商品详情 -> onQueryDetailsList */
    public void queryProductDetails(Activity activity, String type, List<String> productIds) {
        // The answer comes back to onProductDetailsResponse on this object, which caches it and
        // passes it to the game.
        queryDetails(type, productIds, this);
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
        cacheDetails(result, list);
        mCallBack.onQueryDetailsList(list);
    }

    /**
     * The result code is ignored; whatever details came back are stored.
     */
    private void cacheDetails(BillingResult result, List<ProductDetails> list) {
        for (ProductDetails details : list) {
            mProductDetailsMap.put(details.getProductId(), details);
        }
    }

    private void queryDetails(String type, List<String> productIds, ProductDetailsResponseListener listener) {
        // With no ids the listener is answered at once with an OK result and an empty list, before
        // this method returns, and the client is not called.
        if (productIds.isEmpty()) {
            listener.onProductDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    Collections.<ProductDetails>emptyList());
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build());
        }
        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    /**
     * 发起购买：billId、orderId 作为混淆账号 id 和资料 id（isZLOrder 时），code 非空表示个性化价格。
     */
    public void pay(final Activity activity, final String productId, String billId, String orderId, final boolean isZLOrder, final String code) {
        // The ids go into fields first because onPurchasesUpdated reads them, also after the
        // asynchronous fallback; a second pay before the first answers overwrites them, so the
        // earlier answer carries the later ids.
        mAccountId = billId;
        mProfileId = orderId;
        mProductId = productId;
        ProductDetails details = mProductDetailsMap.get(productId);
        if (details != null) {
            launchBillingFlow(activity, details, isZLOrder, code);
            return;
        }
        // On a cache miss only this one product is fetched, with its type taken from the
        // subscription ids.
        queryDetails(productType(productId), Collections.singletonList(productId), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
                if (list.isEmpty()) {
                    ZLLog.getInstance().d(TAG + " pay no product details for " + productId);
                    // Reported as a purchase result with no purchases: if the store answered OK
                    // but knows no such product, this ends in onPay(0, null, info).
                    onPurchasesUpdated(result, null);
                    return;
                }
                // Cached so the next pay for this product skips the query; only the first returned
                // detail is launched.
                cacheDetails(result, list);
                launchBillingFlow(activity, list.get(0), isZLOrder, code);
            }
        });
    }

    /**
     * Builds the flow parameters from the details and the fields set by pay.
     */
    private void launchBillingFlow(Activity activity, ProductDetails details, boolean isZLOrder, String code) {
        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details);
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        // One-time product details have no offers, so only subscriptions get a token, always the
        // first offer's.
        if (offers != null && !offers.isEmpty()) {
            productParams.setOfferToken(offers.get(0).getOfferToken());
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams.build()))
                .setIsOfferPersonalized(!TextUtils.isEmpty(code));
        if (isZLOrder) {
            builder.setObfuscatedAccountId(mAccountId).setObfuscatedProfileId(mProfileId);
        }
        // 失败也由结算库交给 onPurchasesUpdated
        BillingResult result = mBillingClient.launchBillingFlow(activity, builder.build());
        ZLLog.getInstance().d(TAG + " launchBillingFlow code = " + result.getResponseCode());
    }

    private String productType(String productId) {
        return mSubsIds.contains(productId) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
    }

    private boolean isSubscription(Purchase purchase) {
        // True when any of the purchase's products is a listed subscription, e.g. products [a]
        // against subscription ids [a, b].
        return !Collections.disjoint(purchase.getProducts(), mSubsIds);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        ZLLog.getInstance().d(TAG + " onPurchasesUpdated code = " + code + " " + result.getDebugMessage());
        // One GooglePayInfo serves every callback below, built from the current request's ids and
        // the response code as text.
        GooglePayInfo payInfo = new GooglePayInfo(mAccountId, mProfileId, String.valueOf(code), result.getDebugMessage(), CODE_TYPE);
        boolean hasPurchase = purchases != null && !purchases.isEmpty();
        if (code == BillingClient.BillingResponseCode.OK && hasPurchase) {
            for (Purchase purchase : purchases) {
                // PENDING maps to 1 and any other state to 0; each purchase gets its own onPay
                // with the same info.
                mCallBack.onPay(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ? 1 : 0, purchase, payInfo);
            }
        } else if (code == BillingClient.BillingResponseCode.OK) {
            // OK without a purchase still reports 0, with a null purchase.
            mCallBack.onPay(0, null, payInfo);
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            mCallBack.onPay(-2, null, payInfo);
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && hasPurchase) {
            mCallBack.onPay(-3, purchases.get(0), payInfo);
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // 结算库不附带已拥有的购买：查询该类型的已拥有购买，交出含所订商品的那一个
            final String productId = mProductId;
            // productId was copied above, so a later pay that changes mProductId does not change
            // which product is searched. The loop keeps the last matching purchase; with no match,
            // or an empty answer, onPay gets -3 and null, and the query's own code is not checked.
            queryPurchases(productType(productId), (ownedResult, owned) -> {
                Purchase ownedPurchase = null;
                for (Purchase purchase : owned) {
                    if (purchase.getProducts().contains(productId)) {
                        ownedPurchase = purchase;
                    }
                }
                mCallBack.onPay(-3, ownedPurchase, payInfo);
            });
        } else if (code == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            // Only FEATURE_NOT_SUPPORTED gives -4; every code not matched above gives -1.
            mCallBack.onPay(-4, null, payInfo);
        } else {
            mCallBack.onPay(-1, null, payInfo);
        }
    }

    /** 一次性商品消耗（0/-1），订阅确认（10/11） */
    public void consumePurchase(Activity activity, final Purchase purchase) {
        // A null purchase is answered at once with -1. Subscription status comes from mSubsIds, so
        // a subscription left out of that list is consumed rather than acknowledged.
        if (purchase == null) {
            mCallBack.onConsume(-1, null);
            return;
        }
        if (isSubscription(purchase)) {
            mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    result -> mCallBack.onConsume(result.getResponseCode() == BillingClient.BillingResponseCode.OK ? 10 : 11, purchase));
        } else {
            mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    (result, token) -> mCallBack.onConsume(result.getResponseCode() == BillingClient.BillingResponseCode.OK ? 0 : -1, purchase));
        }
    }
}
