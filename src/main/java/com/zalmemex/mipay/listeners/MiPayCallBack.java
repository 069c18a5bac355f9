/*
 * Callback interface through which MiPayManager reports connection, product details, purchase
 * queries, purchases and consumption.
 */
package com.zalmemex.mipay.listeners;

import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.zalmemex.mipay.MiPayInfo;

import java.util.List;

public interface MiPayCallBack {
    /** 0：连接就绪；其他为商店的应答码 */
    void onPayInit(int state);

    /** 0/-1：消耗成功/失败 */
    void onConsume(int state, Purchase purchase);

    /**
     * Receives the store's one-time purchases as queried, without filtering.
     */
    void onQueryPurchasedList(List<Purchase> purchaseList);

    void onQueryDetailsList(List<SkuDetails> skuDetailsList);

    /** 0 已购买，-1 错误，-2 取消，-3 已拥有，-4 商店版本过低 */
    void onPay(int state, Purchase purchase, MiPayInfo payInfo);
}
