/*
 * Runs Google Play in-app billing for the SDK as one shared instance and keeps each pending order
 * in OrderJsonCache until the game server confirms it. initPurchaseData must be called first: it
 * builds the IabHelper and sets it up, then queries owned purchases. buy saves a new cached order
 * and launches the purchase flow. Each finished purchase is consumed, and the consume callback
 * posts the order JSON to the server. onHttpResult reports to payListener and deletes confirmed
 * orders. When the inventory holds no purchases, handleExamineIsNeedReplacementOrder resends
 * cached orders that still have a JSON body.
 */
package com.yr.gamesdk.utils.payutils.imp;

import request.HttpRequestBuilder;
import request.HttpRequestType;
import request.HttpResponseUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import callback.HttpResultListener;

import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.OrderJson;
import com.yr.gamesdk.bean.PayResult;
import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.config.SuperTool;
import com.yr.gamesdk.googlepay.util.IabHelper;
import com.yr.gamesdk.googlepay.util.IabResult;
import com.yr.gamesdk.googlepay.util.Inventory;
import com.yr.gamesdk.googlepay.util.Purchase;
import com.yr.gamesdk.googlepay.util.SkuDetails;
import com.yr.gamesdk.imp.GameSDKPayListener;
import com.yr.gamesdk.utils.IDUtils;
import com.yr.gamesdk.utils.UniqueIdentifierUtil;
import com.yr.gamesdk.utils.Utility;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;
import com.yr.gamesdk.utils.payutils.GoogleOrderUtils;

import params.HttpParams;

import store.OrderJsonCache;
import store.UserInfoUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google IAB 支付工具类
 */

public class GooglePurchaseUtil2 implements HttpResultListener {

    private static final String TAG = GooglePurchaseUtil2.class.getSimpleName();
    /**
     * Stored by setTag as tags[0], so onHttpResult can tell a normal verify response from a
     * replacement-order response; both go to the same GOOGLE_PAY_VERIFY endpoint.
     */
    private static final String REQ_SERVER_GOOGLE_PAY_DATA = "CallServerGooglePayData";
    private static final String REQ_REPLACEMENT_ORDER = "ReplacementOrder";
    private static GooglePurchaseUtil2 instance;
    /**
     * Only what == 0 is handled, and it expects a SkuDetails. getPrice is given this handler, so
     * the cached order's price and currency are filled in later, not at the moment the purchase or
     * consume callback runs.
     */
    public Handler iapHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 获取到商品信息后更新订单的价格和币种
                    SkuDetails skuDetails = (SkuDetails) msg.obj;
                    if (skuDetails != null) {
                        // The SkuDetails payload is used as the onlyCpOrderID key into
                        // OrderJsonCache; an empty payload skips the update.
                        String onlyCpOrderID = skuDetails.getPayload();
                        if (!Utility.isNullOrEmpty(onlyCpOrderID)) {
                            OrderJson orderJson = OrderJsonCache.getInstance().getOrder(onlyCpOrderID);
                            saveLog("执行" + onlyCpOrderID + "订单的价格更新");
                            if (orderJson != null) {
                                double price = skuDetails.getPriceAmountMicros();
                                // Micros are divided by 1,000,000, so 990000 becomes 0.99. A zero
                                // amount leaves the stored price as it was, but the currency is
                                // still overwritten.
                                if (price != 0) {
                                    orderJson.setPrice(price / 1000000);
                                }
                                orderJson.setCurrency(skuDetails.getPriceCurrencyCode());
                                OrderJsonCache.getInstance().saveOrder(orderJson);
                            }
                        }
                    }
                    break;
            }
        }
    };
    String base64EncodedPublicKey;
    GameSDKPayListener payListener;
    /**
     * Set true only in the successful setup callback. canMakePayMent returns it, so buy refuses to
     * start until setup has succeeded.
     */
    private boolean iap_is_ok;
    /**
     * 是否有补单请求正在进行
     */
    private boolean isExamine;
    private String spParam = "YRGooglePayData";
    public Activity mActivity;
    // The helper object
    public IabHelper mHelper;
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 1001;
    /**
     * The SKU passed to launchPurchaseFlow. It is reset in initPurchaseData and is otherwise used
     * only in log text.
     */
    public String purchaseId = "";
    // 是否是初始化时执行的IAB业务。initPurchaseData此方法是否已执行？
    private boolean initializing = false;
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryListener mGotInventoryListener = new IabHelper.QueryInventoryListener() {
        // A failed query only logs. With an empty or null purchase list it starts the replacement
        // pass. Every owned purchase with a non-empty SKU is then consumed, because
        // verifyDeveloperPayload always returns true. Each check also overwrites the payload field
        // with that purchase's payload.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            saveInfoLog("查询操作完成");
            if (result.isFailure()) {
                saveLog(mActivity.getResources().getString(R.string.yr_google_pay_query_inventory) + result);
            } else {
                saveInfoLog("查询成功！");
                List<Purchase> list = inventory.getAllPurchases();

                if (list == null || list.size() == 0) {
                    //没有需要补单的数据
                    handleExamineIsNeedReplacementOrder();
                }

                if (list != null) {
                    for (Purchase purchase : list) {
                        if (verifyDeveloperPayload(purchase)) {
                            String sku = purchase.getSku();
                            if (!Utility.isNullOrEmpty(sku)) {
                                saveLog("属于sku_purchaseId");
                                // The purchase is looked up again by SKU from the inventory rather
                                // than taken from the loop variable. With more than one purchase
                                // per SKU, the one consumed depends on what Inventory returns for
                                // that SKU.
                                mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
                            }
                        }
                    }
                }

                saveInfoLog("查询完成; 接下来可以操作UI线程了..");
            }
        }

    };

    // Called when consumption is complete
    IabHelper.ConsumeFinishedListener mConsumeFinishedListener = new IabHelper.ConsumeFinishedListener() {
        // Calls made after onDestroy has cleared mHelper do nothing. On success, the cached order
        // is found by developer payload, or rebuilt from the Purchase when the cache has none, and
        // then verified with the server.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            log("Consumption finished. result: " + result);
            if (mHelper != null) {
                if (result.isSuccess()) {
                    // 消耗完成提示服务器
                    OrderJson orderJson = OrderJsonCache.getInstance().getOrder(purchase.getDeveloperPayload());
                    if (orderJson == null) {
                        orderJson = GoogleOrderUtils.createOrderJson(purchase);
                    }

                    if (orderJson != null) {
                        if (!Utility.isNullOrEmpty(orderJson.getOrderDataJson())) {
                            handleCallServerGooglePayData(orderJson.getOnlyCpOrderID(), orderJson.getOrderDataJson());
                        } else {
                            saveLog("订单消耗完成，但是没有json休，重新生成orderData");
                            GoogleOrderUtils.getPrice(mHelper, iapHandler, purchase);
                            orderJson.setCreateTime(System.currentTimeMillis());
                            orderJson.setGooglePayOrderID(purchase.getOrderId());
                            orderJson.setOrderDataJson(GoogleOrderUtils.createHttpParamsJson(orderJson.getUserID(), orderJson.getCpOrderID(), orderJson.getExt(), purchase));
                            OrderJsonCache.getInstance().saveOrder(orderJson);
                            handleCallServerGooglePayData(orderJson.getOnlyCpOrderID(), orderJson.getOrderDataJson());
                        }
                    }

                    saveLog("Consumption successful.");

                } else {
                    saveLog("Error while consuming: " + result);
                }
                saveLog("End consumption flow.");
            }
        }
    };

    /**
     * 购买结果回调
     */
    IabHelper.PurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.PurchaseFinishedListener() {
        // Control continues past the null-purchase branch into the result checks below. The
        // inventory re-query runs on the UI thread, so purchases the store already holds are
        // consumed and verified through mGotInventoryListener.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (purchase == null) {
                mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mHelper.queryInventoryAsync(iap_is_ok, mGotInventoryListener);
                                            }
                                        }
                );
                saveLog("SKU:" + purchaseId + ", 购买的产品: " + "null");
            }

            if (result.isFailure()) {
                saveLog("Error purchasing: " + result);
                // payload still holds the onlyCpOrderID set in buy, unless an inventory check
                // changed it since. A failed purchase drops that cached order so it is never
                // resent.
                if (!Utility.isNullOrEmpty(payload)) {
                    OrderJsonCache.getInstance().removeOrder(payload);
                }
            } else if (!verifyDeveloperPayload(purchase)) {
                //再次验证
                saveLog(mActivity.getResources().getString(R.string.yr_sdk_google_pay_purchase_failure_verify));
            } else if (result.isSuccess()) {
                saveLog("购买成功.");
                // The cached order is updated with the Google order id and request JSON before
                // consumeAsync. The consume callback can then post that JSON straight away instead
                // of rebuilding it.
                GoogleOrderUtils.getPrice(mHelper, iapHandler, purchase);

                OrderJson orderJson = OrderJsonCache.getInstance().getOrder(purchase.getDeveloperPayload());

                if (orderJson != null) {
                    orderJson.setCreateTime(System.currentTimeMillis());
                    orderJson.setGooglePayOrderID(purchase.getOrderId());
                    orderJson.setOrderDataJson(GoogleOrderUtils.createHttpParamsJson(orderJson.getUserID(),
                            orderJson.getCpOrderID(), orderJson.getExt(), purchase));
                    OrderJsonCache.getInstance().saveOrder(orderJson);
                    saveLog("购买成功回调完后将" + orderJson.getGooglePayOrderID() + "此订单在进行更新替换一下");
                }
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                saveLog("购买的产品是消耗品， 执行消耗操作。");
            }
        }
    };
    /**
     * Starts as the configured load packet. It is replaced by the onlyCpOrderID in buy and by the
     * purchase payload in verifyDeveloperPayload, so it holds whichever was set last.
     */
    public String payload = GameSDKConfig.getInstance().getAppLoadPacket();// 订单号

    // 防止被初始化
    private GooglePurchaseUtil2() {
    }

    /**
     * Lazily creates the single instance with a double null check around a class lock. All
     * listeners and fields below are shared through it.
     */
    public static GooglePurchaseUtil2 getInstance() {
        if (instance == null) {
            synchronized (GooglePurchaseUtil2.class) {
                if (instance == null) {
                    instance = new GooglePurchaseUtil2();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化 Google 支付
     *
     * @param activity         上下文对象
     * @param base64EncodedPublicKey  base64 编码的 google 支付公钥
     * @param listener         支付回调
     */
    public void initPurchaseData(Activity activity, String base64EncodedPublicKey, GameSDKPayListener listener) {

        //检查手机上是否安装了google play
        if (UniqueIdentifierUtil.checkPackageApp("com.android.vending")) {

            // These fields are assigned before the key check, so an empty key throws with the
            // listener and activity already replaced and iap_is_ok left false.
            payListener = listener;
            this.mActivity = activity;
            iap_is_ok = false;
            initializing = true;
            this.base64EncodedPublicKey = base64EncodedPublicKey;
            purchaseId = "";

            // Create the helper, passing it our context and the public key to verify signatures with
            saveInfoLog("创建IAB helper...");
            if (TextUtils.isEmpty(base64EncodedPublicKey)) {
                throw new NullPointerException("A valid google publicKey must ");
            }
            mHelper = new IabHelper(activity, base64EncodedPublicKey);
            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener will be called once setup completes.
            saveInfoLog("Starting setup.");
            // Setup is asynchronous. Until its callback succeeds, iap_is_ok stays false and buy
            // shows the failure toast instead of launching a purchase.
            mHelper.startSetup(new IabHelper.SetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    saveInfoLog("初化完成.");

                    //是否创建完成
                    if (!result.isSuccess()) {
                        saveLog("Problem setting up in-app billing: " + result);
                        return;
                    }

                    //创建完成，查询已购买的物品
                    iap_is_ok = true;
                    saveInfoLog("初始化in-app biling成功. 查询我们已购买的物品..");
                    mHelper.queryInventoryAsync(iap_is_ok, mGotInventoryListener);
                }
            });
        } else {
            saveLog("No Google play  stores.");
        }
    }

    /**
     * 记录订单的 developer payload，始终返回 true
     */
    public boolean verifyDeveloperPayload(Purchase p) {
        // Side effect callers depend on: the shared payload field now refers to this purchase,
        // which the failure branch of mPurchaseFinishedListener later uses to remove an order.
        payload = p.getDeveloperPayload();
        saveInfoLog("payload:" + payload + "-----p.getDeveloperPayload(): " + p.getDeveloperPayload());
        return true;
    }

    /**
     * onlyCpOrderID travels as tags[1] so onHttpResult can find and delete the matching cached
     * order; the order JSON is sent unchanged as the request body.
     */
    public void handleCallServerGooglePayData(String onlyCpOrderID, String orderDataJson) {
        saveLog("google 消耗完成 开始向服务端发送凭证校正。");
         HttpParams params = new HttpParams();
        params.setJsonBody(orderDataJson);

        HttpRequestBuilder.getInstance()
                .setTag(REQ_SERVER_GOOGLE_PAY_DATA, onlyCpOrderID)
                .setActivity(mActivity, false)
                .post(HttpRequestType.GOOGLE_PAY_VERIFY, params, this);
    }

    /**
     * 补单
     */
    public void handleExamineIsNeedReplacementOrder() {
        // Walks every cached order. In one pass, each order that is recent enough and has a body
        // is posted, not just the first one.
        if (!isExamine) {
            List<OrderJson> orderJsonList = OrderJsonCache.getInstance().getOrders();
            if (orderJsonList != null && orderJsonList.size() > 0) {
                saveLog("有" + orderJsonList.size() + "条补单数据");
                for (OrderJson orderJson : orderJsonList) {
                    long createTime = orderJson.getCreateTime();
                    long currentTime = System.currentTimeMillis();
                    long differTime = currentTime - createTime;
                    SDKLoggerUtil.getLogger().i(TAG, "need replenishment id:%s", orderJson.getOnlyCpOrderID());
                    SDKLoggerUtil.getLogger().i(TAG, " order :currentTiem：%s-createTime：%s=%s",
                            currentTime, createTime, differTime);
                    // 259200000 ms is 72 hours. For example, an order created 80 hours ago is
                    // skipped but stays in the cache, because this method never removes it.
                    if (differTime <= 259200000) {
                        saveLog("处理"+orderJson.getOnlyCpOrderID()+"漏单数据！");
                        HttpParams params = new HttpParams();
                        if (!Utility.isNullOrEmpty(orderJson.getOrderDataJson())) {
                            params.setJsonBody(orderJson.getOrderDataJson());
                            isExamine = true;

                            HttpRequestBuilder.getInstance()
                                    .setTag(REQ_REPLACEMENT_ORDER, orderJson.getOnlyCpOrderID())
                                    .setActivity(mActivity, false)
                                    .post(HttpRequestType.GOOGLE_PAY_VERIFY, params, this);
                        }else {
                            saveLog("处理"+orderJson.getOnlyCpOrderID()+"漏单数据 json 体是空的！");
                            // Bodiless orders are deleted only during the startup check. After a
                            // buy, they are kept so the consume callback can still fill them in.
                            if (initializing){
                                OrderJsonCache.getInstance().removeOrder(orderJson.getOnlyCpOrderID());
                            }
                        }
                    }
                }
            } else {
                 saveLog("没有漏单数据");
            }
        }
    }

    /**
     * 根据产品id去启动支付界面支付
     *
     * @param productId         商品ID
     * @param cpOrderID         CP订单号
     */
    public void buy(final String productId, final String cpOrderID) {
        // Passes an empty ext, which the three-argument overload stores as an empty string.
        buy(productId, cpOrderID, "");
    }

    /**
     * 根据产品id去启动支付界面支付
     *
     * @param productId     商品ID
     * @param cpOrderID     CP订单号
     * @param ext           扩展参数 可为空
     */
    public void buy(final String productId, final String cpOrderID, final String ext) {
        // 支付类型
        SuperTool.getInstance().setPayType(GameSDKConfig.ActivityResultType.GooglePay);

        // 是否跳转到充值帮助页面
        if (GoogleOrderUtils.jumpTopupHelp(mActivity, productId, cpOrderID, ext)) {
            return;
        }

        // 检查是否可以发起支付
        if (checkCanPayment()) {
            return;
        }

        if (mHelper == null) return;

        // IabHelper runs one async operation at a time. A buy started while a query or consume is
        // running is dropped with only a log line, and no order is cached.
        if (mHelper.isAsyncInProgress()) {
            SDKLoggerUtil.getLogger().e("Can't start ,   because another async in progress.");
            return;
        }
        initializing = false;
        saveLog("googlePlay productID is: " + productId);
        if (iap_is_ok) {
            saveLog("iap_is_ok");
            this.purchaseId = productId;

            OrderJson orderJson = new OrderJson();
            // Unique per attempt, so repeated buys of the same cpOrderID do not collide in the
            // cache. For example, cpOrderID "A100" gives "A100-" followed by the IDUtils id.
            orderJson.setOnlyCpOrderID(cpOrderID + "-" + IDUtils.getSingleID());
            orderJson.setCreateTime(System.currentTimeMillis());

            orderJson.setExt(Utility.isNullOrEmpty(ext) ? "" : ext);
            orderJson.setUserID(UserInfoUtil.getUserId());
            orderJson.setCpOrderID(cpOrderID);
            // Saved before the purchase flow opens, so an interrupted purchase still leaves an
            // order record keyed by the payload Google will return.
            OrderJsonCache.getInstance().saveOrder(orderJson);
            payload = orderJson.getOnlyCpOrderID();

            mHelper.launchPurchaseFlow(mActivity, purchaseId, RC_REQUEST, mPurchaseFinishedListener, payload);
        } else {
            saveLog("iap_is_not_ok");
            Toast.makeText(mActivity, "Google Play init failed,You can't pay now," +
                    "Make sure your area support Google Play or restart game again!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 检查是否可以发起支付
     */
    private boolean checkCanPayment() {
        // Depends only on iap_is_ok, so it becomes true only after the setup callback succeeds.
        if (!canMakePayMent()) {
            SDKLoggerUtil.getLogger().e("pay init is fail ,not launch pay view");
            saveLog("iap_is_not_ok");
            Toast.makeText(mActivity, "Google Play init failed,You can't pay now,Make sure your area support Google Play or restart game again!", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * 处理服务器返回结果
     *
     * @param responseStr        响应字符串
     * @param statusCode         HTTP 状态码
     * @param tags               网络请求标识和订单号
     * @param err                错误信息
     */
    @Override
    public void onHttpResult(String responseStr, int statusCode, String[] tags, String err) {
        // tags is indexed without checks and must hold the request type at 0 and onlyCpOrderID at
        // 1, as set by setTag in this class.
        if (REQ_SERVER_GOOGLE_PAY_DATA.equals(tags[0])) {
            PayResult payResult = new PayResult();

            String onlyCpOrderID = tags[1];
            OrderJson orderJson = OrderJsonCache.getInstance().getOrder(onlyCpOrderID);

            if (HttpResponseUtil.isSuccess(responseStr, statusCode, err)) {
                // SUCCEED is set whenever HttpResponseUtil reports success. Only a body with
                // status "0" adds the order id, price and currency and removes the cached order.
                // Any other status still reports success but keeps the order for a later
                // replacement pass.
                payResult.setPayStatus(GameSDKPayListener.PayStatus.SUCCEED);

                try {
                    JSONObject jsonObj = new JSONObject(responseStr);
                    String status = jsonObj.getString("status");
                    if (!Utility.isNullOrEmpty(status) && status.equals("0")) {

                        String orderId = jsonObj.getString("msg");
                        if (!Utility.isNullOrEmpty(orderId))
                            payResult.setOrderID(orderId);

                        if (orderJson != null) {
                            if (!Utility.isNullOrEmpty(orderJson.getCurrency()))
                                payResult.setCurrency(orderJson.getCurrency());
                            payResult.setPrice(orderJson.getPrice());
                            GoogleOrderUtils.payEventToAF(orderJson);
                            //最后都把补单记录删除掉
                            saveLog("删除原有预存记录:" + orderJson.getOnlyCpOrderID());
                            OrderJsonCache.getInstance().removeOrder(orderJson.getOnlyCpOrderID());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The cached order is kept, so the next inventory query that finds no purchases
                // will resend it through the replacement pass.
                payResult.setErrorInfo(mActivity.getString(R.string.yr_sdk_net_server_receives_the_failure));
                payResult.setPayStatus(GameSDKPayListener.PayStatus.FAILURE);

                if (orderJson != null) {
                    SDKLoggerUtil.getLogger().e("服务器接收异常,有" + onlyCpOrderID + "的订单信息 ，不做任何处理，等查索时向服务器进行验证");
                }
            }
            if (payListener != null) {
                payListener.onPay(payResult);
            }
        } else if (REQ_REPLACEMENT_ORDER.equals(tags[0])) {
            String onlyCpOrderID = tags[1];
            OrderJson orderJson = OrderJsonCache.getInstance().getOrder(onlyCpOrderID);

            // A successful replacement sends the payment event and removes the order. A failure
            // keeps it for the next pass, subject to the 72-hour limit.
            if (HttpResponseUtil.isSuccess(responseStr, statusCode, err)) {
                saveLog("补单成功");
                if (orderJson != null) {
                    GoogleOrderUtils.payEventToAF(orderJson);
                    saveLog("补单成功删除补单数据:" + orderJson.getOnlyCpOrderID());
                    OrderJsonCache.getInstance().removeOrder(orderJson.getOnlyCpOrderID());
                }
            } else {
                saveLog("补单失败");
            }

            // Cleared after every replacement response, so the next inventory check can start a
            // new pass.
            isExamine = false;
        }
    }

    /**
     * 将支付界面的返回结果交给 IabHelper 处理
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 谷歌是否初始化完成
        if (mHelper == null) {
            return;
        }

        // Pass on the activity result to the helper for handling
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            saveInfoLog("onActivityResult结果已被IABUtil处理.");
        }
    }

    /**
     * 销毁上下文引用
     */
    public void onDestroy() {
        // After this, buy and onActivityResult return early and the consume callback does nothing
        // until initPurchaseData builds a new helper.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    public boolean canMakePayMent() {
        return iap_is_ok;
    }


    /**
     * Writes straight to the Android log at error level. saveLog and saveInfoLog go through the
     * SDK logger at error and info level.
     */
    public void log(String msg) {
        Log.e(TAG, msg);
    }

    public void saveLog(String msg) {
        SDKLoggerUtil.getLogger().e(TAG, msg);
    }

    public void saveInfoLog(String msg) {

         SDKLoggerUtil.getLogger().i(TAG, msg);
    }
}
