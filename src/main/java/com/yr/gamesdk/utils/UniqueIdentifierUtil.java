/*
 * Helpers that check whether a package is installed and open another app's top-up activity with
 * the fields of a JumpTopUpModel as extras. checkPackageApp reads the context stored by
 * YRGameSDKManager.init, so init must run first.
 */
package com.yr.gamesdk.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.yr.gamesdk.bean.JumpTopUpModel;

public class UniqueIdentifierUtil {

    /**
     * 手机上是否安装了该应用
     */
    public static boolean checkPackageApp(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which becomes
            // false.
            ContextUtil.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 打开充值页
     */
    public static void jumpTopUpHelp(Activity activity, JumpTopUpModel model) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(model.getTopUpPkg(), model.getTopUpCls()));
        intent.putExtra("appId", model.getAppId());
        intent.putExtra("userId", model.getUserId());
        intent.putExtra("extral", model.getExtral());
        intent.putExtra("orderID", model.getOrderID());
        intent.putExtra("productID", model.getProductID());
        intent.putExtra("appKey", model.getAppKey());
        // startActivity throws ActivityNotFoundException when no such component exists;
        // checkPackageApp on topUpPkg can be called first.
        activity.startActivity(intent);
    }
}
