/*
 * Parses one purchase JSON string from Play into sku, order id, payload and token, and keeps the
 * raw string and its signature, which IabHelper verifies against the exact original text.
 */
package com.yr.gamesdk.googlepay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google 返回的一笔购买：原始 json 及其签名
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String orderId;
    private final String developerPayload;
    private final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Malformed JSON throws JSONException here, which IabHelper turns into a bad-response
        // result; missing keys give empty strings through optString, so these getters do not
        // return null for them.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        sku = json.optString("productId");
        orderId = json.optString("orderId");
        developerPayload = json.optString("developerPayload");
        token = json.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
