/*
 * Stand-in for UMeng's SMS verification service com.umeng.sms.UMSMS (not served by any registry
 * this build reaches). It issues a random six-digit code for a mobile number and later checks a
 * code against it. There is no SMS gateway here: the message that would be sent is written to the
 * device log (tag "UMSMS"). A code is valid for five minutes and for one successful check.
 * Answers are JSON in the service's form: {"success":true,...}, and for a check
 * {"success":true,"data":{"verifyStatus":true|false}}.
 */
package com.umeng.sms;

import android.util.Log;

import com.umeng.sms.listener.UMSMSCheckListener;
import com.umeng.sms.listener.UMSMSCodeListener;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class UMSMS {
    private static final String TAG = "UMSMS";
    private static final long CODE_LIFETIME_MS = 5 * 60 * 1000L;
    private static final int ERROR_BAD_NUMBER = 1;
    private static final int ERROR_NO_CODE = 2;

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, IssuedCode> issued = new HashMap<>();

    private UMSMS() {
    }

    private static final class IssuedCode {
        final String code;
        final long expiresAt;

        IssuedCode(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    private static boolean isMobileNumber(String phone) {
        return phone != null && phone.matches("1[0-9]{10}");
    }

    public static void getVerificationCode(String phone, String templateCode, UMSMSCodeListener listener) {
        if (!isMobileNumber(phone)) {
            listener.getCodeFailed(ERROR_BAD_NUMBER, "invalid mobile number");
            return;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (issued) {
            issued.put(phone, new IssuedCode(code, System.currentTimeMillis() + CODE_LIFETIME_MS));
        }
        Log.i(TAG, "SMS " + templateCode + " to " + phone + ": verification code " + code);
        listener.getCodeSuccess("{\"success\":true}");
    }

    public static void commitVerificationCode(String phone, String code, UMSMSCheckListener listener) {
        IssuedCode issuedCode;
        synchronized (issued) {
            issuedCode = issued.get(phone);
        }
        if (issuedCode == null) {
            listener.checkCodeFailed(ERROR_NO_CODE, "no code was requested for this number");
            return;
        }
        boolean verified = issuedCode.code.equals(code) && System.currentTimeMillis() <= issuedCode.expiresAt;
        if (verified) {
            synchronized (issued) {
                issued.remove(phone);
            }
        }
        listener.checkCodeSuccess("{\"success\":true,\"data\":{\"verifyStatus\":" + verified + "}}");
    }
}
