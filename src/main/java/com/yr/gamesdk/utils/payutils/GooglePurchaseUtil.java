/*
 * Process-wide singleton that drives Google Play billing for the SDK. initPurchaseData must run
 * first: it sets up IabHelper and queries owned items. buy caches an OrderJson keyed by cpOrderID
 * plus a unique id, then launches the purchase flow with that key as developer payload. The host
 * activity must forward onActivityResult and call onDestroy. handleCallServerGooglePayData posts
 * the receipt for verification. onHttpResult tells payListener the outcome and deletes the cached
 * order on success. handleExamineIsNeedReplacementOrder resends recent cached orders that failed
 * verification, and iapHandler writes SKU prices into the cache. Shared state includes mHelper,
 * iap_is_ok, initializing, isExamine and payload.
 */
package com.yr.gamesdk.utils.payutils;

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

import params.HttpParams;

import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.OrderJson;
import com.yr.gamesdk.bean.PayResult;
import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.config.SuperTool;
import com.yr.gamesdk.googlepay.util.IabHelper;
import com.yr.gamesdk.googlepay.util.IabResult;
import com.yr.gamesdk.googlepay.util.Purchase;
import com.yr.gamesdk.googlepay.util.SkuDetails;
import com.yr.gamesdk.imp.GameSDKPayListener;
import com.yr.gamesdk.utils.IDUtils;
import com.yr.gamesdk.utils.UniqueIdentifierUtil;
import com.yr.gamesdk.utils.Utility;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;
import com.yr.gamesdk.utils.payutils.imp.GooglePurchaseListener;

import store.OrderJsonCache;
import store.UserInfoUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchaseUtil implements HttpResultListener {
    /**
     * Request tags: the first tag routes onHttpResult, and the second carries the onlyCpOrderID of
     * the order concerned.
     */
    private static final String REQ_SERVER_GOOGLE_PAY_DATA = "CallServerGooglePayData";
    private static final String REQ_REPLACEMENT_ORDER = "ReplacementOrder";

    private static final String TAG = GooglePurchaseUtil.class.getSimpleName();
    private static GooglePurchaseUtil instance;
    /**
     * 保存google支付消费后的json数据借口
     */
    private String spParam = "YRGooglePayData";
    /**
     * Request code given to launchPurchaseFlow, so that onActivityResult can hand the matching
     * result to IabHelper.
     */
    static final int RC_REQUEST = 1001;
    public IabHelper mHelper;
    public Activity mActivity;
    String base64EncodedPublicKey;


    public String purchaseId = "";
    /**
     * Becomes true only inside the setup callback after a successful result. buy and
     * checkCanPayment refuse to pay while it is false.
     */
    private boolean iap_is_ok;
    /**
     * True from initPurchaseData until the first buy. While it is true, the replacement check
     * deletes cached orders that have no JSON body.
     */
    private boolean initializing = false;
    /**
     * Set while a replacement request is in flight, and cleared only by its HTTP result. While it
     * is set, further replacement checks do nothing.
     */
    private boolean isExamine;
    GameSDKPayListener payListener;


    /**
     * Creates the single shared instance lazily. The private constructor forces all callers
     * through this method.
     */
    public static GooglePurchaseUtil getInstance() {
        if (instance == null) {
            synchronized (GooglePurchaseUtil.class) {
                if (instance == null) {
                    instance = new GooglePurchaseUtil();
                }
            }
        }
        return instance;
    }

    private GooglePurchaseUtil() {

    }

    /**
     * Handler() binds to the looper of the thread that builds the singleton, so price messages are
     * handled on that thread. Only what == 0 messages, sent by GoogleOrderUtils.getPrice, are
     * acted on.
     */
    public Handler iapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 商品价格查询完成
                case 0: {
                    SkuDetails skuDetails = (SkuDetails) msg.obj;
                    if (skuDetails != null) {
                        //原有订单这里直接查询 并绑定
                        String onlyCpOrderID = skuDetails.getPayload();
                        if (!Utility.isNullOrEmpty(onlyCpOrderID)) {
                            // The payload is the onlyCpOrderID written by buy, so this fetches the
                            // order cached there. Saving it back makes the price available later
                            // to onHttpResult and payEventToAF.
                            OrderJson orderJson = OrderJsonCache.getInstance().getOrder(onlyCpOrderID);
                            saveLog("执行" + onlyCpOrderID + "订单的价格更新");
                            // Google reports prices in micros, so 1990000 becomes 1.99. A zero
                            // price leaves the stored price as it was, while the currency is
                            // always overwritten.
                            double price = skuDetails.getPriceAmountMicros();
                            if (price != 0) {
                                orderJson.setPrice(price / 1000000);
                            }
                            orderJson.setCurrency(skuDetails.getPriceCurrencyCode());
                            OrderJsonCache.getInstance().saveOrder(orderJson);
                        }
                    }

                    break;
                }
            }
        }
    };


    public String payload = GameSDKConfig.getInstance().getAppLoadPacket();


    /**
     * Nothing happens unless the Play Store package is installed. In that case mHelper stays null
     * and iap_is_ok stays false.
     */
    public void initPurchaseData(Activity activity, String base64EncodedPublicKey, GameSDKPayListener payListener) {

        if (UniqueIdentifierUtil.checkPackageApp("com.android.vending")) {
            this.payListener = payListener;
            this.mActivity = activity;
            // Re-running init resets readiness and the last product id before a new helper
            // replaces any earlier one.
            iap_is_ok = false;
            initializing = true;
            this.base64EncodedPublicKey = base64EncodedPublicKey;
            purchaseId = "";
            saveInfoLog("创建IAB helper...");
            // An empty key throws here, after the fields above have already been reset and before
            // any helper exists.
            if (TextUtils.isEmpty(base64EncodedPublicKey)) {
                throw new NullPointerException("A valid google publicKey must ");
            }
            mHelper = new IabHelper(mActivity, this.base64EncodedPublicKey);
            mHelper.enableDebugLogging(true);
            saveInfoLog("Starting setup.");
            // Setup finishes asynchronously. Until the callback succeeds, buy shows the "init
            // failed" toast.
            mHelper.startSetup(new IabHelper.SetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    saveInfoLog("初化完成.");

                    if (!result.isSuccess()) {
                        saveLog("Problem setting up in-app billing: " + result);
                        return;
                    }
                    iap_is_ok = true;


                    saveInfoLog("初始化in-app biling成功. 查询我们已购买的物品..");
                    // Once billing is ready, owned purchases are queried through
                    // GooglePurchaseListener's inventory listener.
                    mHelper.queryInventoryAsync(iap_is_ok, GooglePurchaseListener.getInstance().getQueryInventoryFinishedListener());
                }
            });
        } else {
            //没有安装谷歌商店
            saveLog("Please install Google store first");
        }
    }


    public void buy(String productID, String cpOrderID) {
        // Same as the three-argument buy with an empty ext.
        buy(productID, cpOrderID, "");
    }

    /**
     * 下单当前角色
     *
     * @param productID
     * @param cpOrderID
     * @param ext
     */
    public void buy(String productID, String cpOrderID, String ext) {
        // Checks run in this order: Play Store present, top-up screen, billing ready, helper
        // present, no other async operation. Each failure ends the call without launching a
        // purchase.
        if (UniqueIdentifierUtil.checkPackageApp("com.android.vending")) {
            //中间页检测
            SuperTool.getInstance().setPayType(GameSDKConfig.ActivityResultType.GooglePay);
            //调用中间页判断支付
            if (!GoogleOrderUtils.jumpTopupHelp(mActivity, productID, cpOrderID, ext)) {
                //原有自主支付
                if (checkCanPayment()) return;
                if (mHelper == null) return;

                // IabHelper runs only one asynchronous operation at a time, so a second purchase
                // during a query or purchase is dropped.
                if (mHelper.isAsyncInProgress()) {
                    SDKLoggerUtil.getLogger().e("Can't start ,   because another async in progress.");
                    return;
                }
                // From the first purchase attempt on, the replacement check no longer deletes
                // cached orders that lack a JSON body.
                initializing = false;
                saveLog("googlePlay productID is: " + productID);
                if (iap_is_ok) {
                    saveLog("iap_is_ok");

                    this.purchaseId = productID;

                    OrderJson orderJson = new OrderJson();
                    // The unique suffix keeps repeated purchases of one cpOrderID apart, giving
                    // for example "order42-<id>". The order is cached before launch so the price
                    // handler and verification can find it by this key.
                    orderJson.setOnlyCpOrderID(cpOrderID + "-" + IDUtils.getSingleID());
                    orderJson.setCreateTime(System.currentTimeMillis());
                    orderJson.setExt(Utility.isNullOrEmpty(ext)?"":ext);
                    orderJson.setUserID(UserInfoUtil.getUserId());
                    orderJson.setCpOrderID(cpOrderID);
                    OrderJsonCache.getInstance().saveOrder(orderJson);
                    // This same key is sent as developer payload, which lets
                    // GoogleOrderUtils.createOrderJson split the cpOrderID back out.
                    payload = orderJson.getOnlyCpOrderID();

                    mHelper.launchPurchaseFlow(mActivity, purchaseId, RC_REQUEST,
                            GooglePurchaseListener.getInstance().getOnIabPurchaseFinishedListener(), payload);
                } else {
                    saveLog("iap_is_not_ok");
                    Toast.makeText(mActivity, "Google Play init failed,You can't pay now,Make sure your area support Google Play " +
                            "or restart game again!", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            //没有安装谷歌商店
            saveLog("Please install Google store first");
            Toast.makeText(mActivity, "Please install Google store first", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 验证developer payload 是否有效
     */
    public boolean verifyDeveloperPayload(Purchase p) {
        // Records the purchase's payload into the payload field and always returns true, so every
        // purchase passes.
        payload = p.getDeveloperPayload();
        saveInfoLog("payload:" + payload + "-----" + "p.getDeveloperPayload(): " + p.getDeveloperPayload());
        return true;
    }


    /**
     * google 消耗完成后，向服务端发送支付凭证进行校验
     */
    public void handleCallServerGooglePayData(String onlyCpOrderID,String orderDataJson) {
        // The body is sent as given, and onlyCpOrderID is carried in the tag so the result can
        // find and delete the cached order.
        saveLog("google 消耗完成 开始向服务端发送凭证校正。");
        HttpParams params = new HttpParams();
        params.setJsonBody(orderDataJson);
        HttpRequestBuilder.getInstance().setTag(REQ_SERVER_GOOGLE_PAY_DATA, onlyCpOrderID).setActivity(mActivity, false).post(HttpRequestType.GOOGLE_PAY_VERIFY,params, this);
    }


    /**
     * 检查是否需要补单
     */
    public void handleExamineIsNeedReplacementOrder() {
        // Only one replacement request runs at a time, because the flag is set before sending and
        // cleared in onHttpResult.
        if (!isExamine) {
            //检车本地的josn是否发送成功
            List<OrderJson> orders = OrderJsonCache.getInstance().getOrders();
            if (orders != null && orders.size() > 0) {
                saveLog("有" + orders.size() + "条补单数据");
                for (OrderJson orderJson : orders) {
                    long createTime = orderJson.getCreateTime();
                    long currentTime = System.currentTimeMillis();
                    long offsetTime = currentTime - createTime;
                    SDKLoggerUtil.getLogger().i(TAG, "need replenishment id:%s", orderJson.getOnlyCpOrderID());
                    SDKLoggerUtil.getLogger().i(TAG, " order :currentTiem：%s-createTime：%s=%s", currentTime, createTime, offsetTime);

                    // 只处理三天内的订单
                    if (offsetTime <= 259200000L) {
                        saveLog("处理" + orderJson.getOnlyCpOrderID() + "漏单数据！");
                        HttpParams params = new HttpParams();
                        if (!Utility.isNullOrEmpty(orderJson.getOrderDataJson())) {
                            params.setJsonBody(orderJson.getOrderDataJson());
                            isExamine = true;

                            HttpRequestBuilder.getInstance().setTag(REQ_REPLACEMENT_ORDER, orderJson.getOnlyCpOrderID()).setActivity(mActivity, false).post(HttpRequestType.GOOGLE_PAY_VERIFY,params, this);
                        } else {
                            saveLog("处理" + orderJson.getOnlyCpOrderID() + "漏单数据 json 体是空的！");
                            // An order with no stored body is deleted only while initializing is
                            // still true. After the first buy it is kept.
                            if (initializing)
                                OrderJsonCache.getInstance().removeOrder(orderJson.getOnlyCpOrderID());
                        }
                    }
                }
            } else {
                saveLog("没有漏单数据");
            }
        }
    }

    @Override
    public void onHttpResult(String result, int statusCode, String[] tags, String exceptionInfo) {
        // tags[0] selects the request kind, and tags[1] is the onlyCpOrderID passed to setTag.
        if (REQ_SERVER_GOOGLE_PAY_DATA.equals(tags[0])) {
            PayResult payResult = new PayResult();
            String onlyCpOrderID=tags[1];
            OrderJson jsonCache=OrderJsonCache.getInstance().getOrder(onlyCpOrderID);
            // An HTTP success alone marks the result SUCCEED. Only a body status of "0" also fills
            // the order id and price, sends the purchase event and deletes the cached order.
            if (HttpResponseUtil.isSuccess(result, statusCode, exceptionInfo)) {
                payResult.setPayStatus(GameSDKPayListener.PayStatus.SUCCEED);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    if (!Utility.isNullOrEmpty(status) && status.equals("0")) {
                        String msg = jsonObject.getString("msg");
                        if (!Utility.isNullOrEmpty(msg)) {
                            payResult.setOrderID(msg);
                        }
                        //发送跟广告匹配成功的打点
                        if (jsonCache != null) {
                            if (!Utility.isNullOrEmpty(jsonCache.getCurrency())) payResult.setCurrency(jsonCache.getCurrency());
                            payResult.setPrice(jsonCache.getPrice());
                            //AFSDK发送打点
                            GoogleOrderUtils.payEventToAF(jsonCache);
                            //清理等待补单
                            saveLog("删除原有预存记录:" + jsonCache.getOnlyCpOrderID());
                            OrderJsonCache.getInstance().removeOrder(jsonCache.getOnlyCpOrderID());
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // On failure the cached order is kept, so a later replacement check can resend its
                // stored JSON.
                payResult.setErrorInfo(mActivity.getResources().getString(R.string.yr_sdk_net_server_receives_the_failure));
                payResult.setPayStatus(GameSDKPayListener.PayStatus.FAILURE);
                //服务器接收失败 有json体就不用处理 在初始化时进行检索 查询时保存记录
                if (jsonCache != null)
                    SDKLoggerUtil.getLogger().e("服务器接收异常,有"+onlyCpOrderID+"的订单信息 ，不做任何处理，等初始化进入检索时向服务器进行验证");
            }
            //给回到接口
            if (payListener!=null)
                payListener.onPay(payResult);
        } else if (REQ_REPLACEMENT_ORDER.equals(tags[0])) {
            //补单成功或失败
            String onlyCpOrderID=tags[1];
            // On a successful replacement, the purchase event is sent and the order deleted. On
            // failure the order stays for the next check.
            OrderJson jsonCache= OrderJsonCache.getInstance().getOrder(onlyCpOrderID);
            if (HttpResponseUtil.isSuccess(result, statusCode, exceptionInfo)) {
                saveLog("补单成功");
                if (jsonCache != null) {
                    GoogleOrderUtils.payEventToAF(jsonCache);
                    saveLog("补单成功删除补单数据:" + jsonCache.getOnlyCpOrderID());
                    OrderJsonCache.getInstance().removeOrder(jsonCache.getOnlyCpOrderID());
                }

            } else {
                saveLog("补单失败");
            }
            // Cleared after success or failure, so the next replacement check can send again.
            isExamine = false;
        }
    }

    /**
     * google-activity 回调接口
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 谷歌是否初始化完成
        if (mHelper == null) {
            // Before initPurchaseData or after onDestroy there is no helper, so activity results
            // are ignored.
            return;
        }

        // Pass on the activity result to the helper for handling
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            saveInfoLog("onActivityResult结果已被IABUtil处理.");
        }
    }


    /**
     * Dispose and null the helper. Afterward buy returns at its null check and activity results
     * are ignored until initPurchaseData runs again.
     */
    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }


    public boolean canMakePayMent() {
        return iap_is_ok;
    }


    /**
     * Returns true when payment must be blocked, and shows the toast in that case. buy returns
     * immediately on true.
     */
    private boolean checkCanPayment() {
        boolean cannotPay = false;
        if (!canMakePayMent()) {
            SDKLoggerUtil.getLogger().e("pay init is fail ,not launch pay view");
            saveLog("iap_is_not_ok");
            Toast.makeText(mActivity, "Google Play init failed,You can't pay now,Make sure your area support Google Play " +
                    "or restart game again!", Toast.LENGTH_SHORT).show();
            cannotPay = true;
        }
        return cannotPay;
    }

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
