/*
 * 替身（stand-in）：Play 商店的结算服务，供测试和示例绑定。
 * 商品价格来自运行时 addProduct 添加的商品；getBuyIntent 返回一个购买界面的 Intent，但它不会完成任何购买：
 * 未付款，没有已购商品，只有测试自己调用 addOwnedPurchase 才会有；consumePurchase 消耗已购商品，否则返回“未拥有”。
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> products = new LinkedHashMap<>();
    /**
     * purchaseToken -> {购买数据, 签名}
     */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public PlayStoreBillingStandIn(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, long priceAmountMicros, String currencyCode) throws JSONException {
        // Detail JSON holds only productId, type and the price in micros with its currency,
        // without the formatted price, title and description that Play returns.
        products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode).toString());
    }

    public synchronized void addOwnedPurchase(String purchaseData, String signature) throws JSONException {
        owned.put(new JSONObject(purchaseData).getString("purchaseToken"), new String[]{purchaseData, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Ignores apiVersion and packageName, and any type other than inapp, subs included, gives
        // billing unavailable.
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!products.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return bundle;
        }
        Intent buy = new Intent(ACTION_BUY).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
