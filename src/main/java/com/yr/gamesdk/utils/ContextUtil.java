/*
 * Static holder for the application context that YRGameSDKManager.init stores;
 * getApplicationContext returns null before that call.
 */
package com.yr.gamesdk.utils;

import android.content.Context;

public class ContextUtil {
    private static Context applicationContext;

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
