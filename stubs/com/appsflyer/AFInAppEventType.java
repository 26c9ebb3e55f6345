/*
 * 替身（stand-in）：AppsFlyer 的事件名。
 */
package com.appsflyer;

public class AFInAppEventType {
    /**
     * AppsFlyer's value is af_purchase.
     */
    public static final String PURCHASE = "purchase";
}
