/*
 * Parses one product JSON into its sku, price in micro units and currency code; payload is the
 * only mutable field and is set after parsing.
 */
package com.yr.gamesdk.googlepay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品信息；payload 记录查询价格的订单（onlyCpOrderID）
 */
public class SkuDetails {
    private final String sku;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private String payload;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        sku = json.optString("productId");
        // Micro units: 990000 means 0.99 of the currency; a missing key gives 0.
        priceAmountMicros = json.optLong("price_amount_micros");
        priceCurrencyCode = json.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
