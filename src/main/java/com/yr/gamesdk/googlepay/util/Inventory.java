/*
 * Sku-keyed purchases in insertion order; a second purchase with the same sku replaces the first
 * but keeps its position, and getAllPurchases returns a fresh list, so changing that list leaves
 * the map untouched.
 */
package com.yr.gamesdk.googlepay.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 已购买未消耗的商品，以 sku 为键
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
