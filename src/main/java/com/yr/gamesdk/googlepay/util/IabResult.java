/*
 * Immutable pair of a response code and a message. Since only 0 means success, any other code from
 * Play and every negative IabHelper code, such as -1003, counts as failure.
 */
package com.yr.gamesdk.googlepay.util;

/**
 * 一次 IAB 操作的结果：response 为 0 表示成功
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
