/*
 * Receives Xiaomi push SDK callbacks and turns each one into an app action. Arrived and
 * pass-through messages go to PushHelper.dispatchMessage with a command string taken from the
 * message extras. Clicks open RouterActivity with that command and report the click back to the
 * SDK. A successful "register" result hands its first argument, the registration id, to
 * PushHelper. Every handler logs the message and returns early when it is null.
 */
package com.pririto.custom.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.pririto.custom.RouterActivity;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 小米推送消息接收器，收到的消息转交给 PushHelper 分发。
 */
public class MiPushMessageReceiver extends PushMessageReceiver {

    private static final String TAG = "PushHelper.XiaoMi";

    /**
     * Copy-on-write list, so readers iterate over a snapshot while other threads append.
     */
    public static List<String> logList = new CopyOnWriteArrayList<>();

    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;


    /**
     * Prefers the "xmdata" extra, rewritten by RouterActivity.parseXmData, and reads the "cmd"
     * extra only when xmdata is absent or empty. A null message or null extras give null, and that
     * null is still passed on by the callers.
     */
    private static String getMessageCmd(MiPushMessage message) {
        if (message == null) {
            AppLogger.logError(TAG, "message is null!");
            return null;
        }
        Map<String, String> extra = message.getExtra();
        if (extra == null) {
            return null;
        }
        String xmdata = extra.get("xmdata");
        if (xmdata != null && !xmdata.isEmpty()) {
            xmdata = RouterActivity.parseXmData(xmdata);
            return xmdata;
        }
        return extra.get("cmd");
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        AppLogger.logDebug(TAG, "onCommandResult is called. " + (message == null ? "null" : message.toString()));
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        AppLogger.logDebug(TAG, "onNotificationMessageArrived is called. " + (message == null ? "null" : message.toString()));
        if (message == null) {
            return;
        }
        // The error code is always 0 from this receiver; dispatchMessage posts the event to the
        // main thread.
        PushHelper.dispatchMessage(context, PushHelper.TYPE_NOTIFY_ARRIVED, getMessageCmd(message), 0);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        AppLogger.logDebug(TAG, "onNotificationMessageClicked is called. " + (message == null ? "null" : message.toString()));
        if (message == null) {
            return;
        }
        // Routing happens here directly instead of through dispatchMessage, so TYPE_NOTIFY_CLICKED
        // is never sent from this class.
        RouterActivity.startWithCmd(context, getMessageCmd(message));

        MiPushClient.reportMessageClicked(context, message);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        AppLogger.logDebug(TAG, "onReceivePassThroughMessage is called. " + (message == null ? "null" : message.toString()));
        if (message == null) {
            return;
        }
        PushHelper.dispatchMessage(context, PushHelper.TYPE_PASS_THROUGH, getMessageCmd(message), 0);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        AppLogger.logDebug(TAG, "onReceiveRegisterResult is called. " + (message == null ? "null" : message.toString()));
        if (message == null) {
            return;
        }
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The registration id is the first command argument; it is null when the list is null or
        // empty.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String log;
        boolean error = false;
        if ("register".equals(command)) {
            // Success needs result code 0 and a non-empty id. Anything else is reported through
            // DataHelper.reportLog at level 3 and logged as an error.
            if (message.getResultCode() == 0 && !TextUtils.isEmpty(cmdArg1)) {
                PushHelper.dispatchMessage(context, PushHelper.TYPE_REGISTER_RESULT, cmdArg1, 0);
                log = "推送注册成功";
            } else {
                DataHelper.reportLog(3, "小米推送错误:" + message.toString());
                error = true;
                log = "推送注册失败";
            }
        } else {
            // For any other command only the SDK's reason text is logged, at debug level.
            log = message.getReason();
        }

        if (error) {
            AppLogger.logError(TAG, log);
        } else {
            AppLogger.logDebug(TAG, log);
        }

    }

    @SuppressLint("SimpleDateFormat")
    private static String getSimpleDate() {
        // Formats the current moment as month-day and time.
        return new SimpleDateFormat("MM-dd hh:mm:ss").format(new Date());
    }

    private static void postRegisterAction() {
        EventMessage.postAction("RegisterPush");
    }

}
