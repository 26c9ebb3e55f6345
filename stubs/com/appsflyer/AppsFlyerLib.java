/*
 * 替身（stand-in）：AppsFlyer 广告归因 SDK，trackEvent 只把事件和参数写进日志（tag "AppsFlyer"）。
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Sends nothing to AppsFlyer's servers, unlike the SDK.
        Log.i("AppsFlyer", "trackEvent " + eventName + " " + eventValues);
    }
}
