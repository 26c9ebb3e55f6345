/*
 * Plain data holder for a hop to an external top-up activity. UniqueIdentifierUtil.jumpTopUpHelp
 * turns topUpPkg and topUpCls into the target component and copies the other six fields into
 * intent extras of the same names. No field is checked or defaulted, so any field left unset stays
 * null.
 */
package com.yr.gamesdk.bean;

/**
 * 跳转到充值页时带过去的数据
 */
public class JumpTopUpModel {
    private String appId;
    private String userId;
    private String extral;
    private String orderID;
    private String productID;
    private String appKey;
    /**
     * Class and package are only used to build the explicit ComponentName; neither is passed to
     * the opened activity as an extra.
     */
    private String topUpCls;
    private String topUpPkg;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getExtral() {
        return extral;
    }

    public void setExtral(String extral) {
        this.extral = extral;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getTopUpCls() {
        return topUpCls;
    }

    public void setTopUpCls(String topUpCls) {
        this.topUpCls = topUpCls;
    }

    public String getTopUpPkg() {
        return topUpPkg;
    }

    public void setTopUpPkg(String topUpPkg) {
        this.topUpPkg = topUpPkg;
    }
}
