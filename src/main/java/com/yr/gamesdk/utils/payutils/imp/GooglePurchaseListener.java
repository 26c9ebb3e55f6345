/*
 * Carries a Google in-app purchase through to server reporting via three IabHelper callbacks. The
 * purchase callback updates the cached OrderJson stored under the purchase's developer payload and
 * then asks IabHelper to consume the purchase. The consume callback sends that order's data to the
 * server through GooglePurchaseUtil. The inventory callback consumes owned purchases that pass
 * payload verification, and runs the replacement-order check when nothing is owned. All three read
 * shared state from the GooglePurchaseUtil singleton (mHelper, mActivity, payload, iapHandler) and
 * from the OrderJsonCache singleton.
 */
package com.yr.gamesdk.utils.payutils.imp;

import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.OrderJson;
import com.yr.gamesdk.googlepay.util.IabHelper;
import com.yr.gamesdk.googlepay.util.IabResult;
import com.yr.gamesdk.googlepay.util.Inventory;
import com.yr.gamesdk.googlepay.util.Purchase;
import com.yr.gamesdk.utils.Utility;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;
import com.yr.gamesdk.utils.payutils.GoogleOrderUtils;
import com.yr.gamesdk.utils.payutils.GooglePurchaseUtil;

import store.OrderJsonCache;

import java.util.List;

/**
 * Lazily created singleton whose only state is the listener each getter last built.
 */
public class GooglePurchaseListener {


    /**
     * The tag is GooglePurchaseUtil's simple name, so these log lines appear under that class's
     * tag.
     */
    private static final String TAG = GooglePurchaseUtil.class.getSimpleName();


    private static GooglePurchaseListener instance;
    private IabHelper.ConsumeFinishedListener onConsumeFinishedListener = null; // 消耗
    private IabHelper.QueryInventoryListener queryInventoryFinishedListener = null;    // 查询
    private IabHelper.PurchaseFinishedListener onIabPurchaseFinishedListener = null;   // 购买

    /**
     * The unsynchronized first test skips the lock once the instance exists. The second test,
     * under the class lock, keeps two racing threads from both creating one.
     */
    public static GooglePurchaseListener getInstance() {
        if (instance == null) {
            synchronized (GooglePurchaseListener.class) {
                if (instance == null) {
                    instance = new GooglePurchaseListener();
                }
            }
        }
        return instance;
    }


    /**
     * Each call builds a new listener and overwrites the field. The listener holds no per-purchase
     * data and reads everything from the Purchase it is given.
     */
    public IabHelper.ConsumeFinishedListener getOnConsumeFinishedListener() {

        onConsumeFinishedListener = new IabHelper.ConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                saveLog("Consumption finished. result: " + result);
                // if we were disposed of in the meantime, quit.
                if (GooglePurchaseUtil.getInstance().mHelper == null) return;

                // Only a successful consume reports the order. On failure the cached order is left
                // in place, and the purchase stays owned for a later inventory query to consume
                // again.
                if (result.isSuccess()) {
                    // Cached orders are keyed by the purchase's developer payload. With no cached
                    // entry (reinstall, other device, cleared data) the order is rebuilt from the
                    // purchase, so it is still reported.
                    OrderJson orderJson = OrderJsonCache.getInstance().getOrder(purchase.getDeveloperPayload());
                    if (orderJson == null) {
                        orderJson = GoogleOrderUtils.createOrderJson(purchase);
                    }
                    // If neither the cache nor createOrderJson yields an order, nothing is
                    // reported and only the log lines run.
                    if (orderJson != null) {
                        // With stored request data the order is reported as is. Otherwise the data
                        // is built from the purchase, saved back to the cache and then reported,
                        // so both paths end in one server call.
                        if (!Utility.isNullOrEmpty(orderJson.getOrderDataJson())) {
                            GooglePurchaseUtil.getInstance().handleCallServerGooglePayData(orderJson.getOnlyCpOrderID(), orderJson.getOrderDataJson());
                        } else {
                            saveLog("订单消耗完成，但是没有json休，重新生成orderData");
                            GoogleOrderUtils.getPrice(GooglePurchaseUtil.getInstance().mHelper, GooglePurchaseUtil.getInstance().iapHandler, purchase);
                            orderJson.setCreateTime(System.currentTimeMillis());
                            orderJson.setGooglePayOrderID(purchase.getOrderId());
                            orderJson.setOrderDataJson(GoogleOrderUtils.createHttpParamsJson(orderJson.getUserID(), orderJson.getCpOrderID(), orderJson.getExt(), purchase));
                            OrderJsonCache.getInstance().saveOrder(orderJson);
                            GooglePurchaseUtil.getInstance().handleCallServerGooglePayData(orderJson.getOnlyCpOrderID(), orderJson.getOrderDataJson());
                        }
                    }

                    saveLog("Consumption successful.");
                } else {
                    saveLog("Error while consuming: " + result);
                }
                saveLog("End consumption flow.");
            }
        };

        return onConsumeFinishedListener;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    public IabHelper.QueryInventoryListener getQueryInventoryFinishedListener() {
        // Builds a fresh listener on every call, like the consume getter; the purchase callback
        // uses it to re-query after receiving no Purchase.
        queryInventoryFinishedListener = new IabHelper.QueryInventoryListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                saveInfoLog("查询操作完成");

                // On failure it logs the localized query-inventory message plus the result, and
                // skips both consumption and the replacement check.
                if (result.isFailure()) {
                    saveLog(GooglePurchaseUtil.getInstance().mActivity.getResources().getString(R.string.yr_google_pay_query_inventory) + result);
                    return;
                }
                saveInfoLog("查询成功！");
                List<Purchase> purchaseList = inventory.getAllPurchases();
                // A null or empty list triggers the replacement-order check, and the loop below
                // then does nothing.
                if (purchaseList == null || purchaseList.size() == 0) {
                    GooglePurchaseUtil.getInstance().handleExamineIsNeedReplacementOrder();
                }

                // 查询购买成功，但是未发货的商品
                if (purchaseList != null) {
                    // Example: two owned purchases with verified payloads and non-empty SKUs lead
                    // to two consumeAsync calls, each with its own new consume listener. A
                    // purchase that fails verification is skipped and stays owned.
                    for (Purchase purchase : purchaseList) {
                        if (GooglePurchaseUtil.getInstance().verifyDeveloperPayload(purchase)) {
                            String sku = purchase.getSku();
                            if (!Utility.isNullOrEmpty(sku)) {
                                saveLog("属于sku_purchaseId");
                                // 执行消费, 调用消费的listener
                                GooglePurchaseUtil.getInstance().mHelper.consumeAsync(inventory.getPurchase(sku), getOnConsumeFinishedListener());
                            }
                        }
                    }
                }

                saveInfoLog("查询完成; 接下来可以操作UI线程了..");
            }
        };

        return queryInventoryFinishedListener;
    }


    // Callback for when a purchase is finished
    public IabHelper.PurchaseFinishedListener getOnIabPurchaseFinishedListener() {

        onIabPurchaseFinishedListener = new IabHelper.PurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // With no Purchase, an inventory re-query is posted to the UI thread, and
                // execution still continues to the result checks below.
                if (purchase == null) {
                    GooglePurchaseUtil.getInstance().mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GooglePurchaseUtil.getInstance().mHelper.queryInventoryAsync(
                                    GooglePurchaseUtil.getInstance().canMakePayMent(), getQueryInventoryFinishedListener());
                        }
                    });
                    saveLog("SKU:" + GooglePurchaseUtil.getInstance().purchaseId + ", 购买的产品: null");
                }

                // A failed purchase removes the cached order stored under the current payload, so
                // that order is not reported later.
                if (result.isFailure()) {
                    saveLog("Error purchasing: " + result);

                    if (!Utility.isNullOrEmpty(GooglePurchaseUtil.getInstance().payload)) {
                        OrderJsonCache.getInstance().removeOrder(GooglePurchaseUtil.getInstance().payload);
                    }
                    return;
                }
                // The payload check comes before any cache update or consume, so a purchase that
                // fails it is neither recorded nor consumed.
                if (!GooglePurchaseUtil.getInstance().verifyDeveloperPayload(purchase)) {
                    saveLog(GooglePurchaseUtil.getInstance().mActivity.getResources().getString(R.string.yr_sdk_google_pay_purchase_failure_verify));
                    return;
                }

                if (result.isSuccess()) {
                    saveLog("购买成功.");

                    GoogleOrderUtils.getPrice(GooglePurchaseUtil.getInstance().mHelper, GooglePurchaseUtil.getInstance().iapHandler, purchase);

                    // Before consuming, the cached order is refreshed with Google's order ID, a
                    // new create time and the request JSON, so the consume callback takes its
                    // direct-report branch.
                    OrderJson orderJson = OrderJsonCache.getInstance().getOrder(purchase.getDeveloperPayload());
                    if (orderJson != null) {
                        orderJson.setCreateTime(System.currentTimeMillis());
                        orderJson.setGooglePayOrderID(purchase.getOrderId());
                        orderJson.setOrderDataJson(GoogleOrderUtils.createHttpParamsJson(orderJson.getUserID(), orderJson.getCpOrderID(), orderJson.getExt(), purchase));
                        OrderJsonCache.getInstance().saveOrder(orderJson);
                        saveLog("购买成功回调完后将" + orderJson.getGooglePayOrderID() + "此订单在进行更新替换一下");
                    }
                    // Consumption runs even when no cached order was found; in that case the
                    // consume callback rebuilds the order from the purchase.
                    saveLog("购买的产品是消耗品， 将执行消耗操作。");
                    // 执行消费, 调用消费的listener
                    GooglePurchaseUtil.getInstance().mHelper.consumeAsync(purchase, getOnConsumeFinishedListener());
                }
            }
        };

        return onIabPurchaseFinishedListener;
    }


    /**
     * Logs at info level through the SDK logger under TAG.
     */
    public void saveInfoLog(String log) {
        SDKLoggerUtil.getLogger().i(TAG, log);
    }

    /**
     * Logs at error level for every message routed here, successes included.
     */
    public void saveLog(String log) {
        SDKLoggerUtil.getLogger().e(TAG, log);
    }


}
