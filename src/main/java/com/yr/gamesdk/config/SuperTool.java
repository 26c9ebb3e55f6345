/*
 * Process-wide singleton, created lazily under a class lock, that holds one ActivityResultType
 * value; within this class it is only written, through setPayType.
 */
package com.yr.gamesdk.config;

/**
 * 记录当前 onActivityResult 属于哪种业务
 */
public class SuperTool {
    private static SuperTool instance;
    private GameSDKConfig.ActivityResultType payType;

    public static SuperTool getInstance() {
        if (instance == null) {
            synchronized (SuperTool.class) {
                if (instance == null) {
                    instance = new SuperTool();
                }
            }
        }
        return instance;
    }

    private SuperTool() {
    }

    public void setPayType(GameSDKConfig.ActivityResultType payType) {
        this.payType = payType;
    }
}
