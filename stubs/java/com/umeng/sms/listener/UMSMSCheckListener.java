/*
 * Stand-in for UMeng's SMS verification listener com.umeng.sms.listener.UMSMSCheckListener (not
 * served by any registry this build reaches): the answer to a code check. result is JSON.
 */
package com.umeng.sms.listener;

public interface UMSMSCheckListener {
    void checkCodeSuccess(String result);

    void checkCodeFailed(int code, String message);
}
