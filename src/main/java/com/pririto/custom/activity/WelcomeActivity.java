/*
 * Launch screen that decides how the user enters the app. It waits for the user-agreement dialog
 * when one is needed, then holds a 2500 ms splash while it starts an update check, a main-page
 * prefetch, an unread-count request and an account refresh. Results come back as messages on an
 * ActivityHolder and land in onMessageReceived, which stores them in fields that startMainActivity
 * later hands to MainActivity. tryProceed navigates only once the delay has ended, the splash is
 * marked ready and the activity is resumed: it closes an ad launch, opens the guide on a first
 * launch, or opens the main screen, and a forced update blocks the last two. The nested types
 * define ad callbacks and a listener that logs and records ad events.
 */
package com.pririto.custom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.article.CoverImageSelectActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.define.Update;
import com.pririto.custom.define.UpdateManager;
import com.pririto.custom.feed.MessagesCount;
import com.pririto.custom.feed.MessageManager;
import com.pririto.custom.main.AgreementDialog;
import com.pririto.custom.main.MainActivity;
import com.pririto.custom.main.MainHelper;
import com.pririto.custom.main.MainPageModel;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.util.OSUtils;
import com.pririto.custom.util.ShareHelper;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;

import com.pririto.custom.config.FeatureFlags;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WelcomeActivity extends BaseActivity implements AgreementDialog.AgreementListener {

    public static final int MSG_ONE = 1;

    public static final int MSG_ZERO = 0;
    public static final int MSG_PAGE_READY = 2;

    private static final String TAG = WelcomeActivity.class.getSimpleName();

    /**
     * Minimum time the splash stays up; initViews schedules MSG_DELAY_DONE after this many
     * milliseconds, and tryProceed waits for it.
     */
    private static final int SPLASH_DELAY_MS = 2500;
    private static final int AD_TIMEOUT_MS = 4000;

    private static final int MSG_SPLASH_DONE = 0x01;
    private static final int MSG_SPLASH_READY = 0x02;
    /**
     * Sent when the splash delay ends, or at once after the agreement on a first launch, to set
     * delayFinished.
     */
    private static final int MSG_DELAY_DONE = 0x03;

    private static final int MSG_FOUR = 4;
    private static final int MSG_FIVE = 5;

    private static final int MSG_MESSAGES_COUNT = 21;
    private static final int MSG_MESSAGES_ERROR = 22;
    /**
     * Its queued messages reach onMessageReceived, and tryProceed and onDestroy clear everything
     * queued on this handler.
     */
    private final ActivityHolder handler = new ActivityHolder(this);
    private ImageView welcomeWordView;
    private SharedPreferences preferences;
    private int countdown = 4;
    /**
     * True only between onResume and onPause, so tryProceed never navigates while the activity is
     * in the background.
     */
    private boolean resumed = false;

    /**
     * Unread counts from loadMessagesCount, passed to MainActivity; stays null if the request has
     * not answered by the time the main screen opens.
     */
    private MessagesCount messagesCount;
    private LoginCallback accountListener;
    private String accountToken;
    /**
     * Set by LoginCallback or openGuideActivity when the account is logged out, and passed to
     * MainActivity; null when no logout happened.
     */
    private String accountType;
    private String command;
    private Uri uri;
    private boolean adFlag;
    private boolean openMainFlag;
    /**
     * Guards initViews, which onCreate, showAgreementOrStart and the agreement event can all
     * reach, so setup runs once.
     */
    private boolean viewsInitialized;
    /**
     * Makes startMainActivity run once, so the command path and tryProceed cannot both open
     * MainActivity.
     */
    private boolean mainStarted;
    private volatile boolean guideShown = false;
    private boolean agreementShowing;
    private boolean delayFinished = false;
    private boolean splashReady = false;
    private boolean needRelogin;
    /**
     * Set in onDestroy so late calls into tryProceed do nothing.
     */
    private volatile boolean destroyed = false;
    /**
     * True when the stored last_version differs from the constant openGuideActivity writes, which
     * sends tryProceed to the guide.
     */
    private volatile boolean firstLaunch = false;
    private static final int MSG_UPDATE_INFO = 30;
    private static final int MSG_NO_UPDATE = 31;
    private static final int MSG_AD_SHOW = 41;
    private static final int MSG_AD_HIDE = 42;
    /**
     * Static, so once set it stays for the process and blocks startMainActivity and
     * openGuideActivity in later instances; it is only reassigned when newer update info arrives.
     */
    private static boolean updateForced;
    public static boolean welcomeShown = false;
    /**
     * Extra keys shared by the start helpers, readIntentExtras and onSaveInstanceState; they must
     * match in all three places.
     */
    private static final String KEY_AD_FLAG = "EXTRA_AD_FLAG";
    private static final String KEY_OPEN_MAIN_FLAG = "EXTRA_OPEN_MAIN_FLAG";
    private static final String KEY_CMD = "EXTRA_CMD";
    private static final String KEY_URI = "EXTRA_URI";

    /**
     * The dialog callbacks keep agreementShowing in step with the dialog, so showAgreementOrStart
     * does not open a second copy.
     */
    @Override
    public void onDialogDismissed() {
        this.agreementShowing = false;
    }

    @Override
    public void onAgreeDeclined() {
        // 不同意协议则离开应用
        finish();
    }

    @Override
    public void onDialogShown() {
        this.agreementShowing = true;
    }

    /**
     * Relaunches this screen as the root of a fresh task; the open-main flag keeps onCreate from
     * closing it, and with no command or uri the normal splash wait applies before MainActivity
     * opens.
     */
    public static void startToMain(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle bundle = new Bundle(1);
        bundle.putBoolean(KEY_OPEN_MAIN_FLAG, true);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Without CLEAR_TASK this activity may not be the task root, so the open-main flag is what
     * keeps onCreate from closing it; initViews then opens MainActivity at once because a command
     * or uri is present.
     */
    public static void startWithCmd(Context context, String cmd, Uri uri) {
        if (context == null) return;
        AppLogger.logDebug(TAG, "WelcomeActivity start cmd:" + cmd + ", uri:" + uri);
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle(3);
        bundle.putBoolean(KEY_OPEN_MAIN_FLAG, true);
        bundle.putString(KEY_CMD, cmd);
        bundle.putParcelable(KEY_URI, uri);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * The ad flag makes tryProceed simply finish after the splash instead of navigating, and keeps
     * onCreate from resetting sFirstRestore.
     */
    public static void startForAd(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.putExtra(KEY_AD_FLAG, true);
        context.startActivity(intent);
    }

    /**
     * One-time setup once the agreement is settled: reads the user id and launch version, arms the
     * splash timer and starts all background requests, then either waits on tryProceed or goes
     * straight to MainActivity.
     */
    private void initViews() {
        if (viewsInitialized) return;
        viewsInitialized = true;

        welcomeWordView = findViewById(R.id.img_welcome_word);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        accountToken = Account.getUserId();

        ensureConfigVersion();
        firstLaunch = isVersionChanged();

        WelcomeActivity.welcomeShown = false;
        // Marked ready here, so in practice only the delay and the resumed state gate tryProceed.
        splashReady = true;

        handler.sendEmptyMessageDelayed(MSG_DELAY_DONE, SPLASH_DELAY_MS);

        if (BaseActivity.sAgreementAccepted) {
            // Opens the cover selection screen 1500 ms in, before the 2500 ms splash delay ends;
            // tryProceed and onDestroy drop this post if they clear the handler first.
            handler.postDelayed(()->{
                openCoverSelect();
            },1500);
        }

        checkUpdate();
        loadMainPage();
        loadMessagesCount(accountToken);

        loginAccount();

        // A command or uri skips the splash wait; otherwise tryProceed is tried now and again when
        // the delay message and onResume arrive.
        if(null == command && uri == null )
        {
            tryProceed();
        }
        else
        {
            startMainActivity();
        }
    }

    /**
     * SETTING_RE_LOGIN reads -1 when never stored. A signed-out user just gets it set to 1; a
     * signed-in user gets an account refresh whose callback may log out. Example: missing or 0
     * gives shouldReLogin true, stored 1 gives false.
     */
    private void loginAccount() {
        int reLogin = preferences.getInt("SETTING_RE_LOGIN", -1);
        if (TextUtils.isEmpty(accountToken)) {
            if (-1 == reLogin) {
                preferences.edit().putInt("SETTING_RE_LOGIN", 1).apply();
            }
            return;
        }
        boolean shouldReLogin = -1 == reLogin || reLogin < 1;
        accountListener = new LoginCallback(shouldReLogin);
        AccountManager.getInstance().requestAccountRefresh(accountListener, true);
    }

    /**
     * Shows the dialog only when none is open and TipPreferences still asks for it; otherwise the
     * agreement is treated as accepted and setup continues directly.
     */
    private void showAgreementOrStart() {
        if (!BaseActivity.sAgreementAccepted && !agreementShowing) {
            if (TipPreferences.getInstance().needsAppAgreement()) {
                AgreementDialog.show(getSupportFragmentManager(), false);
                agreementShowing = true;
            } else {
                BaseActivity.sAgreementAccepted = true;
                initViews();
            }
        }
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage message) {
        // This event performs the setup that onCreate put off while the dialog was pending.
        if ("AgreeComplete".equals(message.getAction())) {

            // 初始化再跳转
            initViews();

            // 如果是首次安装，立即进入下一步
            if (firstLaunch) {
                // Sending both messages now skips the 2500 ms wait; the delayed MSG_DELAY_DONE
                // from initViews is cleared when tryProceed navigates.
                handler.sendEmptyMessage(MSG_DELAY_DONE);
                handler.sendEmptyMessage(MSG_SPLASH_READY);
            }
        }
    }

    @Override
    protected void onIdleTask() {
        // Runs only after the agreement; on real devices it revokes any stored SINA authorization
        // through the Umeng share API, and any exception from the check is printed and ignored.
        if (BaseActivity.sAgreementAccepted) {
            try {
                // 模拟器上不处理
                if (!OSUtils.isEmulatorModel()
                        && UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.SINA)
                        && UMShareAPI.get(this).isAuthorize(this, SHARE_MEDIA.SINA)) {
                    UMShareAPI.get(this).deleteOauth(this, SHARE_MEDIA.SINA, new ShareHelper.AuthListener());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate");

        // A recreated instance restores its launch values from the saved state instead of the
        // original intent.
        readIntentExtras(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);

        // Non-ad launches clear sFirstRestore, and this happens before super.onCreate runs.
        if (!adFlag) {
            BaseActivity.sFirstRestore = false;
        }

        super.onCreate(savedInstanceState);

        // Without the agreement the layout is shown, but setup waits until the dialog is settled.
        if (!BaseActivity.sAgreementAccepted) {
            setContentView(R.layout.activity_welcome);
            // 弹出协议对话框
            showAgreementOrStart();
        } else {
            AppLogger.logInfo(TAG, "Flags:" + Integer.toHexString(getIntent().getFlags()) + ", isTaskRoot?" + isTaskRoot());
            // A welcome screen that is not the task root and was not started for an ad or to open
            // the main screen closes at once without animation.
            if (!isTaskRoot() && !adFlag && !openMainFlag) {
                finish();
                this.overridePendingTransition(0, 0);
                return;
            }

            setContentView(R.layout.activity_welcome);
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        AppConstants.logError(TAG, "onDestroy");
        // Cleanup runs only when sAgreementAccepted is set: it cancels queued messages, marks
        // destroyed, unregisters the login listener and releases the share API.
        if (BaseActivity.sAgreementAccepted) {
            handler.removeCallbacksAndMessages(null);
            destroyed = true;

            if (welcomeWordView != null)
                welcomeWordView.setImageDrawable(null);
            AccountManager.getInstance().removeListener(accountListener);
            releaseImage();
            UMShareAPI.get(this).release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AppConstants.logError(TAG, "onPause");
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppConstants.logError(TAG, "onResume");
        super.onResume();
        resumed = true;

        // Resuming can supply the last missing condition: if the delay ended while paused, this
        // call performs the navigation.
        if (BaseActivity.sAgreementAccepted) {
            tryProceed();
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected boolean isWelcomeSkipped() {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the launch values so readIntentExtras can restore them in onCreate after the
        // activity is recreated.
        outState.putBoolean(KEY_AD_FLAG, this.adFlag);
        outState.putBoolean(KEY_OPEN_MAIN_FLAG, this.openMainFlag);
        outState.putString(KEY_CMD, this.command);
        outState.putParcelable(KEY_URI, this.uri);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null) return;
        switch (msg.what) {
            // Arrival order does not matter: each case sets its flag and tryProceed checks all
            // three conditions.
            case MSG_DELAY_DONE:
                // 2500毫秒以后可以进入主页或引导
                delayFinished = true;
                tryProceed();
                break;
            case MSG_SPLASH_READY:
                splashReady = true;
                tryProceed();
                break;
            // Stored for startMainActivity; MSG_MESSAGES_ERROR has no case here, so it changes
            // nothing.
            case MSG_MESSAGES_COUNT:
                messagesCount = (MessagesCount) msg.obj;
                break;
            // An update is offered only when the server's version code exceeds the installed one.
            // Example: installed 30, latest 32, minimum 31 shows the dialog and sets updateForced,
            // since 30 < 31; a null result or equal version leaves the flag unchanged.
            case MSG_UPDATE_INFO: {
                Update info = (Update) msg.obj;
                if (info != null && BApp.getAppVersionCode() < info.getVersionCode()) {
                    // 新版本，低于最低版本号时强制更新
                    showForcedUpdate(info);
                    // Set after the dialog is shown; its dismiss callback reads the flag later.
                    updateForced = BApp.getAppVersionCode() < info.getMinVersionCode();
                }
            }
            break;
        }
    }

    /**
     * Account refresh callback; only when reLogin is true does it store SETTING_RE_LOGIN as 1 and
     * decide whether to drop the session, recording the reason in accountType.
     */
    private class LoginCallback implements AccountManager.AccountListener {

        private final boolean reLogin;

        LoginCallback(boolean reLogin) {
            this.reLogin = reLogin;
        }

        @Override
        public void onError() {
            // A failed refresh logs the user out with account type 0.
            if (reLogin) {
                accountType = "0";
                AccountManager.getInstance().logout();
                preferences.edit()
                        .putInt("SETTING_RE_LOGIN", 1)
                        .apply();
            }
        }

        @Override
        public void onSuccess3(Account account) {
            if (account == null) return;
            String nickName = account.getName();
            if (reLogin) {
                preferences
                        .edit()
                        .putInt("SETTING_RE_LOGIN", 1)
                        .apply();
                String type = account.getPartnerType();
                // Partner type 3 without a binding logs out with type 3; otherwise an empty
                // nickname logs out with the partner type as text, so a null type becomes the
                // string "null".
                if ("3".equals(String.valueOf(type)) && !account.isBound()) {
                    accountType = "3";
                    AccountManager.getInstance().logout();
                } else if (TextUtils.isEmpty(nickName)) {
                    accountType = String.valueOf(type);
                    AccountManager.getInstance().logout();
                }
            }
        }
    }


    /**
     * Runs the MainHelper prefetch; preloadInBackground calls it from a new thread.
     */
    private static void prefetchMainData() {
        // 启动各类预加载
        MainHelper.getInstance().prefetch();
    }

    private boolean isVersionChanged() {
        // The default of 0 makes a fresh install count as changed; openGuideActivity stores the
        // constant so later launches skip the guide.
        int lastVer = preferences.getInt("last_version", 0);
        return lastVer != 35;
    }

    private void readIntentExtras(Bundle bd) {
        // A null bundle leaves all launch values at their defaults: false flags and a null command
        // and uri.
        if (bd == null) return;
        adFlag = bd.getBoolean(KEY_AD_FLAG);
        openMainFlag = bd.getBoolean(KEY_OPEN_MAIN_FLAG);
        command = bd.getString(KEY_CMD);
        uri = bd.getParcelable(KEY_URI);
    }

    private void ensureConfigVersion() {
        // Seeds SETTING_CONFIG_VERSION with 1 only when it was never stored.
        if (-1 == preferences.getInt("SETTING_CONFIG_VERSION", -1)) {
            preferences.edit()
                    .putInt("SETTING_CONFIG_VERSION", 1)
                    .apply();
        }
    }

    private void showForcedUpdate(Update info) {
        // Dismissing the dialog exits only when the update is forced, by updateForced or by
        // UpdateManager; the exit action always ends the process. Analytics is told of the exit
        // through onKillProcess only when the agreement was accepted, before finish and
        // System.exit.
        UpdateManager.getInstance().setCallback(new UpdateManager.UpdateCallback() {
            @Override
            public void onDismissed() {

                if (updateForced || UpdateManager.getInstance().isForced()) {
                    //强制更新模式下关闭对话框应用退出
                    if (BaseActivity.sAgreementAccepted) {
                        MobclickAgent.onKillProcess(getApplicationContext()); //结束程序
                    }
                    finish();
                    System.exit(0);
                }
            }

            @Override
            public void onExitApp() {
                if (BaseActivity.sAgreementAccepted) {
                    MobclickAgent.onKillProcess(getApplicationContext()); //结束程序
                }
                finish();
                System.exit(0);
            }

        });

        UpdateManager.getInstance().showUpdateFor(this, info);
    }

    /**
     * Returns without a request when the agreement or network is missing, leaving updateForced
     * untouched. Results go through a separate ActivityHolder, so clearing the handler field in
     * tryProceed or onDestroy does not remove them.
     */
    private void checkUpdate() {
        if (!BaseActivity.sAgreementAccepted) return;
        if (!BApp.isNetworkAvailable()) return;

        final Handler handler = new ActivityHolder(this);

        ApiService service = new Retrofit.Builder()
                .baseUrl("https://api.app-server.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build().create(ApiService.class);
        // Failure, an unsuccessful result, missing data or an exception all become MSG_NO_UPDATE;
        // only a usable Update is posted as MSG_UPDATE_INFO.
        service.getLiveVersion(DataHelper.createParams()).enqueue(new Callback<ResultData<Update>>() {
            @Override
            public void onFailure(@NonNull Call<ResultData<Update>> call, @NonNull Throwable t) {
                t.printStackTrace();
                handler.sendEmptyMessage(MSG_NO_UPDATE);
            }

            @Override
            public void onResponse(@NonNull Call<ResultData<Update>> call, @NonNull Response<ResultData<Update>> response) {
                try {
                    ResultData<Update> result = response.body();
                    if (result == null || !result.isSuccess() || result.data == null) {
                        handler.sendEmptyMessage(MSG_NO_UPDATE);
                        return;
                    }
                    Message.obtain(handler, MSG_UPDATE_INFO, result.data).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_NO_UPDATE);
                }

            }
        });

    }

    private void loadMainPage() {
        // Does nothing unless FeatureFlags is enabled; offline or on an error it falls back to the
        // background prefetch, while success and empty results need nothing here.
        if (!FeatureFlags.isEnabled()) return;

        if (!BApp.isNetworkAvailable()) {
            preloadInBackground();
            return;
        }

        MainHelper.requestMainPage(new ResponseCallback<MainPageModel>() {

                                     @Override
                                     public void onSuccess(MainPageModel data) {

                                     }

                                     @Override
                                     public void onListSuccess(List<MainPageModel> data) {

                                     }

                                     @Override
                                     public void onEmpty() {

                                     }

                                     @Override
                                     public void onError(int code, String msg) {
                                         preloadInBackground();
                                     }
                                 }
        );
    }


    private void loadMessagesCount(String consumerNo) {
        // Needs a user id and a network; the count comes back as MSG_MESSAGES_COUNT on the handler
        // and is stored by onMessageReceived.
        if (TextUtils.isEmpty(consumerNo)) return;
        if (!BApp.isNetworkAvailable()) return;

        MessageManager.getInstance()
                .refreshCount(consumerNo, new ResponseCallback<MessagesCount>() {

                    @Override
                    public void onSuccess(MessagesCount data) {
                        android.os.Message.obtain(handler,
                                MSG_MESSAGES_COUNT,
                                data
                        ).sendToTarget();
                    }

                    @Override
                    public void onListSuccess(List<MessagesCount> data) {

                    }

                    @Override
                    public void onEmpty() {

                    }

                    @Override
                    public void onError(int code, String msg) {
                        android.os.Message.obtain(handler,
                                MSG_MESSAGES_ERROR,
                                msg
                        ).sendToTarget();
                    }

                });

    }

    /**
     * Only drops the reference; onDestroy has already cleared its drawable.
     */
    private void releaseImage() {
        welcomeWordView = null;
    }

    private void startMainActivity() {
        // Blocked while a forced update is pending, and mainStarted turns repeat calls into
        // no-ops. The collected count, account type, command and uri go to MainActivity, and this
        // screen closes without animation.
        if (updateForced) return;
        if (mainStarted) return;
        mainStarted = true;
        MainActivity.startWithExtras(this, messagesCount, accountType, command, uri);
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    private void openCoverSelect()
    {
        startActivity(CoverImageSelectActivity.createIntent(this, null, null, null));
    }

    private void openGuideActivity() {
        if (updateForced) return;

        if (preferences != null) {
            // Writing the constant here is what stops later launches from counting as first
            // launches.
            preferences.edit().putInt("last_version", 35).apply();
        }
        guideShown = true;
        if (needRelogin) {
            accountType = "0";
            AccountManager.getInstance().logout();
            preferences.edit().putInt("SETTING_RE_LOGIN", 1).apply();
        }

        startActivity(new Intent(WelcomeActivity.this, WelcomeDetailActivity.class));
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * 是否需要立即跳转进入
     */
    private void tryProceed() {
        if (destroyed) return;
        // delayFinished, splashReady and resumed must all hold. Example: the 2500 ms delay ends
        // while paused, so nothing happens until onResume calls again.
        if (!delayFinished || !splashReady || !resumed) return;
        // Clears every queued message and post on handler, including a still-pending cover-select
        // post.
        handler.removeCallbacksAndMessages(null);
        // 如果是广告已经显示，结束之
        if (adFlag) {
            finish();
            this.overridePendingTransition(0, 0);
        } else if (firstLaunch) {
            openGuideActivity();
        } else {
            startMainActivity();
        }
    }

    /**
     * Starts a new plain thread on each call, and only when FeatureFlags is enabled.
     */
    private void preloadInBackground() {
        if (!FeatureFlags.isEnabled()) return;

        new Thread(() -> prefetchMainData()).start();
    }

    /**
     * Contract for an ad backend covering splash, interstitial, preload, banner, native and
     * in-view ads, each reporting through AdEventListener or AdViewCallback; SplashAdListener
     * calls close once the splash ad is dismissed.
     */
    public interface SplashAdProvider {

        void close();

        void showSplash(@NonNull Activity activity, @NonNull ViewGroup splashContent, @NonNull AdEventListener listener);

        void showInterstitial(@NonNull Context context, @NonNull AdEventListener listener);

        void preloadAd(@NonNull Context context, @NonNull AdEventListener listener);

        void showBanner(@NonNull Context context, @NonNull ViewGroup bannerContent, int marginX, int marginY, @NonNull String adSpaceId, @NonNull AdEventListener listener);

        void showNative(@NonNull Activity activity, @NonNull String adSpaceId, int count, @NonNull AdViewCallback listener);

        void showAdInView(Activity activity, ViewGroup adContainer, View container, AdEventListener listener, long timeoutMillis);
    }

    /**
     * Empty implementation of every AdViewCallback method, so a caller can extend it and override
     * only the events it needs.
     */
    public static class EmptyAdViewCallback implements AdViewCallback {
        @Override
        public void onViewAttached(View adWidget) {

        }

        @Override
        public void onViewClick(View view) {
        }

        @Override
        public void onViewFailed(int errorCode, String errorMessage) {

        }

        @Override
        public void onViewShown(View topView) {

        }

        @Override
        public void onViewHidden(View adWidget) {

        }

        @Override
        public void onViewReady(View v) {

        }

        @Override
        public void onViewSkipped(View adWidget) {

        }

        @Override
        public void onViewExposed(View adWidget) {

        }

        @Override
        public void onViewsLoaded(List<? extends View> loadedAdView) {

        }

        @Override
        public void onViewClosed(View view) {

        }
    }

    public interface AdViewCallback {
        void onViewClick(View adWidget);

        void onViewFailed(int errorCode, String errorMessage);

        void onViewsLoaded(List<? extends View> loadedAdView);

        void onViewClosed(View adWidget);

        void onViewHidden(View adWidget);

        void onViewSkipped(View adWidget);

        void onViewReady(View adWidget);

        void onViewExposed(View adWidget);

        void onViewShown(View adWidget);

        void onViewAttached(View adWidget);
    }

    /**
     * Ad lifecycle events passed to every SplashAdProvider method except showNative.
     */
    public interface AdEventListener {
        void onAdDismissed();

        void onAdClick();

        void onAdFailed(String reason);

        void onAdPresent();

        void onAdTick(long tick);

        void onAdLoaded();

        void onAdSkipped();

        void onAdExposure();
    }


    /**
     * 开屏广告事件处理
     */
    public static class SplashAdListener implements AdEventListener {

        private final String tag = "AD";
        private Context context;
        /**
         * Set to null after close, so a repeated dismissal does not close the provider twice.
         */
        private SplashAdProvider provider;
        private ViewGroup container;

        /**
         * The container may be null; onAdDismissed checks it before hiding it.
         */
        public SplashAdListener(@NonNull Context ctx, ViewGroup ctn, SplashAdProvider provider) {
            this.context = ctx;
            this.provider = provider;
            this.container = ctn;
        }

        @Override
        public void onAdDismissed() {
            AppConstants.logError(tag, "onAdDismissed");
            // Dismissal hides the splash container and closes the provider.
            if (this.container != null) this.container.setVisibility(View.GONE);
            if (this.provider != null) {
                this.provider.close();
                this.provider = null;
            }
        }

        @Override
        public void onAdPresent() {
            AppConstants.logError(tag, "onAdPresent");
            // Present, click and failure each record one analytics event; the other callbacks only
            // log.
            AppConstants.AnalyticsEvents.onEvent(this.context , "ad_show");
        }

        @Override
        public void onAdClick() {
            AppConstants.logError(tag, "onAdClick");
            AppConstants.AnalyticsEvents.onEvent(this.context , "ad_click");
        }

        @Override
        public void onAdFailed(String message) {
            AppConstants.logError(tag, "onAdFailed:" + message);
            AppConstants.AnalyticsEvents.onEvent(this.context , "ad_fail");
        }

        @Override
        public void onAdTick(long millisUntilFinished) {
            AppConstants.logError(tag, "onAdTick:" + millisUntilFinished);
        }

        @Override
        public void onAdLoaded() {
            AppConstants.logError(tag, "onAdLoaded");
        }

        @Override
        public void onAdSkipped() {

        }

        @Override
        public void onAdExposure() {
            AppLogger.logDebug(tag, "onADExposure");
        }

    }

}
