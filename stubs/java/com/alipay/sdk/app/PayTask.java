package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask, which Maven Central does not serve. It is a billing
 * service and is not rebuilt: no payment is ever made, and every payment answers that the user
 * cancelled it (resultStatus "6001"). Nothing in the app changes that; only a test's own call to
 * setPaidForTest makes later payments answer paid ("9000").
 */
public class PayTask {
    private static volatile boolean paidForTest;

    public PayTask(Activity activity) {
    }

    /**
     * Test hook: the answer of the payments that follow. Not to be called by the app.
     */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * Answers the payment of the signed order string: resultStatus, memo and result.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (paidForTest) {
            result.put("resultStatus", "9000");
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户取消");
        }
        result.put("result", "");
        return result;
    }
}
