/*
 * Returns 32 lowercase hex characters: a random UUID with its four dashes removed.
 */
package com.yr.gamesdk.utils;

import java.util.UUID;

public class IDUtils {

    /**
     * 每次调用生成一个新的唯一 id
     */
    public static String getSingleID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
