/*
 * Builds the Robolectric host a payment test needs. The constructor clears both purchase-util
 * singletons, installs the Play Store package if asked, binds the billing bind intent to a
 * PlayStoreBillingStandIn that sells SKU, starts a GameServerStandIn, writes its URL and the pay
 * mode into the app's manifest metadata, and finally creates a started Activity. Tests read what
 * the SDK reports from results, which listener fills, and call await to pump the main looper until
 * background work has called back. purchaseJson builds the purchase data that the store and the
 * SDK parse.
 */
package com.yr.gamesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.yr.gamesdk.bean.PayResult;
import com.yr.gamesdk.imp.GameSDKPayListener;
import com.yr.gamesdk.utils.payutils.GooglePurchaseUtil;
import com.yr.gamesdk.utils.payutils.imp.GooglePurchaseUtil2;

import gameserver.GameServerStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * 测试和示例里宿主的部分：装上 Play 商店、绑定结算替身、启动服务端替身、用一个 Activity 当作游戏。
 */
public class PayHost {
    public static final String PUBLIC_KEY = "game-public-key-from-play-console";
    public static final String SKU = "gem_100";

    public final PlayStoreBillingStandIn store;
    public final GameServerStandIn server;
    public final Activity activity;
    /**
     * Filled in arrival order, so results.get(0) is the first report the listener received.
     */
    public final List<PayResult> results = new ArrayList<>();
    public final GameSDKPayListener listener = new GameSDKPayListener() {
        @Override
        public void onPay(PayResult payResult) {
            results.add(payResult);
        }
    };

    public PayHost(boolean playStoreInstalled, int googlePayMode) throws Exception {
        // 支付工具是单例，每个测试从新的实例开始
        for (Class<?> cls : new Class<?>[]{GooglePurchaseUtil.class, GooglePurchaseUtil2.class}) {
            // Sets each class's static field named instance to null through reflection;
            // getDeclaredField throws NoSuchFieldException if a class has no such field.
            java.lang.reflect.Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        if (playStoreInstalled) {
            installPlayStore();
        }
        store = new PlayStoreBillingStandIn(app);
        // The price is in micros: tests expect a reported price of 0.99, which is 990000 /
        // 1,000,000.
        store.addProduct(SKU, 990000, "USD");
        // Robolectric hands back store only for an intent matching this action and package, so the
        // SDK's bind must use exactly these.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        server = new GameServerStandIn();
        // Writes into the package info the shadow package manager returns, so later reads of the
        // app's metadata see the server URL and pay mode.
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("YR_SERVER_URL", server.getUrl());
        metaData.putInt("YR_GOOGLE_PAY_MODE", googlePayMode);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static void installPlayStore() {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
    }

    /**
     * 运行主线程消息，直到条件成立（子线程的结果经主线程回调）
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds; each pass runs queued main-thread messages first and only
        // then tests the condition.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The assertion fails the test with "timed out" once the deadline passes while the
            // condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets background threads make progress between passes.
            Thread.sleep(10);
        }
    }

    /**
     * Values are pasted in without escaping, so the order id, payload and token must contain no
     * quotes or backslashes; purchaseState is always 0 and purchaseTime fixed.
     */
    public static String purchaseJson(String orderId, String payload, String token) {
        return "{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.yr.gamesdk\",\"productId\":\"" + SKU
                + "\",\"purchaseTime\":1790000000000,\"purchaseState\":0,\"developerPayload\":\"" + payload
                + "\",\"purchaseToken\":\"" + token + "\"}";
    }
}
