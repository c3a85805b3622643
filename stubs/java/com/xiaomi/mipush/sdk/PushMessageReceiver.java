/*
 * Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.PushMessageReceiver (not served by any
 * registry this build reaches). MiPushClient reports the result of each command as a broadcast
 * with action ACTION_RECEIVE_MESSAGE to the app's own package; the app's subclass, declared in
 * the manifest with that action, gets it here and it is handed to onReceiveRegisterResult (for
 * "register") or onCommandResult (any other command).
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_COMMAND_MESSAGE = "key_command";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            return;
        }
        Object extra = intent.getSerializableExtra(EXTRA_COMMAND_MESSAGE);
        if (extra instanceof MiPushCommandMessage) {
            MiPushCommandMessage message = (MiPushCommandMessage) extra;
            if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            } else {
                onCommandResult(context, message);
            }
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
