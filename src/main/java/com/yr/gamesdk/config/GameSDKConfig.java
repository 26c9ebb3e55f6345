/*
 * Singleton holding the app id, key, channel, load-packet value and server URL that loadConfig
 * reads from the manifest bundle. Every field starts as an empty string, so the getters never
 * return null, even before loadConfig runs. HttpRequestBuilder puts getServerUrl in front of every
 * request path, and HttpParamsUtil signs with getAppKey.
 */
package com.yr.gamesdk.config;

import android.os.Bundle;

/**
 * SDK 配置，来自游戏 manifest 中的 meta-data
 */
public class GameSDKConfig {
    private static final String META_APP_ID = "YR_APP_ID";
    private static final String META_APP_KEY = "YR_APP_KEY";
    private static final String META_CHANNEL_ID = "YR_CHANNEL_ID";
    private static final String META_LOAD_PACKET = "YR_LOAD_PACKET";
    private static final String META_SERVER_URL = "YR_SERVER_URL";

    /**
     * Only GooglePay is defined; SuperTool keeps one of these values.
     */
    public enum ActivityResultType {
        GooglePay
    }

    private static GameSDKConfig instance;
    private String appId = "";
    private String appKey = "";
    private String channelId = "";
    private String appLoadPacket = "";
    private String serverUrl = "";

    public static GameSDKConfig getInstance() {
        if (instance == null) {
            synchronized (GameSDKConfig.class) {
                if (instance == null) {
                    instance = new GameSDKConfig();
                }
            }
        }
        return instance;
    }

    private GameSDKConfig() {
    }

    /**
     * 由 YRGameSDKManager.init 调用
     */
    public void loadConfig(Bundle metaData) {
        // A null bundle makes every field an empty string, because getValue maps a missing bundle
        // and a missing key alike to "".
        appId = getValue(metaData, META_APP_ID);
        appKey = getValue(metaData, META_APP_KEY);
        channelId = getValue(metaData, META_CHANNEL_ID);
        appLoadPacket = getValue(metaData, META_LOAD_PACKET);
        serverUrl = getValue(metaData, META_SERVER_URL);
    }

    /**
     * 数字写的 meta-data 读出来是 Integer，统一转成字符串
     */
    private static String getValue(Bundle metaData, String key) {
        // Example: a value written as 12345 comes back as Integer 12345 and is stored as "12345";
        // an absent key gives "".
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getAppLoadPacket() {
        return appLoadPacket;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
