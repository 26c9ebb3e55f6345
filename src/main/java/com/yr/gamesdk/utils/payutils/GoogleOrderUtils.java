/*
 * Static helpers for a Google Play in-app purchase. They build the signed JSON body that carries a
 * purchase's receipt and signature to the server for verification, and rebuild an OrderJson from a
 * purchase when no cached order exists. They also report a finished purchase to AppsFlyer, decide
 * whether payment goes to a separate top-up screen, and fetch a SKU's price and post it to a
 * Handler. None of the methods keep state: each reads GameSDKConfig, YRGameSDKManager and
 * UserInfoUtil at call time.
 */
package com.yr.gamesdk.utils.payutils;

import request.HttpRequestBuilder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;

import params.HttpParams;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.yr.gamesdk.bean.JumpTopUpModel;
import com.yr.gamesdk.bean.OrderJson;
import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.googlepay.util.IabHelper;
import com.yr.gamesdk.googlepay.util.Purchase;
import com.yr.gamesdk.googlepay.util.SkuDetails;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.ContextUtil;
import com.yr.gamesdk.utils.HttpParamsUtil;
import com.yr.gamesdk.utils.UniqueIdentifierUtil;
import com.yr.gamesdk.utils.Utility;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import store.UserInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class GoogleOrderUtils {


    /**
     * 生成json请求体
     *
     * @return
     */
    public static String createHttpParamsJson(String userID, String cpOrderID, String ext, Purchase p) {
        SDKLoggerUtil.getLogger().e("Google支付回调成功，生成json请求体");
        HttpParams httpParams = new HttpParams();
        httpParams.put("appId", GameSDKConfig.getInstance().getAppId());
        httpParams.put("type", 1);
        httpParams.put("cpOrderId", cpOrderID);
        httpParams.put("uid", userID);
        httpParams.put("channelId", GameSDKConfig.getInstance().getChannelId());
        // The receipt is the purchase's original JSON encoded in Base64. Base64.DEFAULT wraps its
        // output every 76 characters and ends it with a newline, so every line break is stripped
        // to leave one continuous string in the request.
        String receiptData = new String(Base64.encode(p.getOriginalJson().getBytes(), Base64.DEFAULT));
        if (receiptData.contains("\n")) {
            receiptData = receiptData.trim().replace("\n", "");
        }
        httpParams.put("receiptData", receiptData);
        httpParams.put("signature", p.getSignature());
        httpParams.put("ext", ext);
        // Every field is put before HttpParamsUtil.build. Its result, not httpParams, is the
        // object that is logged and serialized to the returned JSON string.
        HttpParams signedParams = HttpParamsUtil.build(httpParams);
        HttpRequestBuilder.printParams(signedParams);
        return signedParams.toJsonObject().toJSONString();
    }

    /**
     * 本地没有缓存的订单（重装、换设备、清除数据）时，由购买重建；payload 是 cpOrderID + "-" + 唯一 id
     */
    public static OrderJson createOrderJson(Purchase p) {
        // The payload has the form cpOrderID + "-" + unique id, as written by buy. lastIndexOf
        // keeps any hyphens inside the cpOrderID, so "A-B-77" gives cpOrderID "A-B". A payload
        // with no hyphen is used whole. The ext value cannot be recovered from a purchase, so it
        // is left empty.
        String payload = p.getDeveloperPayload();
        OrderJson orderJson = new OrderJson();
        orderJson.setOnlyCpOrderID(payload);
        orderJson.setCpOrderID(payload.contains("-") ? payload.substring(0, payload.lastIndexOf("-")) : payload);
        orderJson.setUserID(UserInfoUtil.getUserId());
        orderJson.setExt("");
        return orderJson;
    }

    /**
     * 点数事件通知AF
     */
    public static void payEventToAF(OrderJson orderJson) {
        //发送跟广告匹配成功的打点
        SDKLoggerUtil.getLogger().e("进行打点操作：googlePayID=" + orderJson.getGooglePayOrderID() + "--Price=" + orderJson.getPrice() + "--currency=" + orderJson.getCurrency());

        // Revenue and currency come from the cached order, which iapHandler fills from the SKU
        // details. A missing Google order id becomes "" so CONTENT_ID is never null. The content
        // type is fixed.
        Map<String, Object> map = new HashMap<>();
        map.put(AFInAppEventParameterName.REVENUE, orderJson.getPrice());
        map.put(AFInAppEventParameterName.CONTENT_TYPE, "category_a");
        map.put(AFInAppEventParameterName.CONTENT_ID, Utility.isNullOrEmpty(orderJson.getGooglePayOrderID()) ? "" : orderJson.getGooglePayOrderID());
        map.put(AFInAppEventParameterName.CURRENCY, orderJson.getCurrency());
        AppsFlyerLib.getInstance().trackEvent(ContextUtil.getApplicationContext(), AFInAppEventType.PURCHASE, map);
    }


    /**
     * 判断是否需要跳转到充值界面
     *
     * @param activity
     * @param productID
     * @param cpOrderID
     * @param ext
     * @return true代表跳转到中间液，false自主支付
     */
    public static boolean jumpTopupHelp(Activity activity, String productID, String cpOrderID, String ext) {
        // Only mode 1 hands payment to the top-up screen and returns true. Any other mode returns
        // false, and buy then goes on with in-app billing itself.
        boolean isJumpTopUpHelp = false;
        int googlePayMode = YRGameSDKManager.getInstance().getCurrentGooglePayIsMormal();
        if (googlePayMode == 1) {//需要跳转到中间液去支付
            JumpTopUpModel jumpTopUpModel = new JumpTopUpModel();
            jumpTopUpModel.setAppId(GameSDKConfig.getInstance().getAppId());
            String userID = UserInfoUtil.getUserId();
            jumpTopUpModel.setUserId(Utility.isNullOrEmpty(userID) ? "" : userID);
            jumpTopUpModel.setExtral(ext);
            jumpTopUpModel.setOrderID(cpOrderID);
            jumpTopUpModel.setProductID(productID);
            jumpTopUpModel.setAppKey(GameSDKConfig.getInstance().getAppKey());
            jumpTopUpModel.setTopUpCls("com.yr.recharge.ui.RechareActivity");
            jumpTopUpModel.setTopUpPkg(YRGameSDKManager.getInstance().getPackageName());
            SDKLoggerUtil.getLogger().e("begin jump to top up help app");
            UniqueIdentifierUtil.jumpTopUpHelp(activity, jumpTopUpModel);
            isJumpTopUpHelp = true;
        }
        return isJumpTopUpHelp;
    }

    /**
     * 获取商品的金额数据
     */
    public static void getPrice(IabHelper mHelper, Handler handler, Purchase p) {
        // Both the SKU and the developer payload are required, because the payload travels with
        // the SkuDetails as the cache key that iapHandler uses to find the order.
        if (!Utility.isNullOrEmpty(p.getSku()) && !Utility.isNullOrEmpty(p.getDeveloperPayload())) {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(p.getSku());
            IInAppBillingService mService = mHelper.getService();
            if (mService != null) {
                Bundle querySkus = new Bundle();
                // "ITEM_ID_LIST" and, below, "DETAILS_LIST" are the request and response keys of
                // the billing service's getSkuDetails call. The call is made in-line on the
                // calling thread.
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                try {
                    Bundle skuDetails = mService.getSkuDetails(IabHelper.API_VERSION,
                            ContextUtil.getApplicationContext().getPackageName(), IabHelper.ITEM_TYPE_INAPP, querySkus);
                    ArrayList<String> response = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (response != null)
                        for (String thisResponse : response) {
                            try {
                                SkuDetails skuDetail = new SkuDetails(thisResponse);
                                // skuList holds a single SKU, so each matching detail produces at
                                // most one message.
                                for (int i = 0; i < skuList.size(); i++)
                                    if (skuList.get(i).equals(skuDetail.getSku())) {
                                        //获得价格
                                        Message msg = new Message();
                                        // msg.what stays at its default of 0, which is the case
                                        // iapHandler handles. Copying the payload onto the detail
                                        // lets the handler look up the cached order.
                                        skuDetail.setPayload(p.getDeveloperPayload());
                                        msg.obj = skuDetail;
                                        handler.sendMessage(msg);
                                        break;
                                    }


                            } catch (JSONException e) {
                                // A detail that fails to parse is skipped. No message is sent for
                                // it, so that order keeps its earlier price.
                                e.printStackTrace();
                            }
                        }
                } catch (RemoteException e) {
                    // If the remote call fails, nothing is posted and the cached price and
                    // currency stay unset.
                    e.printStackTrace();
                }

            }
        }

    }
}
