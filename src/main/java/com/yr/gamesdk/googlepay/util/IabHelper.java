/*
 * Wraps the Play billing v3 service. startSetup binds to the service and reports through its
 * listener; queryInventoryAsync and consumeAsync each run on a new thread and hand their result to
 * the main thread through postResult. launchPurchaseFlow opens the Play purchase screen, and the
 * activity must pass its onActivityResult data to handleActivityResult to finish the purchase. The
 * service field is shared by all of them: it is set on connect and cleared on disconnect or
 * dispose. asyncInProgress counts operations that are still pending.
 */
package com.yr.gamesdk.googlepay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * Google Play 结算服务（In-app Billing v3）的封装：连接服务、查询已购商品、购买、校验签名、消耗。
 * 异步操作在子线程执行，结果在主线程回调。
 */
public class IabHelper {
    /**
     * Package-private so that IabResult.isSuccess compares against the same value; Play uses 0 for
     * OK.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // IabHelper 自己的错误码
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_NOT_READY = -1005;

    private static final String TAG = IabHelper.class.getSimpleName();
    public static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Key under which both Play result bundles and purchase result intents carry the numeric
     * response code.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * The query and consume listeners always run on the main thread through postResult; the
     * purchase listener runs on whichever thread calls launchPurchaseFlow or handleActivityResult.
     */
    public interface SetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private final String signatureBase64;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A counter rather than a flag because a query, a consume and a purchase can overlap;
     * isAsyncInProgress stays true until every one has ended.
     */
    private final AtomicInteger asyncInProgress = new AtomicInteger();
    private boolean debugLog;
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * launchPurchaseFlow fills this and the listener below only after a buy intent is returned;
     * handleActivityResult needs both, so each purchase result is delivered once.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the binding independent of any one activity, and dispose
        // unbinds through this same context.
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public IInAppBillingService getService() {
        return service;
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress.get() > 0;
    }

    /**
     * 连接结算服务并检查是否支持应用内购买
     */
    public void startSetup(final SetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Example: a response of 0 gives "Setup successful."; any other code, such as
                    // 3, passes through unchanged and makes the result a failure.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing v3 is not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing.");
                }
                // Android delivers ServiceConnection callbacks on the main thread, so the setup
                // listener runs there.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later queries then report IABHELPER_NOT_READY instead of calling a dead service.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding needs an explicit package on newer Android, and this also limits binding to the
        // Play Store app.
        intent.setPackage("com.android.vending");
        // When binding is refused there is no connection to undo, so serviceConnection is cleared
        // so that dispose does not unbind, and the failure is reported at once on the caller's
        // thread with code 3.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * 查询已购买未消耗的商品，签名校验不通过的不计入
     *
     * @param ready 结算服务是否已初始化成功
     */
    public void queryInventoryAsync(final boolean ready, final QueryInventoryListener listener) {
        // Incremented before the thread starts so isAsyncInProgress is already true on return;
        // postResult does the matching decrement.
        asyncInProgress.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                // Checks both the caller's setup flag and the live service, since a disconnect
                // clears service without telling the caller.
                if (!ready || service == null) {
                    result = new IabResult(IABHELPER_NOT_READY, "Billing is not set up.");
                } else {
                    try {
                        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                        int response = owned.getInt(RESPONSE_CODE);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            // The two lists are parallel by index; a null data list skips the loop
                            // and still reports success with an empty inventory.
                            for (int i = 0; dataList != null && i < dataList.size(); i++) {
                                // A purchase that fails verification is left out and logged, and
                                // the rest of the query continues.
                                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                                    inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                                } else {
                                    logError("Purchase signature verification failed, not adding item: " + dataList.get(i));
                                }
                            }
                            result = new IabResult(response, "Inventory refresh successful.");
                        } else {
                            result = new IabResult(response, "Error refreshing inventory.");
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
                    } catch (JSONException e) {
                        // Malformed purchase JSON stops the loop; purchases already added stay in
                        // the inventory that is still passed to the listener.
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                    }
                }
                final IabResult finalResult = result;
                postResult(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is passed on every path, so on failure the listener gets
                        // an empty or partly filled one, never null.
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * 打开 Google Play 的购买界面，结果经 handleActivityResult 交给 listener
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener, String payload) {
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku + ", payload: " + payload);
            // Play returns this payload in the purchase JSON as developerPayload, which
            // Purchase.getDeveloperPayload exposes.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // State is stored and the counter raised before the screen starts, so a result
                // arriving afterwards can be matched; handleActivityResult does the matching
                // decrement.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                asyncInProgress.incrementAndGet();
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            // Only startIntentSenderForResult throws this, after the counter and listener were
            // set, so both are undone here before the failure is reported below.
            asyncInProgress.decrementAndGet();
            purchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while launching purchase flow.");
        }
        // Reached for a non-zero buy-intent response or either exception, always with a null
        // purchase and on the caller's thread.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * 处理购买界面的返回结果，并校验购买数据的签名
     *
     * @return 是否是购买流程的结果
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the caller can route them elsewhere; a null
        // listener means no purchase is pending or its result was already handled.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback, so each purchase is answered once and the listener may
        // start a new purchase at once.
        purchaseListener = null;
        asyncInProgress.decrementAndGet();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
            return true;
        }
        // The code defaults to 0 when the extra is absent, so RESULT_OK with no code counts as
        // success.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // Example: RESULT_CANCELED with a response of 0 is reported as 1, user canceled; a
            // non-zero response is always passed through as it is.
            int code = response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_USER_CANCELED;
            listener.onIabPurchaseFinished(new IabResult(code, "Purchase not completed."), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase = null;
        try {
            // A missing extra on either side leaves purchase null and is reported as a bad
            // response below.
            purchase = purchaseData == null || signature == null ? null : new Purchase(purchaseData, signature);
        } catch (JSONException e) {
            logError("Failed to parse purchase data: " + e.getMessage());
        }
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data in IAB result."), null);
        } else if (!verifyPurchase(purchaseData, signature)) {
            // On a signature mismatch the parsed purchase is still passed so the caller can
            // inspect it, but isFailure is true.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + purchase.getSku()), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        return true;
    }

    /**
     * 消耗一笔购买，使商品可以再次购买
     */
    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        asyncInProgress.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The token comes from the purchaseToken field of the purchase JSON.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getSku());
                }
                final IabResult finalResult = result;
                postResult(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Unbinds only if a binding exists, so a second call skips it; clearing purchaseListener makes
     * any later handleActivityResult return false.
     */
    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        purchaseListener = null;
    }

    private void postResult(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Decremented on the main thread just before the callback, so inside the listener
                // the count no longer includes its own operation.
                asyncInProgress.decrementAndGet();
                callback.run();
            }
        });
    }

    /**
     * 用构造时传入的公钥（X.509，Base64）校验购买数据的 SHA1withRSA 签名
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is rebuilt from Base64 on every call; bad Base64 throws
            // IllegalArgumentException, which is caught and treated as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact bytes of the purchase JSON, so the string must reach
            // this method unchanged.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logError("Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * Info messages are logged only after enableDebugLogging(true); logError always logs.
     */
    private void logDebug(String msg) {
        if (debugLog) {
            SDKLoggerUtil.getLogger().i(TAG, msg);
        }
    }

    private void logError(String msg) {
        SDKLoggerUtil.getLogger().e(TAG, msg);
    }
}
