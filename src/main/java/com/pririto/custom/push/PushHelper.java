/*
 * Wraps the Xiaomi push client for the app. initApp stores the Application used by later SDK
 * calls, and startPush registers with the SDK and keeps the callback. Receiver events return
 * through dispatchMessage, which records the registration id and posts each event to the callback
 * on the main thread. registerPushAccount subscribes and sets the alias, then starts a server
 * bind. prepareBind fills the shared pendingBind, bindAccount posts it with Retrofit, and failures
 * reschedule with a growing delay. A successful bind persists the id, which loadRegId reads
 * lazily, and may set bindSuppressed to stop further binds until the next prepareBind.
 */
package com.pririto.custom.push;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.AccountApi;
import com.pririto.custom.util.FileUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 推送帮助类
 */
public class PushHelper {

    /**
     * Vendor codes that vendorName maps to the devicetype string sent to the server;
     * registerPushAccount may overwrite pushType with one of them.
     */
    public static final int PUSH_XIAOMI = 0;
    public static final int PUSH_HUAWEI = 1;
    public static final int PUSH_OPPO = 2;
    public static final int PUSH_VIVO = 3;

    /**
     * Event kinds accepted by dispatchMessage; values outside these four are ignored there.
     */
    public static final int TYPE_REGISTER_RESULT = 1;
    public static final int TYPE_NOTIFY_ARRIVED = 2;
    public static final int TYPE_NOTIFY_CLICKED = 3;
    public static final int TYPE_PASS_THROUGH = 4;

    /**
     * Last registration id delivered by the SDK; registerPushAccount uses it when no old account
     * id is given.
     */
    public static String regId;

    private static final String LOG_TAG = "PushHelper";

    private static Application app;
    private static int pushType;
    private static String account;

    /**
     * Cached persisted id; idLoaded is set before the read, so a failed read is not attempted
     * again.
     */
    public static String storedRegId;
    public static boolean idLoaded;
    private static boolean initialized;

    /**
     * Guards both the lazy load and the save of storedRegId.
     */
    private static final Object lock = new Object();
    private static final String idFilePath;
    /**
     * Wait in milliseconds before the next bind retry; nextRetryDelay grows it and prepareBind
     * resets it.
     */
    private static long retryDelay = 5 * 1000L;
    /**
     * User id of the last successful bind, which is empty for a bind made without a user.
     */
    public static String boundAccount;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static PushCallback callback;

    static {
        // Relative to BApp's files-or-cache directory; the file holds the last bound id as plain
        // text.
        idFilePath = "KDCY" + File.separator + ".Push" + File.separator + "id";
    }

    /**
     * Holds the latest bind request; bindIfMatching compares a retry's user id against it, so
     * retries for a replaced user are dropped.
     */
    private static class BindState {
        String oldRegId;
        String regId;
        String userId;
        String deviceType;
    }

    private static final BindState pendingBind = new BindState();


    /**
     * 初始化推送
     */
    public static void initApp(@NonNull Application application) {
        app = application;
        try {
            // Both branches leave pushType at PUSH_XIAOMI; only registerPushAccount with a
            // non-negative mode changes it later.
            pushType = PUSH_XIAOMI;
            AppConstants.logError(LOG_TAG, "PUSH_XIAOMI");

        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
            pushType = PUSH_XIAOMI;
            AppConstants.logError(LOG_TAG, "PUSH_XIAOMI");
        }
    }

    /**
     * Double-checked load: the preference is read first, and the file only when that is empty. The
     * file must be a readable regular file of at most 256 bytes, which matches saveRegId's
     * 256-character cap. The result may still be null.
     */
    public static String loadRegId() {
        if (!idLoaded) {
            synchronized (lock) {
                if (!idLoaded) {
                    idLoaded = true;
                    try {
                        storedRegId = TipPreferences.getInstance().getPushRegId();
                        if (TextUtils.isEmpty(storedRegId)) {
                            File file = new File(BApp.getFilesDirOrCache(BApp.getInstance()), idFilePath);
                            if (file.exists() && file.canRead() && file.isFile() && (file.length() <= 256)) {
                                storedRegId = FileUtil.readText(file);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return storedRegId;
    }

    public static String getBrandName() {
        return "小米";
    }

    public interface PushCallback {
        void onRegistered(String regId, int error);

        void onArrived(Context context, String message);

        void onClicked(Context context, String message);

        void onPassThrough(Context context, String message);
    }

    /**
     * @param app          Application
     * @param pushCallback PushCallback
     */
    public static void startPush(@NonNull final Application app, @NonNull PushCallback pushCallback) {
        AppConstants.logError(LOG_TAG, "initPush");
        // Stored before registering, so the register result that arrives later can reach it.
        PushHelper.callback = pushCallback;
        try {
            MiPushClient.registerPush(app, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
    }

    public static void checkNotificationPermission(@NonNull Context c) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        boolean e = nm.areNotificationsEnabled();
        if (!e) {
            // 通知栏权限被禁用
            AppLogger.logWarn(LOG_TAG, "通知栏权限被禁用");
        }
    }

    /**
     * 注册成功后回调 regId
     *
     * @param regId String
     */
    private static void notifyRegistered(String regId, int type) {
        // Events that arrive before startPush sets the callback are dropped.
        if (callback != null) {
            callback.onRegistered(regId, type);
        }
    }

    /**
     * 通知消息到达
     *
     * @param context Context
     * @param message 推送过来的消息
     */
    private static void notifyArrived(Context context, String message) {
        if (callback != null) {
            callback.onArrived(context, message);
        }
    }

    /**
     * 通知消息被点击
     *
     * @param context Context
     * @param message String
     */
    private static void notifyClicked(Context context, String message) {
        if (callback != null) {
            callback.onClicked(context, message);
        }
    }

    /**
     * 收到透传消息
     *
     * @param context Context
     * @param message String
     */
    private static void notifyPassThrough(Context context, String message) {
        if (callback != null) {
            callback.onPassThrough(context, message);
        }
    }

    /**
     * 设置通知提醒方式：bit0 通知，bit1 声音
     *
     * @param enableNotify
     * @param enableSound
     */
    public static void setNotifyFlags(boolean enableNotify, boolean enableSound) {
        // Example: notify and sound give 1|2 = 3, and sound alone gives 2.
        int flags = 0;
        if (enableNotify) {
            flags |= 1;
        }
        if (enableSound) {
            flags |= 2;
        }
        try {
            MiPushClient.setLocalNotificationType(app, flags);
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * 将推送事件分发到主线程的回调
     */
    static void dispatchMessage(Context context, int type, String content, int errorCode) {
        // regId is set at once on the calling thread, while every callback runs later on the main
        // looper.
        switch (type) {
            case TYPE_REGISTER_RESULT:
                regId = content;
                AppConstants.logError(LOG_TAG, "PUSH Register:" + content);
                mainHandler.post(() -> notifyRegistered(content, errorCode));
                break;

            case TYPE_NOTIFY_ARRIVED:
                mainHandler.post(() -> notifyArrived(context, content));
                break;

            case TYPE_NOTIFY_CLICKED:
                mainHandler.post(() -> notifyClicked(context, content));
                break;

            case TYPE_PASS_THROUGH:
                mainHandler.post(() -> notifyPassThrough(context, content));
                break;


        }

    }

    public static int getPushType() {
        return pushType;
    }

    public static void resumePush() {
        AppLogger.logDebug(LOG_TAG, "begin pushResume");
        getPushType();
        try {
            MiPushClient.resumePush(app, null);
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
    }

    public static void pausePush() {
        AppLogger.logDebug(LOG_TAG, "begin pushPause");
        getPushType();
        try {
            MiPushClient.pausePush(app, null);
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Requires the Application and an accepted agreement. An empty oldAccount falls back to regId,
     * and that value is what is sent as regid. If both are empty, nothing happens. A negative mode
     * keeps the current pushType.
     */
    public static void registerPushAccount(String oldAccount, String account, int mode) {
        if (app == null) {
            return;
        }

        if (!BaseActivity.sAgreementAccepted) {
            return;
        }

        if (TextUtils.isEmpty(oldAccount)) {
            oldAccount = regId;
        }

        if (TextUtils.isEmpty(oldAccount)) {
            return;
        }

        AppConstants.logError(LOG_TAG, "registerPushAccount:" + account);

        if (mode >= 0) {
            pushType = mode;
        }

        PushHelper.account = account;

        try {
            MiPushClient.subscribe(app, "all", null);
            if (!TextUtils.isEmpty(account)) {
                MiPushClient.setAlias(app, account, null);
                MiPushClient.setUserAccount(app, account, null);
            }
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
        // The fourth argument is 1 for a non-empty account and 0 otherwise, so an empty account
        // binds with an empty userid.
        prepareBind(vendorName(pushType), oldAccount, account, TextUtils.isEmpty(account) ? 0 : 1);
    }

    public static void unRegisterAccount(String account) {
        if (!BaseActivity.sAgreementAccepted) {
            return;
        }

        if (app == null) {
            return;
        }

        AppConstants.logError(LOG_TAG, "unRegisterPushAccount:" + account);

        PushHelper.account = null;

        getPushType();
        try {
            // Every alias and topic currently known to the SDK is removed; no server unbind is
            // sent. An exception stops the loops and is only logged.
            List<String> aliasList = MiPushClient.getAllAlias(app);
            List<String> topicList = MiPushClient.getAllTopic(app);

            if (aliasList != null && !aliasList.isEmpty()) {
                for (String s : aliasList) {
                    MiPushClient.unsetAlias(app, s, null);
                }
            }

            if (topicList != null && !topicList.isEmpty()) {
                for (String s : topicList) {
                    MiPushClient.unsubscribe(app, s, null);
                }
            }
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
    }


    public static void restartPush() {
        if (app == null) {
            return;
        }
        MiPushClient.clearNotification(app);

    }

    /**
     * Empty ids and ids longer than 256 characters are ignored. The in-memory cache is updated
     * even if the preference or file write fails.
     */
    public static void saveRegId(String id) {
        if (TextUtils.isEmpty(id) || (id.length() > 256)) {
            return;
        }

        synchronized (lock) {
            storedRegId = id;
            try {
                TipPreferences.getInstance().setPushRegId(id);
                File file = new File(BApp.getFilesDirOrCache(BApp.getInstance()), idFilePath);
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                FileUtil.writeText(file, id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * oldRegId is the last saved id, so the server can replace it with regId. Clearing suppression
     * and resetting the delay makes each new request start fresh at 5 s.
     */
    private static void prepareBind(String deviceType, String regId, String userId, int userSex) {
        BindState state = PushHelper.pendingBind;
        state.oldRegId = PushHelper.loadRegId();
        state.regId = regId;
        state.userId = (userSex <= 0) ? "" : userId;
        state.deviceType = deviceType;
        bindSuppressed = false;
        resetDelay();
        bindAccount(state.regId, state.deviceType, state.userId, state.oldRegId);
    }

    /**
     * Returns the current delay, then grows it: 5000, 10000, 15000 and so on. Once it reaches
     * 180000 it stays there, because 185000 is clamped back.
     */
    private static long nextRetryDelay() {
        long d = retryDelay;
        retryDelay += 5 * 1000L;
        if (retryDelay > 180000L) {
            retryDelay = 180000;
        }
        return d;
    }

    private static void resetDelay() {
        retryDelay = 5 * 1000L;
    }

    private static void scheduleRetry(String regId, String deviceType, final String userId,
                                      String oldRegId) {
        // Every retry consumes one step of the delay and goes through bindIfMatching, not straight
        // to bindAccount.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> bindIfMatching(userId, regId, deviceType, oldRegId), nextRetryDelay());
    }

    public static String vendorName(int pushType) {
        switch (pushType) {
            case PUSH_XIAOMI:
                return "xiaomi";
            case PUSH_OPPO:
                return "oppo";
            case PUSH_VIVO:
                return "vivo";
            case PUSH_HUAWEI:
                return "huawei";
            default:
                // Unknown codes fall back to the Xiaomi name.
                return "xiaomi";
        }
    }

    private static boolean unusedBool = false;

    static void retryBind(String regId, String deviceType, String userId, String oldRegId) {
        scheduleRetry(regId, deviceType, userId, oldRegId);
    }

    /**
     * 仅当待绑定的用户未变化时才重试绑定
     */
    private static void bindIfMatching(String expectedUserId, String regId, String deviceType, String oldRegId) {
        if (TextUtils.isEmpty(expectedUserId)) {
            if (!TextUtils.isEmpty(PushHelper.pendingBind.userId)) {
                return;
            }
        } else if (!expectedUserId.equals(PushHelper.pendingBind.userId)) {
            return;
        }

        bindAccount(regId, deviceType, expectedUserId, oldRegId);
    }

    /**
     * A null regId ends the chain. With no network a retry is scheduled. When suppressed, it
     * returns without rescheduling, so pending retries stop there. A user id that differs from the
     * logged-in one, when both are non-empty, is also skipped.
     */
    private static void bindAccount(String regId, String deviceType, String userId, String oldRegId) {
        if (regId == null) {
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            scheduleRetry(regId, deviceType, userId, oldRegId);
            return;
        }

        try {
            if (bindSuppressed) {
                return;
            }

            if ((!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(Account.getUserId())) && !userId.equals(Account.getUserId())) {
                return;
            }

            AppLogger.logDebug(LOG_TAG, "bindPushAccount:" + userId);

            AccountApi api = new Retrofit.Builder()
                    .baseUrl("https://api.app.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(AccountApi.class);


            // Base params from DataHelper.createParams plus the four bind fields, with nulls sent
            // as empty strings.
            Map<String, Object> map = DataHelper.createParams();
            map.put("regid", regId);
            map.put("devicetype", deviceType);
            map.put("userid", userId != null ? userId : "");
            map.put("oldregid", oldRegId != null ? oldRegId : "");

            Call<BaseResult> answers = api.bindPush(map);
            answers.enqueue(new Callback<BaseResult>() {
                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> r) {
                    boolean success = false;
                    try {
                        BaseResult c = r.body();
                        // Only a non-null body reporting success counts. Other responses and
                        // exceptions here fall through to a retry.
                        if (c != null && c.isSuccess()) {
                            AppLogger.logDebug(LOG_TAG, "bindPushAccount success:" + userId);
                            PushHelper.boundAccount = userId;
                            // If either the bound id or the logged-in id is non-empty, suppress
                            // only when the bound id equals the logged-in one. If both are empty,
                            // suppress as well. Example: an anonymous bind while a user is logged
                            // in leaves binds allowed.
                            if (!TextUtils.isEmpty(PushHelper.boundAccount) || !TextUtils.isEmpty(Account.getUserId())) {
                                if (userId != null && userId.equals(Account.getUserId())) {
                                    PushHelper.setBindSuppressed(true);
                                }
                            } else {
                                PushHelper.setBindSuppressed(true);
                            }
                            // The saved id becomes oldRegId for the next prepareBind.
                            PushHelper.saveRegId(regId);
                            success = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!success) {
                        AppLogger.logDebug(LOG_TAG, "bindPushAccount error:" + userId);
                        PushHelper.retryBind(regId, deviceType, userId, oldRegId);
                    }
                }

                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    t.printStackTrace();

                    AppLogger.logDebug(LOG_TAG, "bindPushAccount error:" + userId);
                    // A transport failure is retried the same way as an unsuccessful response.
                    PushHelper.retryBind(regId, deviceType, userId, oldRegId);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            AppLogger.logDebug(LOG_TAG, "bindPushAccount error:" + userId);
            // Exceptions while building or enqueuing the call also reschedule, with the next
            // delay.
            scheduleRetry(regId, deviceType, userId, oldRegId);
        }
    }

    private static boolean unusedBool2Init = false;

    /**
     * Called from the Retrofit callback; bindAccount reads the flag when each attempt starts.
     */
    static void setBindSuppressed(boolean suppressed) {
        bindSuppressed = suppressed;
    }

    /**
     * True after a bind that needs no repeat; only prepareBind clears it.
     */
    private static boolean bindSuppressed;
    private static boolean unusedBool2;
}
