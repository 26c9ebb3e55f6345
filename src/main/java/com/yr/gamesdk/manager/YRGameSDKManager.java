/*
 * SDK entry point: stores the application context in ContextUtil, loads the app's manifest
 * meta-data into GameSDKConfig and keeps the pay mode. init must run before anything that reads
 * ContextUtil, such as getPackageName here or UniqueIdentifierUtil.checkPackageApp.
 */
package com.yr.gamesdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.utils.ContextUtil;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

/**
 * SDK 入口：游戏在使用支付工具前先调用 init
 */
public class YRGameSDKManager {
    private static final String META_GOOGLE_PAY_MODE = "YR_GOOGLE_PAY_MODE";
    private static YRGameSDKManager instance;
    /**
     * 0：游戏内 Google 支付；1：跳转到充值页
     */
    private int googlePayMode;

    public static YRGameSDKManager getInstance() {
        if (instance == null) {
            synchronized (YRGameSDKManager.class) {
                if (instance == null) {
                    instance = new YRGameSDKManager();
                }
            }
        }
        return instance;
    }

    private YRGameSDKManager() {
    }

    public void init(Activity activity) {
        Context context = activity.getApplicationContext();
        // Set first so the context is in place even when reading meta-data fails below.
        ContextUtil.setApplicationContext(context);
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure metaData stays null, so every config value becomes "" and the mode
            // becomes 0.
            SDKLoggerUtil.getLogger().e("read sdk config failed: " + e.getMessage());
        }
        GameSDKConfig.getInstance().loadConfig(metaData);
        // Bundle.getInt returns 0 for an absent key, so a missing entry also selects mode 0.
        googlePayMode = metaData == null ? 0 : metaData.getInt(META_GOOGLE_PAY_MODE);
    }

    public int getCurrentGooglePayIsMormal() {
        return googlePayMode;
    }

    public String getPackageName() {
        return ContextUtil.getApplicationContext().getPackageName();
    }
}
