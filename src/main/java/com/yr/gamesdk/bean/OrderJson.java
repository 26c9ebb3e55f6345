/*
 * Mutable record of one Google purchase kept for sending to the server again later: the order ids
 * on both sides, the user, extra data, amount, currency and the request body to resend. Getters
 * return exactly what was set and nothing is validated, so unset strings are null while createTime
 * and price start at 0.
 */
package com.yr.gamesdk.bean;

/**
 * 本地缓存的一笔 Google 订单，用于补单
 */
public class OrderJson {
    /**
     * Kept apart from cpOrderID; the SkuDetails payload comment names this same id as the order
     * whose price was queried.
     */
    private String onlyCpOrderID;
    private String cpOrderID;
    private String userID;
    private String ext;
    private long createTime;
    /**
     * Stored as a double, unlike the long micro-unit amount held by SkuDetails.
     */
    private double price;
    private String currency;
    private String googlePayOrderID;
    /**
     * 发给服务端校验的 json 请求体
     */
    private String orderDataJson;

    public String getOnlyCpOrderID() {
        return onlyCpOrderID;
    }

    public void setOnlyCpOrderID(String onlyCpOrderID) {
        this.onlyCpOrderID = onlyCpOrderID;
    }

    public String getCpOrderID() {
        return cpOrderID;
    }

    public void setCpOrderID(String cpOrderID) {
        this.cpOrderID = cpOrderID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getGooglePayOrderID() {
        return googlePayOrderID;
    }

    public void setGooglePayOrderID(String googlePayOrderID) {
        this.googlePayOrderID = googlePayOrderID;
    }

    public String getOrderDataJson() {
        return orderDataJson;
    }

    public void setOrderDataJson(String orderDataJson) {
        this.orderDataJson = orderDataJson;
    }
}
