package com.pririto.custom.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

/**
 * Broadcasts inside the app: every broadcast is limited to this package and every receiver is
 * registered as not exported.
 */
public final class BroadcastHelper {

    /** Sent when a photo of a work has been uploaded; extras below. */
    public static final String ACTION_ASSET_UPLOADED = "com.pririto.photoprint.asset_uploaded";
    public static final String EXTRA_APP_ID = "appid";
    public static final String EXTRA_SMALL_PIC = "smallpic";
    public static final String EXTRA_PHOTO_ID = "photoid";

    /** Actions that close the screens of a finished creation flow. */
    public enum LocalAction {
        EXIT_PAGE("ExitPage"),
        EXIT_ALBUMBOOK("ExitAlbumBookPage"),
        EXIT_TEMPLATE("ExitTemplatePage");

        public final String action;

        LocalAction(String action) {
            this.action = action;
        }
    }

    private BroadcastHelper() {
    }

    public static void register(Context context, BroadcastReceiver receiver, List<String> actions) {
        if (context == null || receiver == null || actions == null || actions.isEmpty()) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            if (!TextUtils.isEmpty(action)) {
                filter.addAction(action);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void register(Context context, BroadcastReceiver receiver, String action) {
        register(context, receiver, Collections.singletonList(action));
    }

    /**
     * Registers a receiver that finishes the activity when the local action is sent. The caller
     * keeps it and passes it to unregister.
     */
    public static BroadcastReceiver register(final Activity activity, LocalAction localAction) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        };
        register(activity, receiver, localAction.action);
        return receiver;
    }

    /** Null receivers, and receivers that are not registered, are ignored. */
    public static void unregister(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // not registered
        }
    }

    public static void sendAction(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void sendAction(Context context, String action) {
        if (!TextUtils.isEmpty(action)) {
            sendAction(context, new Intent(action));
        }
    }

    public static void sendAction(Context context, LocalAction localAction) {
        if (localAction != null) {
            sendAction(context, localAction.action);
        }
    }

    public static void sendAssetUploaded(Context context, String appId, String smallPic, long photoId) {
        Intent intent = new Intent(ACTION_ASSET_UPLOADED);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_SMALL_PIC, smallPic);
        intent.putExtra(EXTRA_PHOTO_ID, photoId);
        sendAction(context, intent);
    }
}
