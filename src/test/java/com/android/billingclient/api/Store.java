package com.android.billingclient.api;

/** Lets a test play Google Play: the library's own answer objects, built as the store would send them. */
public class Store {
    public static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static ProductDetails details(String json) throws Exception {
        return new ProductDetails(json);
    }

    public static Purchase purchase(String billId, String orderId, int state, String signature) throws Exception {
        return new Purchase("{\"orderId\":\"GPA." + orderId + "\",\"productId\":\"fennolor.gems.60\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token-" + orderId + "\",\"quantity\":1,\"obfuscatedAccountId\":\"" + billId
                + "\",\"obfuscatedProfileId\":\"" + orderId + "\"}", signature);
    }
}
