package com.xiaomi.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Xiaomi store client's purchase (see BillingClient): a purchase read from the
 * store's JSON receipt and its signature.
 */
public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final JSONObject json;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
        this.signature = signature;
    }

    public String getObfuscatedAccountId() {
        return json.optString("obfuscatedAccountId");
    }

    public String getObfuscatedProfileId() {
        return json.optString("obfuscatedProfileId");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public int getQuantity() {
        return json.optInt("quantity", 1);
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray array = json.optJSONArray("skus");
        for (int i = 0; array != null && i < array.length(); i++) {
            skus.add(array.optString(i));
        }
        return skus;
    }

    public String getSignature() {
        return signature;
    }
}
