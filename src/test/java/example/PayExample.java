/*
 * Shows the game side of the payment flow in one run: build the PayHost, initialize the SDK, store
 * a user id, set up Google billing with a listener that prints every result, then wait until
 * billing is ready. It buys once and cancels, then buys again and returns a purchase whose
 * signature fails, printing how many orders remain cached after each. Log output goes to stdout,
 * and the server is stopped at the end because there is no tearDown.
 */
package example;

import static com.yr.gamesdk.PayHost.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.yr.gamesdk.PayHost;
import com.yr.gamesdk.bean.PayResult;
import com.yr.gamesdk.imp.GameSDKPayListener;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.payutils.GooglePurchaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import store.OrderJsonCache;
import store.UserInfoUtil;

/**
 * 示例：宿主装好 Play 商店、绑定结算替身、启动服务端替身后，游戏初始化 SDK 和 Google 支付、下单，
 * 再把商店的返回交给 onActivityResult。结算替身不收款，所以这里只有取消和签名不对的两种返回。
 * 运行：mvn -q test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's captured logs to stdout so the SDK's log lines show alongside the
        // println output.
        ShadowLog.stream = System.out;
        PayHost host = new PayHost(true, 0);

        // 游戏的部分
        Activity game = host.activity;
        YRGameSDKManager.getInstance().init(game);
        UserInfoUtil.setUserId("player-1");
        final GooglePurchaseUtil pay = GooglePurchaseUtil.getInstance();
        pay.initPurchaseData(game, PayHost.PUBLIC_KEY, new GameSDKPayListener() {
            @Override
            public void onPay(PayResult payResult) {
                System.out.println("game listener: " + payResult.getPayStatus() + " order " + payResult.getOrderID()
                        + " " + payResult.getPrice() + " " + payResult.getCurrency() + " " + payResult.getErrorInfo());
            }
        });
        // buy must not be called before setup finishes; it would only show a toast.
        await(() -> pay.canMakePayMent() && !pay.mHelper.isAsyncInProgress());
        System.out.println("canMakePayMent: " + pay.canMakePayMent());

        pay.buy(PayHost.SKU, "order-1001", "server-1");
        System.out.println("buy intent started for request " + shadowOf(game).getLastIntentSenderRequest().requestCode
                + ", cached order " + pay.payload);
        // 1001 matches the request code buy used; the cancel removes the cached order, so 0 is
        // printed.
        pay.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        await(() -> !pay.mHelper.isAsyncInProgress());
        System.out.println("after cancel, cached orders: " + OrderJsonCache.getInstance().getOrders().size());

        pay.buy(PayHost.SKU, "order-1002");
        String data = PayHost.purchaseJson("GPA.0000-1002", pay.payload, "token-1002");
        // No RESPONSE_CODE extra, and a signature that fails verification against PUBLIC_KEY.
        pay.onActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "not-google's-signature"));
        // The failed signature removes the order, so 0 cached orders are printed.
        System.out.println("after a purchase whose signature fails, cached orders: "
                + OrderJsonCache.getInstance().getOrders().size());
        // Stops the server here because this class has no tearDown.
        host.server.stop();
    }
}
