/*
 * Lazily created singleton around android.util.Log: the one-argument e logs under a fixed tag, and
 * the other methods take a tag and optional format arguments.
 */
package com.yr.gamesdk.utils.logger;

import android.util.Log;

public class SDKLoggerUtil {
    private static final String TAG = "YRGameSDK";
    private static SDKLoggerUtil logger;

    public static SDKLoggerUtil getLogger() {
        if (logger == null) {
            synchronized (SDKLoggerUtil.class) {
                if (logger == null) {
                    logger = new SDKLoggerUtil();
                }
            }
        }
        return logger;
    }

    private SDKLoggerUtil() {
    }

    public void e(String msg) {
        Log.e(TAG, msg);
    }

    public void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    public void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    /**
     * 只有带参数时才格式化，普通消息里的 % 原样输出
     */
    private static String format(String msg, Object... args) {
        // Example: i(tag, "100%") logs 100% unchanged, while i(tag, "%s ok", x) is formatted; once
        // arguments are given, a stray % makes String.format throw.
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }
}
