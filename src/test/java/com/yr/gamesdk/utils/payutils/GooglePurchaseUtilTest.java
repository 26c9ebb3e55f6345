/*
 * Robolectric tests for GooglePurchaseUtil, the main Google Play purchase flow. Each test builds a
 * fresh PayHost through startGame, initializes the SDK with the host activity and stores player-7
 * as the user; startBilling then runs initPurchaseData and waits until billing is ready and
 * nothing asynchronous is pending. Tests drive the flow through buy, onActivityResult, the shared
 * GooglePurchaseListener callbacks and the server's paying switch. They then check host.results,
 * the OrderJsonCache entries, what the store still owns, and the captured logs. tearDown stops the
 * server after every test.
 */
package com.yr.gamesdk.utils.payutils;

import static com.yr.gamesdk.PayHost.PUBLIC_KEY;
import static com.yr.gamesdk.PayHost.SKU;
import static com.yr.gamesdk.PayHost.await;
import static com.yr.gamesdk.PayHost.purchaseJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yr.gamesdk.PayHost;
import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.OrderJson;
import com.yr.gamesdk.bean.PayResult;
import com.yr.gamesdk.googlepay.util.IabResult;
import com.yr.gamesdk.googlepay.util.Inventory;
import com.yr.gamesdk.googlepay.util.Purchase;
import com.yr.gamesdk.imp.GameSDKPayListener.PayStatus;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.payutils.imp.GooglePurchaseListener;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import store.OrderJsonCache;
import store.UserInfoUtil;

@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseUtilTest {
    private PayHost host;

    @After
    public void tearDown() {
        // Every test assigns host through startGame before this runs.
        host.server.stop();
    }

    private GooglePurchaseUtil startGame(boolean playStoreInstalled, int googlePayMode) throws Exception {
        // PayHost must run first so the singletons are cleared before getInstance below builds a
        // fresh util.
        host = new PayHost(playStoreInstalled, googlePayMode);
        YRGameSDKManager.getInstance().init(host.activity);
        UserInfoUtil.setUserId("player-7");
        return GooglePurchaseUtil.getInstance();
    }

    private GooglePurchaseUtil startBilling(int googlePayMode) throws Exception {
        GooglePurchaseUtil util = startGame(true, googlePayMode);
        util.initPurchaseData(host.activity, PUBLIC_KEY, host.listener);
        // Setup finishes asynchronously; waiting for the async flag as well keeps a later buy from
        // overlapping an operation setup started.
        await(() -> util.canMakePayMent() && !util.mHelper.isAsyncInProgress());
        return util;
    }

    /**
     * Writes an order straight into the cache with cp order "cp" and user player-7; a null body
     * means the order has no stored request data.
     */
    static void cacheOrder(String id, long createTime, String body) {
        OrderJson order = new OrderJson();
        order.setOnlyCpOrderID(id);
        order.setCpOrderID("cp");
        order.setUserID("player-7");
        order.setCreateTime(createTime);
        order.setOrderDataJson(body);
        OrderJsonCache.getInstance().saveOrder(order);
    }

    private static String body(String googleOrderId, String payload) throws JSONException {
        // Builds the request body a purchase with this Google order id and payload would send,
        // with token "tok", signature "sig" and an empty ext.
        Purchase purchase = new Purchase(purchaseJson(googleOrderId, payload, "tok"), "sig");
        return GoogleOrderUtils.createHttpParamsJson("player-7", "cp", "", purchase);
    }

    private static boolean logged(String text) {
        // Searches every captured log message, whatever its tag.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * buy 之后把一笔已付款的购买交给购买回调（签名校验之后的路径），返回订单的 onlyCpOrderID
     */
    private String payBehindSignatureCheck(GooglePurchaseUtil util, String googleOrderId) throws Exception {
        util.buy(SKU, "cp1", "ext1");
        // buy sets payload to the new order's key; using it as developerPayload ties the purchase
        // to that cached order.
        String payload = util.payload;
        Purchase purchase = new Purchase(purchaseJson(googleOrderId, payload, "tok-1"), "sig");
        // The store must own the purchase for the later consume to succeed and for
        // storeOwnsNothing to turn true.
        host.store.addOwnedPurchase(purchase.getOriginalJson(), "sig");
        // Calls the shared purchase-finished listener directly, so "sig" never has to pass
        // verification against PUBLIC_KEY.
        GooglePurchaseListener.getInstance().getOnIabPurchaseFinishedListener()
                .onIabPurchaseFinished(new IabResult(0, "ok"), purchase);
        return payload;
    }

    private boolean storeOwnsNothing() {
        // Asks for API version 3, an empty package name, type inapp and no continuation token;
        // true when the store lists no owned purchase.
        return host.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
    }

    @Test
    public void setupBindsBillingAndChecksReplacementOrders() throws Exception {
        GooglePurchaseUtil util = startBilling(0);
        assertTrue(util.canMakePayMent());
        assertNotNull(util.mHelper.getService());
        // The logged text shows that setup's check for orders to send again ran and found none.
        assertTrue(logged("没有漏单数据"));
    }

    @Test
    public void setupNeedsPlayStoreAndPublicKey() throws Exception {
        GooglePurchaseUtil util = startGame(false, 0);
        util.initPurchaseData(host.activity, PUBLIC_KEY, host.listener);
        // Without the Play Store package no helper is created at all.
        assertNull(util.mHelper);
        PayHost.installPlayStore();
        // With Play installed, an empty public key makes initPurchaseData throw
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> util.initPurchaseData(host.activity, "", host.listener));
    }

    @Test
    public void buyCachesOrderAndStartsBuyIntent() throws Exception {
        GooglePurchaseUtil util = startBilling(0);
        util.buy(SKU, "cp1", "ext1");
        OrderJson order = OrderJsonCache.getInstance().getOrders().get(0);
        // The key is the cp order id, a hyphen and a suffix, and equals util.payload.
        assertTrue(order.getOnlyCpOrderID().startsWith("cp1-"));
        assertEquals(util.payload, order.getOnlyCpOrderID());
        assertEquals("cp1", order.getCpOrderID());
        assertEquals("ext1", order.getExt());
        assertEquals("player-7", order.getUserID());
        assertTrue(order.getCreateTime() > 0);
        // 1001 is also the request code every onActivityResult call in these tests passes back.
        assertEquals(1001, shadowOf(host.activity).getLastIntentSenderRequest().requestCode);
        // The purchase stays in progress until an activity result arrives.
        assertTrue(util.mHelper.isAsyncInProgress());
    }

    @Test
    public void buyBeforeSetupOnlyShowsToast() throws Exception {
        GooglePurchaseUtil util = startGame(true, 0);
        // No await after init, so buy runs before billing is ready: only a toast shows, no intent
        // starts and no order is cached.
        util.initPurchaseData(host.activity, PUBLIC_KEY, host.listener);
        util.buy(SKU, "cp1");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Google Play init failed"));
        assertNull(shadowOf(host.activity).getLastIntentSenderRequest());
        assertTrue(OrderJsonCache.getInstance().getOrders().isEmpty());
    }

    @Test
    public void cancelledPurchaseDropsOrder() throws Exception {
        GooglePurchaseUtil util = startBilling(0);
        util.buy(SKU, "cp1");
        // A cancelled result removes the cached order and reports nothing to the listener.
        util.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        assertTrue(OrderJsonCache.getInstance().getOrders().isEmpty());
        await(() -> !util.mHelper.isAsyncInProgress());
        assertTrue(host.results.isEmpty());
    }

    @Test
    public void purchaseWithFailingSignatureIsNotConsumed() throws Exception {
        GooglePurchaseUtil util = startBilling(0);
        util.buy(SKU, "cp1");
        String payload = util.payload;
        String data = purchaseJson("GPA.1", payload, "tok-1");
        // The signature "forged" fails verification, so the order is removed, the store keeps the
        // purchase unconsumed and nothing is reported.
        host.store.addOwnedPurchase(data, "forged");
        util.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "forged"));
        await(() -> !util.mHelper.isAsyncInProgress());
        assertNull(OrderJsonCache.getInstance().getOrder(payload));
        assertFalse(storeOwnsNothing());
        assertTrue(host.results.isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedReportedAndCleared() throws Exception {
        GooglePurchaseUtil util = startBilling(0);
        // Without this the server refuses every request, as
        // refusedOrUnreachableServerFailsAndKeepsOrder relies on.
        host.server.setPaying(true);
        String payload = payBehindSignatureCheck(util, "GPA.1");
        // Before the server answers, the cached order already holds the Google order id and a
        // request body carrying ext.
        OrderJson order = OrderJsonCache.getInstance().getOrder(payload);
        assertEquals("GPA.1", order.getGooglePayOrderID());
        assertEquals("ext1", JSON.parseObject(order.getOrderDataJson()).getString("ext"));
        await(() -> host.results.size() == 1);
        PayResult result = host.results.get(0);
        assertEquals(PayStatus.SUCCEED, result.getPayStatus());
        assertEquals("GPA.1", result.getOrderID());
        // Expected price 990000 micros / 1,000,000 = 0.99.
        assertEquals(0.99, result.getPrice(), 1e-9);
        assertEquals("USD", result.getCurrency());
        // After success the purchase is consumed, the cache entry removed and the Google order id
        // logged under the tag checked below.
        assertTrue(storeOwnsNothing());
        assertNull(OrderJsonCache.getInstance().getOrder(payload));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").get(0).msg.contains("GPA.1"));
    }

    @Test
    public void refusedOrUnreachableServerFailsAndKeepsOrder() throws Exception {
        GooglePurchaseUtil util = startBilling(0);
        String payload = payBehindSignatureCheck(util, "GPA.1");
        // The server is not paying here, so the one result is FAILURE with the server-failure
        // message and the order stays with its body.
        await(() -> host.results.size() == 1);
        String failure = host.activity.getString(R.string.yr_sdk_net_server_receives_the_failure);
        assertEquals(PayStatus.FAILURE, host.results.get(0).getPayStatus());
        assertEquals(failure, host.results.get(0).getErrorInfo());
        OrderJson order = OrderJsonCache.getInstance().getOrder(payload);
        assertNotNull(order.getOrderDataJson());

        host.server.stop();
        // Resends the stored body with the server stopped; an unreachable server also ends in
        // FAILURE and the order is kept for later.
        util.handleCallServerGooglePayData(payload, order.getOrderDataJson());
        await(() -> host.results.size() == 2);
        assertEquals(PayStatus.FAILURE, host.results.get(1).getPayStatus());
        assertNotNull(OrderJsonCache.getInstance().getOrder(payload));
    }

    @Test
    public void ownedPurchaseFoundAtSetupIsConsumedAndReported() throws Exception {
        startBilling(0);
        host.server.setPaying(true);
        cacheOrder("cp5-a", System.currentTimeMillis(), null);
        String data = purchaseJson("GPA.5", "cp5-a", "tok-5");
        host.store.addOwnedPurchase(data, "sig");
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase(data, "sig"));
        // Calls the inventory listener directly with an owned purchase whose payload matches the
        // cached order cp5-a.
        GooglePurchaseListener.getInstance().getQueryInventoryFinishedListener()
                .onQueryInventoryFinished(new IabResult(0, "ok"), inventory);
        await(() -> host.results.size() == 1);
        assertEquals("GPA.5", host.results.get(0).getOrderID());
        assertEquals(0.99, host.results.get(0).getPrice(), 1e-9);
        assertTrue(storeOwnsNothing());
        assertNull(OrderJsonCache.getInstance().getOrder("cp5-a"));

        // 本地没有缓存的订单（重装、换设备）同样上报
        data = purchaseJson("GPA.6", "cp5-b", "tok-6");
        // Payload cp5-b has no cache entry, yet the purchase is still consumed and reported.
        host.store.addOwnedPurchase(data, "sig");
        inventory.addPurchase(new Purchase(data, "sig"));
        GooglePurchaseListener.getInstance().getQueryInventoryFinishedListener()
                .onQueryInventoryFinished(new IabResult(0, "ok"), inventory);
        await(() -> host.results.size() == 2);
        assertEquals("GPA.6", host.results.get(1).getOrderID());
        assertTrue(storeOwnsNothing());
    }

    @Test
    public void replacementOrdersAreResentLeftOrDropped() throws Exception {
        GooglePurchaseUtil util = startGame(true, 0);
        host.server.setPaying(true);
        long now = System.currentTimeMillis();
        // Three orders: one an hour old (3600000 ms) with a body, one four days old (4 * 86400000
        // ms) with a body, and one created now with no body.
        cacheOrder("cp6-new", now - 3600000L, body("GPA.6", "cp6-new"));
        cacheOrder("cp6-old", now - 4 * 86400000L, body("GPA.7", "cp6-old"));
        cacheOrder("cp6-empty", now, null);
        // initPurchaseData runs the check for orders to send again by itself; the test waits only
        // for cp6-new to go.
        util.initPurchaseData(host.activity, PUBLIC_KEY, host.listener);
        await(() -> OrderJsonCache.getInstance().getOrder("cp6-new") == null);
        // The four-day-old order is neither sent nor removed, and the body-less one is dropped;
        // only one order reaches the log tag.
        assertNotNull(OrderJsonCache.getInstance().getOrder("cp6-old"));
        assertNull(OrderJsonCache.getInstance().getOrder("cp6-empty"));
        assertEquals(1, ShadowLog.getLogsForTag("AppsFlyer").size());
    }

    @Test
    public void failedReplacementKeepsOrderForTheNextCheck() throws Exception {
        GooglePurchaseUtil util = startGame(true, 0);
        cacheOrder("cp6-new", System.currentTimeMillis(), body("GPA.6", "cp6-new"));
        util.initPurchaseData(host.activity, PUBLIC_KEY, host.listener);
        // The server refuses, so this log text appears and the order stays cached for the next
        // check.
        await(() -> logged("补单失败"));
        assertNotNull(OrderJsonCache.getInstance().getOrder("cp6-new"));
        host.server.setPaying(true);
        // Calling the check directly once the server pays sends the order again and removes it.
        util.handleExamineIsNeedReplacementOrder();
        await(() -> OrderJsonCache.getInstance().getOrder("cp6-new") == null);
    }

    @Test
    public void topUpModeStartsTopUpPageInsteadOfPurchase() throws Exception {
        // Pay mode 1 from the metadata makes buy start the top-up activity instead of a Play
        // purchase.
        GooglePurchaseUtil util = startBilling(1);
        util.buy(SKU, "cp7", "ext7");
        Intent topUp = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.yr.gamesdk", "com.yr.recharge.ui.RechareActivity"), topUp.getComponent());
        assertEquals("1001", topUp.getStringExtra("appId"));
        assertEquals("player-7", topUp.getStringExtra("userId"));
        assertEquals("ext7", topUp.getStringExtra("extral"));
        assertEquals("cp7", topUp.getStringExtra("orderID"));
        assertEquals(SKU, topUp.getStringExtra("productID"));
        assertEquals("yr-demo-app-key", topUp.getStringExtra("appKey"));
        // In this mode no intent sender starts and no order is cached.
        assertNull(shadowOf(host.activity).getLastIntentSenderRequest());
        assertTrue(OrderJsonCache.getInstance().getOrders().isEmpty());
    }

    @Test
    public void requestBodyHoldsReceiptSignatureAndSign() throws Exception {
        startGame(true, 0);
        String data = purchaseJson("GPA.9", "cp9-a", "tok-9");
        // createHttpParamsJson needs the SDK initialized by startGame, but no billing setup.
        JSONObject body = JSON.parseObject(GoogleOrderUtils.createHttpParamsJson("player-7", "cp9", "ext9", new Purchase(data, "sig9")));
        assertEquals("1001", body.getString("appId"));
        assertEquals(1, body.getIntValue("type"));
        assertEquals("cp9", body.getString("cpOrderId"));
        assertEquals("player-7", body.getString("uid"));
        assertEquals("1", body.getString("channelId"));
        assertEquals("sig9", body.getString("signature"));
        assertEquals("ext9", body.getString("ext"));
        String receipt = body.getString("receiptData");
        // The receipt must carry no line breaks and must decode back to the exact purchase JSON.
        assertFalse(receipt.contains("\n"));
        assertEquals(data, new String(Base64.decode(receipt, Base64.DEFAULT)));
        // sign is 32 lowercase hex characters.
        assertTrue(body.getString("sign").matches("[0-9a-f]{32}"));
    }
}
