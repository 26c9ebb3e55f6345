/*
 * 替身（stand-in）：AppsFlyer 的事件参数名。
 */
package com.appsflyer;

/**
 * Values lack AppsFlyer's af_ prefix.
 */
public class AFInAppEventParameterName {
    public static final String REVENUE = "revenue";
    public static final String CONTENT_TYPE = "content_type";
    public static final String CONTENT_ID = "content_id";
    public static final String CURRENCY = "currency";
}
