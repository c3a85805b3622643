/*
 * Stand-in for the QQ Open SDK's com.tencent.tauth.UiError (not served by any registry this build
 * reaches): the error a QQ request reports.
 */
package com.tencent.tauth;

public class UiError {
    private final int errorCode;
    private final String errorMessage;
    private final String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }

    @Override
    public String toString() {
        return "errorCode: " + errorCode + ", errorMsg: " + errorMessage + ", errorDetail: " + errorDetail;
    }
}
