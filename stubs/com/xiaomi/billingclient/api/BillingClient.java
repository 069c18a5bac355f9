package com.xiaomi.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Xiaomi's store billing client, which is not served by any registry. There is no
 * Xiaomi store on this machine, so the connection and every request answer BILLING_UNAVAILABLE,
 * as the real client does on a device without the store. Nothing is ever bought here: a test plays
 * the store only by its own call to the PurchasesUpdatedListener it handed in.
 */
public class BillingClient {
    public static final String UNAVAILABLE_MESSAGE = "Xiaomi store is not available on this device.";

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, String debugMessage, List<Purchase> purchases);
    }

    public interface BillingClientStateListener {
        void onBillingSetupFinished(int responseCode, String debugMessage);
    }

    public interface SkuDetailsResponseListener {
        void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(int responseCode, String purchaseToken);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(int responseCode, List<Purchase> purchases);
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResponseCode.BILLING_UNAVAILABLE, UNAVAILABLE_MESSAGE);
    }

    public void querySkuDetailsAsync(String skuType, List<String> skus, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(BillingResponseCode.BILLING_UNAVAILABLE, Collections.<SkuDetails>emptyList());
    }

    /** The store's purchase screen; its result would arrive through the PurchasesUpdatedListener. */
    public int launchBillingFlow(Activity activity, String skuType, String sku, String obfuscatedAccountId,
                                 String obfuscatedProfileId, String webHookUrl) {
        return BillingResponseCode.BILLING_UNAVAILABLE;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        listener.onConsumeResponse(BillingResponseCode.BILLING_UNAVAILABLE, purchaseToken);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(BillingResponseCode.BILLING_UNAVAILABLE, Collections.<Purchase>emptyList());
    }
}
