/*
 * Robolectric tests for GooglePurchaseUtil2, which works like GooglePurchaseUtil but is driven
 * through its own mPurchaseFinishedListener and mGotInventoryListener fields instead of the shared
 * GooglePurchaseListener. setUp builds a fresh PayHost, initializes the SDK, caches one order
 * without a request body, runs initPurchaseData and waits until billing is ready and idle. No user
 * id is stored, so every test runs with the empty id UserInfoUtil returns. Tests check what the
 * listener receives and what stays in OrderJsonCache; tearDown stops the server.
 */
package com.yr.gamesdk.utils.payutils.imp;

import static com.yr.gamesdk.PayHost.PUBLIC_KEY;
import static com.yr.gamesdk.PayHost.SKU;
import static com.yr.gamesdk.PayHost.await;
import static com.yr.gamesdk.PayHost.purchaseJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.yr.gamesdk.PayHost;
import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.OrderJson;
import com.yr.gamesdk.bean.PayResult;
import com.yr.gamesdk.googlepay.util.IabResult;
import com.yr.gamesdk.googlepay.util.Inventory;
import com.yr.gamesdk.googlepay.util.Purchase;
import com.yr.gamesdk.imp.GameSDKPayListener.PayStatus;
import com.yr.gamesdk.manager.YRGameSDKManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.OrderJsonCache;

@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseUtil2Test {
    private PayHost host;
    private GooglePurchaseUtil2 util;

    @Before
    public void setUp() throws Exception {
        host = new PayHost(true, 0);
        YRGameSDKManager.getInstance().init(host.activity);
        util = GooglePurchaseUtil2.getInstance();
        // Saved before initPurchaseData so setup's check can be seen dropping an order that has no
        // body.
        OrderJson empty = new OrderJson();
        empty.setOnlyCpOrderID("cp8-empty");
        empty.setCreateTime(System.currentTimeMillis());
        OrderJsonCache.getInstance().saveOrder(empty);
        util.initPurchaseData(host.activity, PUBLIC_KEY, host.listener);
        await(() -> util.canMakePayMent() && !util.mHelper.isAsyncInProgress());
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void setupBuyAndPaidPurchaseThroughItsOwnListeners() throws Exception {
        // setup's check removed the body-less order.
        assertNull(OrderJsonCache.getInstance().getOrder("cp8-empty"));
        host.server.setPaying(true);
        util.buy(SKU, "cp8");
        assertEquals(1001, shadowOf(host.activity).getLastIntentSenderRequest().requestCode);
        String payload = util.payload;
        Purchase purchase = new Purchase(purchaseJson("GPA.8", payload, "tok-8"), "sig");
        host.store.addOwnedPurchase(purchase.getOriginalJson(), "sig");
        // Skips signature verification, since "sig" is not a real signature.
        util.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"), purchase);
        await(() -> host.results.size() == 1);
        PayResult result = host.results.get(0);
        assertEquals(PayStatus.SUCCEED, result.getPayStatus());
        assertEquals("GPA.8", result.getOrderID());
        assertEquals(0.99, result.getPrice(), 1e-9);
        assertEquals("USD", result.getCurrency());
        assertNull(OrderJsonCache.getInstance().getOrder(payload));
    }

    @Test
    public void cancelledOrForgedPurchaseDropsOrder() throws Exception {
        util.buy(SKU, "cp8");
        // A cancelled result removes the cached order.
        util.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        assertTrue(OrderJsonCache.getInstance().getOrders().isEmpty());
        // The next buy must wait until the cancelled purchase has fully finished.
        await(() -> !util.mHelper.isAsyncInProgress());

        util.buy(SKU, "cp8");
        String data = purchaseJson("GPA.8", util.payload, "tok-8");
        // A result with no RESPONSE_CODE extra and a forged signature still drops the order and
        // reports nothing.
        util.onActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "forged"));
        assertTrue(OrderJsonCache.getInstance().getOrders().isEmpty());
        assertTrue(host.results.isEmpty());
    }

    @Test
    public void activityResultAfterDestroyIsIgnored() {
        // 游戏把所有 onActivityResult 都交过来，包括 helper 已释放之后的
        util.onDestroy();
        // onDestroy released the helper; a later result must not throw, and mHelper stays null.
        util.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertNull(util.mHelper);
    }

    @Test
    public void ownedPurchaseWithoutCachedOrderIsReportedAndRefusalIsAFailure() throws Exception {
        // 重装或换设备后本地没有这笔订单：消耗后仍要由购买重建订单并上报
        String data = purchaseJson("GPA.9", "cp9-1a2b", "tok-9");
        host.store.addOwnedPurchase(data, "sig");
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase(data, "sig"));
        util.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), inventory);
        await(() -> host.results.size() == 1);
        // 服务端以 status 1 拒绝：不是成功，订单留着等补单
        PayResult refused = host.results.get(0);
        assertEquals(PayStatus.FAILURE, refused.getPayStatus());
        assertEquals(host.activity.getString(R.string.yr_sdk_net_server_receives_the_failure), refused.getErrorInfo());
        OrderJson order = OrderJsonCache.getInstance().getOrder("cp9-1a2b");
        assertEquals("cp9", order.getCpOrderID());
        assertTrue(order.getOrderDataJson().contains("\"cpOrderId\":\"cp9\""));

        // Calls the HTTP callback directly: a 200 reply whose body is not JSON is still a FAILURE,
        // and the order stays.
        util.onHttpResult("<html>502 Bad Gateway</html>", 200, new String[]{"CallServerGooglePayData", "cp9-1a2b"}, null);
        assertEquals(PayStatus.FAILURE, host.results.get(1).getPayStatus());
        assertNotNull(OrderJsonCache.getInstance().getOrder("cp9-1a2b"));
    }
}
