/*
 * Produces a signed copy of request parameters: keys are sorted, a timestamp in seconds is added,
 * and an MD5 sign is computed over the joined pairs plus the configured app key.
 */
package com.yr.gamesdk.utils;

import com.yr.gamesdk.config.GameSDKConfig;

import params.HttpParams;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class HttpParamsUtil {

    /**
     * 复制参数并加上 timestamp 和 sign：
     * sign = md5(按键名排序的 key=value 用 & 连接 + "&key=" + appKey)
     */
    public static HttpParams build(HttpParams params) {
        // TreeMap sorts keys by String order, so uppercase keys come before lowercase ones; the
        // copy keeps this order, with sign added last, and a json body set on the input is not
        // carried over.
        Map<String, Object> sorted = new TreeMap<>(params.toJsonObject());
        sorted.put("timestamp", System.currentTimeMillis() / 1000);
        StringBuilder text = new StringBuilder();
        HttpParams signed = new HttpParams();
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            // Example: {b=2, a=1} at timestamp 100 gives the text a=1&b=2&timestamp=100&key=
            // followed by the app key; a null value is written as null.
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            signed.put(entry.getKey(), entry.getValue());
        }
        text.append("key=").append(GameSDKConfig.getInstance().getAppKey());
        signed.put("sign", md5(text.toString()));
        return signed;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zero bytes, so %032x pads the hex string back to 32
            // characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
