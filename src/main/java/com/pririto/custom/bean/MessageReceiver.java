/*
 * Callback through which WeakMessageHandler delivers each message it accepts.
 */
package com.pririto.custom.bean;

import android.os.Message;

public interface MessageReceiver {

    /**
     * Handler异步消息处理函数
     */
    void onMessageReceived(Message msg);
}
