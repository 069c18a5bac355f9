/*
 * Callback interface through which GooglePayManager reports connection, product details, purchase
 * queries, purchases and consumption, each as a state code plus data.
 */
package com.zalmemex.googlepay.listeners;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.zalmemex.googlepay.GooglePayInfo;

import java.util.List;

public interface GooglePayCallBack {
    /** 0：连接就绪；其他为商店的应答码 */
    void onGooglePayInit(int state);

    /** 0/-1：消耗成功/失败；10/11：订阅确认成功/失败 */
    void onConsume(int state, Purchase purchase);

    /**
     * Called once per product type by queryGooglePayPurchases.
     */
    void onQueryPurchasedList(List<Purchase> purchaseList);

    void onQueryDetailsList(List<ProductDetails> list);

    /** 0 已购买，1 等待中，-1 错误，-2 取消，-3 已拥有，-4 商店版本过低 */
    void onPay(int state, Purchase purchase, GooglePayInfo payInfo);
}
