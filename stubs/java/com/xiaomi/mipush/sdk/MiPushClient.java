/*
 * Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushClient (not served by any
 * registry this build reaches). Push is not rebuilt: no push server can be reached through this
 * stand-in, so every command (registration first of all) fails, and its result reaches the app's
 * PushMessageReceiver as the real SDK's does: a broadcast to the app's own package (see
 * PushMessageReceiver). Nothing is registered, so no alias, topic or account is ever set.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MiPushClient {
    static final String COMMAND_REGISTER = "register";
    private static final String COMMAND_SET_ALIAS = "set-alias";
    private static final String COMMAND_UNSET_ALIAS = "unset-alias";
    private static final String COMMAND_SET_ACCOUNT = "set-account";
    private static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    private static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";
    private static final String COMMAND_PAUSE_PUSH = "pause-push";
    private static final String COMMAND_RESUME_PUSH = "resume-push";

    /** The result code of a command when the push service cannot be reached. */
    private static final long ERROR_SERVICE_UNAVAILABLE = 70000001L;
    private static final String REASON_SERVICE_UNAVAILABLE = "push service unavailable";

    private static int localNotificationType = -1;

    private MiPushClient() {
    }

    private static void reportFailure(Context context, String command, String... arguments) {
        List<String> args = new ArrayList<>();
        Collections.addAll(args, arguments);
        MiPushCommandMessage message = new MiPushCommandMessage(command, args,
                ERROR_SERVICE_UNAVAILABLE, REASON_SERVICE_UNAVAILABLE);
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        reportFailure(context, COMMAND_REGISTER);
    }

    /** flags: bit 0 notification, bit 1 sound; a local setting, kept for the notifications this client would show. */
    public static void setLocalNotificationType(Context context, int flags) {
        localNotificationType = flags;
    }

    public static void pausePush(Context context, String category) {
        reportFailure(context, COMMAND_PAUSE_PUSH);
    }

    public static void resumePush(Context context, String category) {
        reportFailure(context, COMMAND_RESUME_PUSH);
    }

    public static void subscribe(Context context, String topic, String category) {
        reportFailure(context, COMMAND_SUBSCRIBE_TOPIC, topic);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        reportFailure(context, COMMAND_UNSUBSCRIBE_TOPIC, topic);
    }

    public static void setAlias(Context context, String alias, String category) {
        reportFailure(context, COMMAND_SET_ALIAS, alias);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        reportFailure(context, COMMAND_UNSET_ALIAS, alias);
    }

    public static void setUserAccount(Context context, String account, String category) {
        reportFailure(context, COMMAND_SET_ACCOUNT, account);
    }

    public static List<String> getAllAlias(Context context) {
        return new ArrayList<>();
    }

    public static List<String> getAllTopic(Context context) {
        return new ArrayList<>();
    }

    /** The click would be reported to the push server; there is none. */
    public static void reportMessageClicked(Context context, MiPushMessage message) {
    }

    /** This client shows no notifications, so there are none to clear. */
    public static void clearNotification(Context context) {
    }
}
