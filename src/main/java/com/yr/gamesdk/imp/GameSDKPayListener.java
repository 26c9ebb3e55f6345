/*
 * Callback through which the game receives each PayResult, marked SUCCEED or FAILURE.
 */
package com.yr.gamesdk.imp;

import com.yr.gamesdk.bean.PayResult;

/**
 * 游戏接收支付结果的回调
 */
public interface GameSDKPayListener {

    enum PayStatus {
        SUCCEED, FAILURE
    }

    void onPay(PayResult payResult);
}
