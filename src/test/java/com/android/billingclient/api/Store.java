/*
 * Builds the billing library's answer objects for tests and supplies a BillingClient whose few
 * working methods answer synchronously, before they return. It sits in the billing library's own
 * package, which gives it package-level access to that library's classes. Purchases are built from
 * JSON text the way the store delivers them, with a signature beside it.
 */
package com.android.billingclient.api;

import android.app.Activity;

import java.util.List;

/** Lets a test play Google Play: the library's own answer objects, built as the store would send them. */
public class Store {
    /**
     * A result carrying only a response code, with no debug message set.
     */
    public static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Parses store JSON into ProductDetails; the constructor's exceptions pass through.
     */
    public static ProductDetails details(String json) throws Exception {
        return new ProductDetails(json);
    }

    public static Purchase purchase(String billId, String orderId, int state, String signature) throws Exception {
        // A one-time purchase of "fennolor.gems.60", never acknowledged, with the given state
        // written as purchaseState.
        return purchase("fennolor.gems.60", billId, orderId, state, false, signature);
    }

    public static Purchase subscription(String orderId, boolean acknowledged) throws Exception {
        // A subscription to "fennolor.vip.monthly" in state 0 with signature "sig"; the bill id is
        // derived, e.g. subscription("7", true) gives account id "bill-7", profile id "7", order
        // id "GPA.7" and token "token-7".
        return purchase("fennolor.vip.monthly", "bill-" + orderId, orderId, 0, acknowledged, "sig");
    }

    private static Purchase purchase(String productId, String billId, String orderId, int state, boolean acknowledged,
                                     String signature) throws Exception {
        // The order id is reused for the profile id and, with prefixes, for the store order id and
        // token, so each test order gets its own token; quantity is fixed at 1.
        return new Purchase("{\"orderId\":\"GPA." + orderId + "\",\"productId\":\"" + productId + "\",\"purchaseState\":" + state
                + ",\"acknowledged\":" + acknowledged + ",\"purchaseToken\":\"token-" + orderId + "\",\"quantity\":1,"
                + "\"obfuscatedAccountId\":\"" + billId + "\",\"obfuscatedProfileId\":\"" + orderId + "\"}", signature);
    }

    /**
     * The store's client for a player who owns these purchases: an order answers ITEM_ALREADY_OWNED with no
     * purchase, as the library does; a purchase query answers the owned ones of the type asked; consuming and
     * acknowledging answer as the real client does on this machine (disconnected). Nothing else is called.
     */
    public static BillingClient owning(PurchasesUpdatedListener listener, List<Purchase> inapp, List<Purchase> subs) {
        // The purchase lists are handed back as the same objects that were passed in, not copies.
        return new BillingClient() {
            @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
                // Calls the listener with ITEM_ALREADY_OWNED and null purchases before returning
                // the same code. With GooglePayManager as listener this takes its re-query path:
                // queryPurchasesAsync below answers with the owned list of the product's type, and
                // onPay gets -3 with the purchase containing the ordered product.
                listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                return result(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
            @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
                // Chooses the list by comparing the params' product type with SUBS; any other
                // type, INAPP included, gets the one-time list. The code is always OK.
                answer.onQueryPurchasesResponse(result(BillingResponseCode.OK), ProductType.SUBS.equals(params.zza()) ? subs : inapp);
            }
            @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener answer) {
                // Always SERVICE_DISCONNECTED with the same token, which GooglePayManager turns
                // into onConsume(-1).
                answer.onConsumeResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), params.getPurchaseToken());
            }
            @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener answer) {
                // Always SERVICE_DISCONNECTED, which GooglePayManager turns into onConsume(11).
                answer.onAcknowledgePurchaseResponse(result(BillingResponseCode.SERVICE_DISCONNECTED));
            }
            // The remaining methods throw, so any code path that reaches past launching, purchase
            // queries, consuming or acknowledging fails at once, a product-details query included.
            @Override public int getConnectionState() { throw new UnsupportedOperationException(); }
            @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
            @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { throw new UnsupportedOperationException(); }
            @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { throw new UnsupportedOperationException(); }
            @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
            @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { throw new UnsupportedOperationException(); }
            @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { throw new UnsupportedOperationException(); }
            @Override public void endConnection() { throw new UnsupportedOperationException(); }
            @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { throw new UnsupportedOperationException(); }
            @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { throw new UnsupportedOperationException(); }
            @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { throw new UnsupportedOperationException(); }
            @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { throw new UnsupportedOperationException(); }
            @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
            @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
            @Override public void queryPurchasesAsync(String type, PurchasesResponseListener l) { throw new UnsupportedOperationException(); }
            @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { throw new UnsupportedOperationException(); }
            @Override public void startConnection(BillingClientStateListener l) { throw new UnsupportedOperationException(); }
            @Override public boolean isReady() { throw new UnsupportedOperationException(); }
        };
    }
}
