package com.pririto.custom.define;

import androidx.annotation.NonNull;

/**
 * The code of an error reported to the server (DataHelper.reportError): 1 network, 2 server,
 * 3 an exception in the app.
 */
public final class ErrorCode {
    private final int code;

    private ErrorCode(int code) {
        this.code = code;
    }

    public static ErrorCode of(int code) {
        return new ErrorCode(code);
    }

    public int getCode() {
        return code;
    }

    @NonNull
    @Override
    public String toString() {
        return "ErrorCode{" + code + '}';
    }
}
