/*
 * Stand-in for UMeng's SMS verification listener com.umeng.sms.listener.UMSMSCodeListener (not
 * served by any registry this build reaches): the answer to a code request. result is JSON.
 */
package com.umeng.sms.listener;

public interface UMSMSCodeListener {
    void getCodeSuccess(String result);

    void getCodeFailed(int code, String message);
}
