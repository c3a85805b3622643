/*
 * Runs the app's tabbed main screen. Up to five tab fragments, described by
 * AppConstants.MainTabs.ALL_TABS, share one FragmentManager. The static currentTab (the tab asked
 * for) and shownTab (the tab last displayed) are brought together by updateTabUi, selectTab and
 * the showXxxTab methods. Lifecycle callbacks bind the upload service, register a refresh
 * broadcast receiver and drive a self-rescheduling message-count poll through handler, whose MSG_
 * codes are handled in onMessageReceived. Network calls (WeChat binding, account info, coupons,
 * product detail) are Retrofit requests whose callbacks post their results back as messages. A cmd
 * or URI carried in at launch is opened once from onIdleTask.
 */
package com.pririto.custom.main;

import com.pririto.custom.config.FeatureFlags;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bigkoo.convenientbanner.holder.Holder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.RouterActivity;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountActivity;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.account.BindInfoActivity;
import com.pririto.custom.account.BindTipDialogFragment;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.account.UserFavoriteActivity;
import com.pririto.custom.activity.AboutActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CouponsActivity;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.activity.LomoActivity;
import com.pririto.custom.activity.MoreActionDialog;
import com.pririto.custom.activity.NormalActivity;
import com.pririto.custom.activity.ServiceActivity;
import com.pririto.custom.activity.SettingActivity;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.activity.WelcomeActivity;
import com.pririto.custom.address.AddrListActivity;
import com.pririto.custom.album.AlbumWorksActivity;
import com.pririto.custom.article.ArticleEditActivity;
import com.pririto.custom.article.ArticlesActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.MainPageReceiver;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.book.TemplatesActivity;
import com.pririto.custom.card.CardsActivity;
import com.pririto.custom.cart.CartManager;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.CouponModel;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.define.UpdateManager;
import com.pririto.custom.define.User;
import com.pririto.custom.ecard.EcardHost;
import com.pririto.custom.feed.MessageManager;
import com.pririto.custom.feed.MessagesActivity;
import com.pririto.custom.feed.MessagesCount;
import com.pririto.custom.model.RequestCoupons;
import com.pririto.custom.picker.PhotoLibrary;
import com.pririto.custom.product.ProductDetail;
import com.pririto.custom.product.ProductDetailActivity;
import com.pririto.custom.server.AccountApi;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.upload.UploadService;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.BroadcastHelper;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 程序的主页面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, BindTipDialogFragment.BindTipListener, CartFragment.CartFragmentListener, EcardHost.EcardListener, MainCallback, TabMoreFragment.TitleAlphaListener, GrantDialogFragment.GrantListener, MoreActionDialog.ShareListenerProvider {

    /**
     * Key for the tab index to show. startOnThirdTab writes it as a launch extra and
     * onSaveInstanceState writes it into saved state; restoreState reads it back into currentTab
     * from either source.
     */
    public static final String PARAM_TAB_SELECT_KEY = "PARAM_TAB_SELECT";

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * These keys are shared by the launch extras from startWithExtras and by onSaveInstanceState,
     * so restoreState reads both bundles with the same code. CMD_SOURCE_KEY is not read or written
     * in this class.
     */
    private static final String IMAGE_MAX_COUNT_KEY = "EXTRA_IMAGE_MAX_COUNT";
    private static final String IMAGE_MAX_COUNT_VIP_KEY = "EXTRA_IMAGE_MAX_COUNT_VIP";
    private static final String WECHAT_RELOGIN_KEY = "EXTRA_WECHAT_RELOGIN";
    private static final String CMD_KEY = "EXTRA_CMD";
    private static final String URI_KEY = "EXTRA_URI";
    private static final String CMD_SOURCE_KEY = "EXTRA_CMD_SOURCE";

    /**
     * Request codes for startActivityForResult. openLoginForResult starts login with
     * REQUEST_LOGIN. onActivityResult checks only REQUEST_AUTH: a non-OK result re-enables the
     * WeChat bind prompt.
     */
    private static final int REQUEST_LOGIN = 3241;
    private static final int REQUEST_AUTH = 5721;

    /**
     * Handler codes for the product-detail load. On these messages arg1 > 0 means the load was
     * started with showProgress true, so the cover, the toasts and the reopening of the editor
     * happen only in that case.
     */
    private static final int MSG_PRODUCT_LOADING = 11;
    private static final int MSG_PRODUCT_LOADED = 12;
    private static final int MSG_PRODUCT_FAILED = 13;

    /**
     * Results of loadCoupons. MSG_COUPONS_LOADED carries the coupon list in obj; a failed request
     * or a failed response sends MSG_COUPONS_FAILED.
     */
    private static final int MSG_COUPONS_LOADED = 21;
    private static final int MSG_COUPONS_FAILED = 22;
    private static final int MSG_COUPONS_EMPTY = 23;

    /**
     * Other handler codes: the rating prompt, the periodic message-count poll, the bind-prompt
     * check, and the three WeChat bind outcomes (error with optional text in obj, success, and
     * bind info in obj that opens BindInfoActivity).
     */
    private static final int MSG_PROMPT_GRADE = 31;
    private static final int MSG_MESSAGE_REFRESH = 40;
    private static final int MSG_LOGIN_CHECK = 50;
    private static final int MSG_BIND_ERROR = 60;
    private static final int MSG_BIND_SUCCESS = 61;
    private static final int MSG_BIND_RESULT = 62;//绑定手机

    /**
     * 消息刷新间隔
     */
    private static final int MESSAGE_REFRESH_DELAY_MS = 2 * 60 * 1000;

    /**
     * Tab indexes are read from the tab table rather than fixed. With fewer than four or five
     * entries, TAB_FOURTH and TAB_FIFTH become -1, and most branches test for -1 before comparing.
     * Example: a three-entry table gives TAB_FOURTH == TAB_FIFTH == -1.
     */
    public static final int TAB_HOME = AppConstants.MainTabs.ALL_TABS[0].index;

    public static final int TAB_SECOND = AppConstants.MainTabs.ALL_TABS[1].index;

    public static final int TAB_THIRD = AppConstants.MainTabs.ALL_TABS[2].index;

    public static final int TAB_FOURTH = (3<AppConstants.MainTabs.ALL_TABS.length)?AppConstants.MainTabs.ALL_TABS[3].index:-1;

    public static final int TAB_FIFTH = (4<AppConstants.MainTabs.ALL_TABS.length)?AppConstants.MainTabs.ALL_TABS[4].index:-1;

    /**
     * currentTab is the requested tab. It is public static so startOnThirdTab can set it before
     * any instance exists. shownTab is the tab whose fragment was last shown. onResume calls
     * updateTabUi only when the two differ.
     */
    public static int currentTab = TAB_HOME;
    private static int shownTab = TAB_HOME;

    /**
     * Share callback handed to MoreActionDialog through getShareListener.
     */
    MoreActionDialog.ShareActionListener moreActionCallback;

    /**
     * Tab bar views bound in bindViews. tabIndicator3 and tabIndicator4 are null-checked wherever
     * they are used, because layouts with fewer tabs may lack them.
     */
    private android.view.View tabIndicator0, tab0Icon;
    private android.view.View tabIndicator1;
    private android.view.View tabIndicator2;
    private android.view.View tab1Icon;
    private android.view.View tabIndicator3;
    private android.view.View tabIndicator4;

    /**
     * Badge views. Which ones exist depends on the ad, order or default branch in bindViews, and
     * updateTabTips only touches the views bound by the same branch (tab2Tip and tab3Tip in ad
     * mode, tab3Tip otherwise).
     */
    private TextView tab2TxtTip;
    private android.view.View tab2Tip;
    private android.view.View tab3Tip;

    /**
     * Fragment references. Each show method looks its fragment up again by tag, so after the
     * FragmentManager restores fragments on recreation these fields point at the restored
     * instances, not stale ones.
     */
    private com.pririto.custom.bean.BaseFragment tabFragment0, tabFragment1, tabFragment2, tabFragment3, tabFragment4;

    /**
     * Restored from the INTENT_FROM key. When it is positive, onServiceConnected releases any
     * pending upload as soon as the binder arrives.
     */
    private int launchSource;// 启动来源

    private SharedPreferences prefs;

    private UploadService.LocalBinder uploadBinder;

    private BroadcastReceiver refreshReceiver;

    /**
     * Main page data taken from MainHelper. mainPageCached true means the data came from cache;
     * maybeShowRatingOrMarket then reloads it on the next tab click, and loadMainPage clears the
     * flag on success.
     */
    private MainPageModel mainPageModel;
    private boolean mainPageCached;

    private android.view.View fakeBar;

    private android.view.View messagesLayout;
    private TextView txtMessagesCount;

    private android.view.View messagesLayoutMain;
    private TextView txtMessagesCountMain;

    private MessagesCount messagesCount;

    private DrawerLayout drawerLayout;

    /**
     * Order mode only: the container for the banner ad and the provider showing it. A non-null
     * welcomeAd means an ad was already requested, so onResume does not request another, and
     * onDestroy closes it.
     */
    private ViewGroup adBannerContainer;
    private WelcomeActivity.SplashAdProvider welcomeAd;

    /**
     * Single-flight guards: each is set before its request starts and cleared in that request's
     * callbacks or result message, so repeated triggers while a request is in flight are dropped.
     */
    private boolean productLoading;
    /**
     * Image limits for an article, normal and VIP, taken from the product detail and kept across
     * recreation through saved state.
     */
    private int imageMaxCount;
    private int imageMaxCountVip;

    /**
     * Text for the non-cancelable re-login dialog that onCreate shows when the launch extras carry
     * it.
     */
    private String wechatRelogin;
    private boolean mainPageLoading;
    private boolean accountLoading;

    //cmd里带的内容，延迟处理
    private String pendingCmd;
    //如果带的URI也延迟处理
    private Uri pendingUri;

    /**
     * Every MSG_ code goes through this handler and is handled in onMessageReceived.
     * markGradeRunnable is kept as a field so that onResume can cancel the same instance with
     * removeCallbacks.
     */
    private final WeakMessageHandler handler = new WeakMessageHandler(this);
    private final Runnable markGradeRunnable = this::scheduleMarketGrade;

    //防止重复绑定微信
    private boolean bindingInProgress;
    /**
     * Filled when a bind response returns a ticket, then passed to BindInfoActivity when
     * MSG_BIND_RESULT is handled. They keep the WeChat ids and avatar from that bind attempt.
     */
    private int bindStatus;
    private String wechatUnionId;
    private String wechatOpenId;
    private String wechatAvatar;

    // 指示用户当前正在使用，是否登录的标识
    private String accountKey = "";
    /**
     * Stops checkFirstLoginCoupons from starting a second coupon request while one is pending.
     */
    private boolean couponsLoading = false;

    /**
     * 绑定service后设置引用
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Stores the binder so uploadPendingFiles and onAppEventCloseTabs can reach the service.
        // The cast assumes bindUploadService connected to UploadService. When the activity was
        // started from a launch source, the pending upload is released at once, and any exception
        // is only logged.
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            uploadBinder = (UploadService.LocalBinder) binder;
            if (launchSource > 0) {
                try {
                    uploadPendingFiles();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * 返回键2秒内点两次退出
     */
    private long lastBackPressNanos = 0L;


    public MainActivity() {
        super();
    }

    /**
     * Opens the main screen in a new or existing task. CLEAR_TOP finishes any activities above an
     * existing instance and hands it the intent. A null context is ignored.
     */
    public static void start(Context context) {
        if (null == context)
            return;
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Same launch as start, plus extras that restoreState reads: the message count under the
     * literal KEY_MESSAGES_COUNT, the re-login text, and a cmd or URI that onIdleTask opens once.
     * A four-entry Bundle is presized for the four values.
     */
    public static void startWithExtras(Context context, MessagesCount messagesCount, String wechatRelogin, String cmd, Uri uri) {
        if (null == context)
            return;
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle extras = new Bundle(4);
        extras.putParcelable("KEY_MESSAGES_COUNT", messagesCount);
        extras.putString(WECHAT_RELOGIN_KEY, wechatRelogin);
        extras.putString(CMD_KEY, cmd);
        extras.putParcelable(URI_KEY, uri);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Sets the static currentTab before launching. An instance that is already running and reached
     * through CLEAR_TOP then sees currentTab != shownTab in onResume, or gets updateTabUi in
     * onNewIntent, and switches tab. A new instance reads the same index from the extra in
     * restoreState. Launch errors are only logged.
     */
    public static void startOnThirdTab(Context context) {
        if (null == context)
            return;

        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extras = new Bundle(2);
            currentTab = TAB_THIRD;
            extras.putInt(PARAM_TAB_SELECT_KEY, currentTab);
            intent.putExtras(extras);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录收藏提示已显示
     */
    public void markLikeAlterShown() {
        // Does nothing before onCreate has loaded prefs.
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mylike_alter", true);
        editor.apply();
    }

    /**
     * The key first goes to the fragment of shownTab, and only if that fragment is visible; if the
     * fragment consumes it, nothing else happens. Otherwise back needs a second press within 2000
     * ms. The first press records the time and shows a press-again toast; the second clears the
     * session and lets the default handling close the activity.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean used = false;
        if (TAB_HOME == shownTab) {
            if (null != tabFragment0 && tabFragment0.isVisible()) {
                used = tabFragment0.onKeyDown(keyCode, event);
            }
        } else if (TAB_SECOND == shownTab) {
            if (null != tabFragment1 && tabFragment1.isVisible()) {
                used = tabFragment1.onKeyDown(keyCode, event);
            }
        } else if (TAB_THIRD == shownTab) {
            if (null != tabFragment2 && tabFragment2.isVisible()) {
                used = tabFragment2.onKeyDown(keyCode, event);
            }
        } else {
            if (-1 != TAB_FOURTH && TAB_FOURTH == shownTab) {
                if (TAB_FOURTH == shownTab) {
                    if (null != tabFragment3 && tabFragment3.isVisible()) {
                        used = tabFragment3.onKeyDown(keyCode, event);
                    }
                }
            } else if (-1 != TAB_FIFTH) {
                if (TAB_FIFTH == shownTab) {
                    if (null != tabFragment4 && tabFragment4.isVisible()) {
                        used = tabFragment4.onKeyDown(keyCode, event);
                    }
                }
            }
        }

        if (used)
            return true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            long current = System.nanoTime();

            // nanoTime is monotonic, so wall-clock changes do not affect the interval; dividing by
            // 1,000,000 gives milliseconds. Example: presses 1,500,000,000 ns apart give 1500 ms,
            // which is below 2000 and exits. Presses 2,500,000,000 ns apart give 2500 ms, which
            // shows the toast again and restarts the window.
            if ((current - lastBackPressNanos) / 1000000L < 2000L) {
                clearSession();
                return super.onKeyUp(keyCode, event);
            }

            lastBackPressNanos = current;
            showToast("再按一次退出应用");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * EventBus delivers User posts on the main thread. When logged out, the count is dropped and
     * the badges are hidden at once. When logged in, any queued refresh is removed before a new
     * one is sent, so only one poll message is ever pending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User user) {
        accountKey = Account.getUserId();
        if (TextUtils.isEmpty(accountKey)) {
            messagesCount = null;
            refreshMessageBadge();
        }else {
            handler.removeMessages(MSG_MESSAGE_REFRESH);
            handler.sendEmptyMessage(MSG_MESSAGE_REFRESH);
        }
    }

    /**
     * The cart fragment reports a removed cart by its id (named limit here), and that id cancels
     * the matching upload.
     */
    @Override
    public void onCartItemRemoved(long limit) {
        onAppEventCloseTabs(limit);
    }

    /**
     * Changes only the height in fakeBar's current layout params; before bindViews fakeBar is null
     * and the call does nothing.
     */
    public void setFakeBarHeight(int height) {
        if (null != fakeBar) {
            ViewGroup.LayoutParams params = fakeBar.getLayoutParams();
            params.height = height;
        }
    }

    /**
     * The order of steps matters. restoreState must run first, because it sets currentTab and the
     * pending launch data. prefs must be loaded before the agreement block reads it. bindViews
     * must come before setupClickListeners, which calls updateTabUi and uses the message views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BApp.mainActivityAlive = true;
        AppConstants.logError(LOG_TAG, "onCreate");

        // On recreation the saved state wins over the intent extras. For a plain start() launch
        // both are null and restoreState returns without changing anything.
        restoreState(null == savedInstanceState ? getIntent().getExtras() : savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_main);

        BApp.mainActivityAlive = true;

        accountKey = Account.getUserId();

        bindViews();

        setupClickListeners();

        registerRefreshReceiver();

        // The cart is loaded only when nothing is cached yet, and it uses the account key read
        // just above.
        if (null == CartManager.getInstance().getCartModel()) {
            CartManager.getInstance().refresh(accountKey);
        }

        UpdateManager.getInstance().enable();

        // Work that needs the user agreement. The update check is posted so it runs after onCreate
        // returns. Account info is requested once, while TipPreferences says it is needed. A
        // logged-out user or a partner account is marked as loaded without any request.
        if (BaseActivity.sAgreementAccepted) {
            handler.post(this::checkKillProcessAndExit);

            if (!TextUtils.isEmpty(wechatRelogin)) {
                showTipDialog(wechatRelogin);
            }

            //需要时加载个人信息
            if(TipPreferences.needLoadAccountInfo(prefs)){
                Account account = AccountManager.getInstance().getUserObject();
                if (null == account || TextUtils.isEmpty(account.getUserId())) {
                    TipPreferences.setAccountInfoLoaded(prefs);
                }else {
                    if(account.isPartnerAccount()){
                        TipPreferences.setAccountInfoLoaded(prefs);
                    }else {
                        loadAccountInfo();
                    }
                }
            }
        }

        // Queues the heavier start-up work, which runs later in onIdleTask.
        addIdleTask();
    }

    @Override
    protected void onIdleTask() {
        super.onIdleTask();
        AccountManager.fetchAccountInfo(null);

        if (FeatureFlags.isBusinessCard()) {
            TipPreferences.showGuideWithSpacing(this, prefs, tabIndicator0, "CREATE_CARD_TIP_VERSION", 1, 0);
        }

        MainHelper.getInstance().loadProductDetail();
        MainHelper.getInstance().prefetch();

        if(null != pendingUri){
            AppLogger.logInfo(LOG_TAG,"processNotificationData:" + pendingUri);
            RouterActivity.openUri(this,pendingUri);
        }else if (!TextUtils.isEmpty(pendingCmd)) {
            RouterActivity.openCmd(this, pendingCmd);
        }
        pendingUri = null;
        pendingCmd = null;

        if (BApp.pushEnabled) {
            ((BApp) getApplication()).initPushPre();
        }
    }

    @Override
    protected void onStart() {
        // Binds on every start. serviceConnection keeps the binder and may release a pending
        // upload.
        super.onStart();

        bindUploadService(serviceConnection);
    }

    @Override
    protected void onResume() {
        // Re-reads the account and its tab dots, and cancels a pending rating-time write when the
        // user returns within 3 s of leaving for the market page. It then re-syncs the tab if
        // currentTab changed while away and restarts the message poll at once. It also asks for
        // bind prompts unless account info is still loading, and requests the banner ad only once.
        super.onResume();

        AppLogger.logDebug(LOG_TAG, "onResume");

        syncAccount();

        handler.removeCallbacks(markGradeRunnable);

        if (MainActivity.currentTab != MainActivity.shownTab) {
            updateTabUi();
        }

        handler.removeMessages(MSG_MESSAGE_REFRESH);
        handler.sendEmptyMessage(MSG_MESSAGE_REFRESH);

        //检查绑定提示
        if (!accountLoading && (!BApp.wechatBindPrompted || !BApp.phoneBindPrompted)) {
            Message.obtain(handler,MSG_LOGIN_CHECK).sendToTarget();
        }

        if (BaseActivity.sAgreementAccepted && WelcomeActivity.welcomeShown && null == welcomeAd) {
            showWelcomeAd();
        }
    }

    @Override
    protected void onPause() {
        AppConstants.logError(LOG_TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate and onStart set up: the update manager, the upload binding, the
        // receiver, the ad provider and the banner views. The share API is released only when the
        // agreement was accepted, the same condition under which it is used.
        AppConstants.logError(LOG_TAG, "onDestroy");

        UpdateManager.getInstance().release();
        unbindUploadService(serviceConnection);

        unregisterRefreshReceiver();

        if (null != welcomeAd) {
            welcomeAd.close();
            welcomeAd = null;
        }

        if (null != adBannerContainer) {
            adBannerContainer.removeAllViews();
        }

        super.onDestroy();

        if (BaseActivity.sAgreementAccepted) {
            UMShareAPI.get(this).release();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent's extras are not read here. A CLEAR_TOP relaunch relies on the static
        // currentTab set by the caller, so updateTabUi only applies it. Errors are only logged.
        AppConstants.logError(LOG_TAG, "onNewIntent");
        try{
            if(isActiveForUi()) {
                updateTabUi();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves shownTab rather than currentTab, so recreation brings back the tab that was
        // actually displayed. The pending cmd and URI are kept so a launch that has not yet been
        // opened survives recreation.
        outState.putInt("INTENT_FROM", launchSource);
        outState.putInt(PARAM_TAB_SELECT_KEY, MainActivity.shownTab);
        outState.putInt(IMAGE_MAX_COUNT_KEY, imageMaxCount);
        outState.putInt(IMAGE_MAX_COUNT_VIP_KEY, imageMaxCountVip);
        outState.putString(CMD_KEY, pendingCmd);
        outState.putParcelable(URI_KEY, pendingUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads either saved state or launch extras. A missing int key reads as 0, so with extras from
     * startWithExtras currentTab becomes 0 and launchSource becomes 0. The main page model never
     * comes from the bundle; it is always taken from MainHelper together with its cached flag.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            return;
        }
        messagesCount = savedInstanceState.getParcelable("KEY_MESSAGES_COUNT");
        launchSource = savedInstanceState.getInt("INTENT_FROM");
        Pair<Boolean, MainPageModel> pair = MainHelper.getInstance().getMainData();
        mainPageModel = pair.second;
        mainPageCached = pair.first;
        currentTab = savedInstanceState.getInt(PARAM_TAB_SELECT_KEY);

        imageMaxCount = savedInstanceState.getInt(IMAGE_MAX_COUNT_KEY);
        imageMaxCountVip = savedInstanceState.getInt(IMAGE_MAX_COUNT_VIP_KEY);

        wechatRelogin = savedInstanceState.getString(WECHAT_RELOGIN_KEY);

        pendingCmd = savedInstanceState.getString(CMD_KEY);
        pendingUri = savedInstanceState.getParcelable(URI_KEY);
    }

    /**
     * Binds views whose ids depend on the mode. In default mode tab3Tip is bound to the tab_2_tip
     * view. All tab indicators share this activity as click listener. The right drawer starts
     * locked closed, and updateTabUi unlocks it only on the last tab in drawer mode.
     */
    private void bindViews() {

        tabIndicator0 = findViewById(R.id.tab_indicator_0);
        tab0Icon = findViewById(R.id.tab_0_icon);

        tabIndicator1 = findViewById(R.id.tab_indicator_1);

        tabIndicator2 = findViewById(R.id.tab_indicator_2);

        tabIndicator3 = findViewById(R.id.tab_indicator_3);

        tabIndicator4 = findViewById(R.id.tab_indicator_4);

        if (AppConstants.isAdEnabled()) {
            tab2Tip = findViewById(R.id.tab_2_tip);
            tab3Tip = findViewById(R.id.tab_3_tip);
        } else if (FeatureFlags.isOrderMode()) {
            tab2TxtTip = findViewById(R.id.tab_2_txt_tip);
            tab3Tip = findViewById(R.id.tab_3_tip);
        } else {
            tab1Icon = findViewById(R.id.tab_1_icon);
            tab3Tip = findViewById(R.id.tab_2_tip);
        }

        fakeBar = findViewById(R.id.fake_bar);

        messagesLayout = findViewById(R.id.messages_layout);
        txtMessagesCount = findViewById(R.id.txt_messages_count);

        messagesLayoutMain = findViewById(R.id.messages_layout_main);
        txtMessagesCountMain = findViewById(R.id.txt_messages_count_main);

        tabIndicator0.setOnClickListener(this);
        if (null != tabIndicator1) {
            tabIndicator1.setOnClickListener(this);
        }
        if (null != tabIndicator2) {
            tabIndicator2.setOnClickListener(this);
        }
        if (null != tabIndicator3) {
            tabIndicator3.setOnClickListener(this);
        }
        if (null != tabIndicator4) {
            tabIndicator4.setOnClickListener(this);
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        if (null != drawerLayout) {
            android.view.View dawerLayout = findViewById(R.id.main_right_drawer_layout);
            bindDrawerListeners(dawerLayout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (FeatureFlags.isOrderMode()) {
            adBannerContainer = (ViewGroup) findViewById(R.id.adBannerContainer);
            if (WelcomeActivity.welcomeShown) {
                ViewGroup.LayoutParams params = adBannerContainer.getLayoutParams();
                if (null != params) {
                    // Banner height is screen width divided by 6.4. Example: 1080 px wide gives
                    // round(168.75) = 169 px. When no welcome screen was shown, the container is
                    // hidden, and onResume does not request an ad in that case either.
                    params.height = Math.round(AppUtils.getScreenWidth(this) / 6.4f);
                    adBannerContainer.setLayoutParams(params);
                }
            } else {
                adBannerContainer.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindDrawerListeners(android.view.View dawerLayout) {
        if (null == dawerLayout)
            return;

        dawerLayout.setOnTouchListener(MainActivity::consumeTouch);

        final Context context = this;

        View.OnClickListener contentClickListener = v -> onAccountItemClicked(context,v);

        android.view.View vipCenterView = dawerLayout.findViewById(R.id.vip_center_view);
        vipCenterView.setOnClickListener(contentClickListener);

        android.view.View address = dawerLayout.findViewById(R.id.my_address);
        address.setOnClickListener(contentClickListener);

        android.view.View favorite = dawerLayout.findViewById(R.id.my_favorite);
        favorite.setOnClickListener(contentClickListener);

        android.view.View walletLayout = dawerLayout.findViewById(R.id.walletLayout);
        walletLayout.setOnClickListener(contentClickListener);

        android.view.View coupon = dawerLayout.findViewById(R.id.my_coupon_view);
        coupon.setOnClickListener(contentClickListener);

        android.view.View goto_market_view = dawerLayout.findViewById(R.id.goto_market_view);
        goto_market_view.setOnClickListener(contentClickListener);

        android.view.View feedback_view = dawerLayout.findViewById(R.id.feedback_view);
        feedback_view.setOnClickListener(contentClickListener);

        android.view.View share_view = dawerLayout.findViewById(R.id.share_view);
        share_view.setOnClickListener(contentClickListener);

        android.view.View about_view = dawerLayout.findViewById(R.id.about_view);
        about_view.setOnClickListener(contentClickListener);

        android.view.View setting_view = dawerLayout.findViewById(R.id.setting_view);
        setting_view.setOnClickListener(contentClickListener);
    }

    private static boolean consumeTouch(View v, MotionEvent event){
        // 拦截抽屉上的触摸事件，防止穿透
        return true;
    }

    private void setupClickListeners() {

        // Outside drawer mode, a request for the third tab with nobody logged in falls back to
        // home before the first tab is applied. The current badge is then drawn from any count
        // restored from the launch extras.
        if (!FeatureFlags.isDrawerMode() && currentTab == TAB_THIRD && TextUtils.isEmpty(accountKey)) {
            currentTab = TAB_HOME;
        }

        updateTabUi();

        View.OnClickListener messageClickListener = this::onMessagesClicked;

        messagesLayout.setOnClickListener(messageClickListener);
        messagesLayoutMain.setOnClickListener(messageClickListener);

        refreshMessageBadge();
    }

    /**
     * Items that need an account send a logged-out user to login and stop there. The rest open
     * directly. The login state is read again from Account on each click rather than from the
     * cached accountKey. An id with no matching branch does nothing.
     */
    private void onAccountItemClicked(Context context,View view) {
        if(null == view) return ;

        //防点击
        if(isDoubleClick()) return ;

        int id = view.getId();
        if(id == R.id.txt_buy_vip){
            openAccountWeb();
        }else if (id == R.id.vip_center_view) {
            if (TextUtils.isEmpty(Account.getUserId())) {
                goLogin();
                return;
            }
            openAccountWeb();
        }else if(id ==  R.id.img_edit_tip
            || id == R.id.account_layout){
            AccountActivity.launch(context,0);
        } else if (id == R.id.my_address) {
            if (TextUtils.isEmpty(Account.getUserId())) {
                goLogin();
                return;
            }
            AddrListActivity.start(context, 0, null);
        } else if (id == R.id.my_favorite) {
            if (TextUtils.isEmpty(Account.getUserId())) {
                goLogin();
                return;
            }
            openFavorites();
        } else if (id == R.id.my_coupon_view) {
            if (TextUtils.isEmpty(Account.getUserId())) {
                goLogin();
                return;
            }
            startCouponsActivity();
        }  else if (id == R.id.feedback_view) {
            openHelp();
        } else if (id == R.id.share_view) {
            TabMoreFragment.showShareDialog(getSupportFragmentManager(), null);
        } else if (id == R.id.goto_market_view) {
            BApp.openMarketPage(context);
        } else if (id == R.id.about_view) {
            AboutActivity.start(context);
        } else if (id == R.id.setting_view) {
            SettingActivity.start(context);
        } else if (id == R.id.txt_bind_phone) {//绑定手机号
            LoginActivity.launchIfActivity(context);
        } else if (id == R.id.txt_bind_wechat) {//绑定微信
            AccountActivity.launch(context,2);
        }else if(id == R.id.walletLayout){
            if (TextUtils.isEmpty(Account.getUserId())) {
                goLogin();
                return;
            }
            NormalActivity.startByType(context,1);
        }
    }

    /**
     * Rapid repeat taps are dropped; a logged-out user is sent to login instead of the message
     * list.
     */
    private void onMessagesClicked(View view) {
        if (isDoubleClick()) {
            return;
        }
        if (ensureLogin()) {
            MessagesActivity.showMessages(this, 0, 0, 0);
        }
    }

    /**
     * Also refreshes the cached accountKey, which getLoginAccountKey returns right after. When
     * logged out, it shows a toast, opens login and returns false.
     */
    public boolean ensureLogin() {
        accountKey = Account.getUserId();
        if (TextUtils.isEmpty(accountKey)) {
            showToast("请登录");
            goLogin();
            return false;
        }
        return true;
    }

    @Override
    public void openLoginForResult(String requestFile) {
        startActivityForResult(LoginActivity.createIntent(this), REQUEST_LOGIN);
    }

    @Override
    public void openServicePage() {
        ServiceActivity.start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_AUTH == requestCode && Activity.RESULT_OK != resultCode) {
            BApp.wechatBindPrompted = false;
            showBindPrompt();
        }
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if(BaseActivity.sAgreementAccepted) {
                // 回调授权结果
                UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
            }
        }catch (Exception e){
            AppLogger.logThrowable(LOG_TAG, e);
        }

    }

    @Override
    public void onClick(View v) {
        if (null == v)
            return;

        if (isDoubleClick()) {
            return;
        }

        if (!FeatureFlags.isOrderMode()) {
            maybeShowRatingOrMarket();
        }

        int id = v.getId();

        if (id == R.id.tab_indicator_0) {
            if (TAB_HOME == MainActivity.shownTab) {
                if (null != tabFragment0) {
                    tabFragment0.refreshData();
                }
            } else {
                currentTab = TAB_HOME;
                updateTabUi();
            }

        } else if (id == R.id.tab_indicator_1) {
            if (requiresLogin(TAB_SECOND) && !ensureLogin()) {
                return;
            }

            if (TAB_SECOND == MainActivity.shownTab) {
                if (null != tabFragment1) {
                    tabFragment1.refreshData();
                }
            } else {
                currentTab = TAB_SECOND;
                updateTabUi();
            }

        } else if (id == R.id.tab_indicator_2) {
            if (requiresLogin(TAB_THIRD) && !ensureLogin()) {
                return;
            }
            if (TAB_THIRD == MainActivity.shownTab) {
                if (null != tabFragment2 && tabFragment2.isCreateEnabled()) {
                    openArticleEditor();
                    return;
                }
                if (null != tabFragment2) {
                    tabFragment2.refreshData();
                }
            } else {
                currentTab = TAB_THIRD;
                // Switching to the third tab also releases the pending upload, if the service is
                // already bound.
                uploadPendingFiles();
                updateTabUi();
            }
        } else if (id == R.id.tab_indicator_3) {
            if (requiresLogin(TAB_FOURTH) && !ensureLogin()) {
                return;
            }
            if (TAB_FOURTH == MainActivity.shownTab) {
                if (null != tabFragment3 && tabFragment3.isCreateEnabled()) {
                    openArticleEditor();
                    return;
                }
                if (null != tabFragment3) {
                    tabFragment3.refreshData();
                }
            } else {
                currentTab = TAB_FOURTH;
                updateTabUi();
            }
        } else if (id == R.id.tab_indicator_4) {
            if (requiresLogin(TAB_FIFTH) && !ensureLogin()) {
                return;
            }

            if (TAB_FIFTH == MainActivity.shownTab) {
                if (null != tabFragment4 && tabFragment4.isCreateEnabled()) {
                    openArticleEditor();
                    return;
                }
                if (null != tabFragment4) {
                    tabFragment4.refreshData();
                }
            } else {
                currentTab = TAB_FIFTH;
                updateTabUi();
            }
        }

    }

    /**
     * Picks which message button is visible. The main-page button shows on home outside drawer
     * mode; otherwise the shared button shows, unselected and with its top margin reset. Both are
     * hidden when messages are off. The drawer unlocks only in drawer mode when currentTab equals
     * the last table position.
     */
    private void updateTabUi() {
        if (FeatureFlags.isMessageEnabled()) {
            if (currentTab == TAB_HOME && !FeatureFlags.isDrawerMode()) {
                messagesLayoutMain.setVisibility(android.view.View.VISIBLE);
                messagesLayout.setVisibility(android.view.View.INVISIBLE);
            } else {
                messagesLayoutMain.setVisibility(android.view.View.INVISIBLE);
                messagesLayout.setVisibility(android.view.View.VISIBLE);
                messagesLayout.setSelected(false);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messagesLayout.getLayoutParams();
                params.topMargin = 0;
                messagesLayout.setLayoutParams(params);
            }
        } else {
            messagesLayoutMain.setVisibility(android.view.View.INVISIBLE);
            messagesLayout.setVisibility(android.view.View.INVISIBLE);
        }

        selectTab(currentTab);

        if (null != drawerLayout) {
            if (FeatureFlags.isDrawerMode() && currentTab == AppConstants.MainTabs.ALL_TABS.length - 1) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    /**
     * Clears the selected state of every other indicator, then selects and shows the target. When
     * the activity is not active for UI, nothing changes, including shownTab, so the next onResume
     * sees the mismatch and tries again. The fourth and fifth paths are skipped when their index
     * is -1.
     */
    private void selectTab(int tab) {

        if(!isActiveForUi()) return ;

        if (TAB_HOME != tab) {
            tabIndicator0.setSelected(false);
        }

        if (TAB_SECOND != tab) {
            tabIndicator1.setSelected(false);
        }

        if (TAB_THIRD != tab) {
            tabIndicator2.setSelected(false);
        }

        if (-1 != TAB_FOURTH && TAB_FOURTH != tab) {
            if (null != tabIndicator3) {
                tabIndicator3.setSelected(false);
            }
        }

        if (-1 != TAB_FIFTH && TAB_FIFTH != tab) {
            if (null != tabIndicator4) {
                tabIndicator4.setSelected(false);
            }
        }

        if (TAB_HOME == tab) {
            tabIndicator0.setSelected(true);
            showHomeTab();
            if (null != tab0Icon) {
                tab0Icon.requestLayout();
            } else {
                tabIndicator0.requestLayout();
            }
        } else if (TAB_SECOND == tab) {
            tabIndicator1.setSelected(true);
            showSecondTab();
        } else if (TAB_THIRD == tab){
            tabIndicator2.setSelected(true);
            showThirdTab();
        }else if (-1 != TAB_FOURTH && TAB_FOURTH == tab) {
            if (TAB_FOURTH == tab) {
                if (null != tabIndicator3) {
                    tabIndicator3.setSelected(true);
                }
                showFourthTab();
            }
        } else if (-1 != TAB_FIFTH) {
            if (TAB_FIFTH == tab) {
                if (null != tabIndicator4) {
                    tabIndicator4.setSelected(true);
                }
                showFifthTab();
                if (null != tab1Icon) {
                    tab1Icon.requestLayout();
                }
            }
        }
        updateTabTips();
    }

    /**
     * Starts a transaction that hides every visible tab fragment except the target; the caller
     * adds its own show or add step and commits. An index that matches no tab hides nothing.
     */
    private androidx.fragment.app.FragmentTransaction beginTabTransaction(int tabIndex) {
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (TAB_HOME == tabIndex) {
            if (null != tabFragment1 && tabFragment1.isVisible()) {
                transaction.hide(tabFragment1);
            }
            if (null != tabFragment3 && tabFragment3.isVisible()) {
                transaction.hide(tabFragment3);
            }
            if (null != tabFragment4 && tabFragment4.isVisible()) {
                transaction.hide(tabFragment4);
            }
            if (null != tabFragment2 && tabFragment2.isVisible()) {
                transaction.hide(tabFragment2);
            }
        } else if (TAB_SECOND == tabIndex) {
            if (null != tabFragment0 && tabFragment0.isVisible()) {
                transaction.hide(tabFragment0);
            }
            if (null != tabFragment3 && tabFragment3.isVisible()) {
                transaction.hide(tabFragment3);
            }
            if (null != tabFragment4 && tabFragment4.isVisible()) {
                transaction.hide(tabFragment4);
            }
            if (null != tabFragment2 && tabFragment2.isVisible()) {
                transaction.hide(tabFragment2);
            }
        } else if(TAB_THIRD == tabIndex){
            if (null != tabFragment0 && tabFragment0.isVisible()) {
                transaction.hide(tabFragment0);
            }
            if (null != tabFragment1 && tabFragment1.isVisible()) {
                transaction.hide(tabFragment1);
            }
            if (null != tabFragment3 && tabFragment3.isVisible()) {
                transaction.hide(tabFragment3);
            }
            if (null != tabFragment4 && tabFragment4.isVisible()) {
                transaction.hide(tabFragment4);
            }
        }else if (TAB_FOURTH == tabIndex) {
            if (null != tabFragment0 && tabFragment0.isVisible()) {
                transaction.hide(tabFragment0);
            }
            if (null != tabFragment1 && tabFragment1.isVisible()) {
                transaction.hide(tabFragment1);
            }
            if (null != tabFragment2 && tabFragment2.isVisible()) {
                transaction.hide(tabFragment2);
            }
            if (null != tabFragment4 && tabFragment4.isVisible()) {
                transaction.hide(tabFragment4);
            }
        } else if (-1 != TAB_FIFTH && TAB_FIFTH == tabIndex) {
            if (null != tabFragment0 && tabFragment0.isVisible()) {
                transaction.hide(tabFragment0);
            }
            if (null != tabFragment1 && tabFragment1.isVisible()) {
                transaction.hide(tabFragment1);
            }
            if (null != tabFragment2 && tabFragment2.isVisible()) {
                transaction.hide(tabFragment2);
            }
            if (null != tabFragment3 && tabFragment3.isVisible()) {
                transaction.hide(tabFragment3);
            }
        }
        return transaction;
    }

    /**
     * Reuses the fragment registered under the table's class-name tag if the FragmentManager
     * already holds it, for example after recreation. Otherwise it creates one into main_fragment.
     * Only a reused fragment gets onTabShown and, if it accepts main data, the current
     * mainPageModel; a new fragment gets the model when created.
     */
    private void showHomeTab() {
        if(!isActiveForUi()) return ;

        shownTab = TAB_HOME;
        AppConstants.MainTabs.TabSpec spec = AppConstants.MainTabs.ALL_TABS[0];
        String tag = spec.className;

        tabFragment0 = (com.pririto.custom.bean.BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (null != tabFragment0) {
            beginTabTransaction(shownTab).show(tabFragment0).commit();
            tabFragment0.onTabShown();

            if (tabFragment0 instanceof MainPageReceiver) {
                ((MainPageReceiver) tabFragment0).setMainPageModel(mainPageModel);
            }

        } else {
            tabFragment0 = spec.createFragment(mainPageModel, 1, false);
            beginTabTransaction(shownTab).add(R.id.main_fragment, tabFragment0, tag).commit();
        }
    }

    /**
     * Same find-or-create as home, but placed in other_fragment, which tabs two to five share by
     * hiding and showing their fragments on top of each other.
     */
    private void showSecondTab() {

        if(!isActiveForUi()) return ;

        shownTab = TAB_SECOND;
        AppConstants.MainTabs.TabSpec spec = AppConstants.MainTabs.ALL_TABS[1];
        String tag = spec.className;

        tabFragment1 = (com.pririto.custom.bean.BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (null != tabFragment1) {
            beginTabTransaction(shownTab).show(tabFragment1).commit();
            tabFragment1.onTabShown();
        } else {
            tabFragment1 = spec.createFragment(mainPageModel, 1, false);
            beginTabTransaction(shownTab).add(R.id.other_fragment, tabFragment1, tag).commit();
        }
    }

    private void showThirdTab() {
        if(!isActiveForUi()) return ;

        shownTab = TAB_THIRD;
        AppConstants.MainTabs.TabSpec spec = AppConstants.MainTabs.ALL_TABS[2];
        String tag = spec.className;

        tabFragment2 = (com.pririto.custom.bean.BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (null != tabFragment2) {
            beginTabTransaction(shownTab).show(tabFragment2).commit();
            tabFragment2.onTabShown();
        } else {
            tabFragment2 = spec.createFragment(mainPageModel, 1, false);
            beginTabTransaction(shownTab).add(R.id.other_fragment, tabFragment2, tag).commit();
        }
    }

    /**
     * Returns early when the tab table has no fourth entry, so ALL_TABS[3] is never read out of
     * range.
     */
    private void showFourthTab() {
        if (-1 == TAB_FOURTH) {
            return;
        }
        if(!isActiveForUi()) return ;

        shownTab = TAB_FOURTH;
        AppConstants.MainTabs.TabSpec spec = AppConstants.MainTabs.ALL_TABS[3];
        String tag = spec.className;

        tabFragment3 = (com.pririto.custom.bean.BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (null != tabFragment3) {
            beginTabTransaction(shownTab).show(tabFragment3).commit();
            tabFragment3.onTabShown();
        } else {
            tabFragment3 = spec.createFragment(mainPageModel, 1, false);
            beginTabTransaction(shownTab).add(R.id.other_fragment, tabFragment3, tag).commit();
        }
    }

    /**
     * Unlike the other tabs, a reused fifth-tab fragment also reloads its data every time it is
     * shown.
     */
    private void showFifthTab() {
        if (-1 == TAB_FIFTH) {
            return;
        }
        if(!isActiveForUi()) return ;

        shownTab = TAB_FIFTH;
        AppConstants.MainTabs.TabSpec spec = AppConstants.MainTabs.ALL_TABS[4];
        String tag = spec.className;

        tabFragment4 = (com.pririto.custom.bean.BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (null != tabFragment4) {
            beginTabTransaction(shownTab).show(tabFragment4).commit();
            tabFragment4.onTabShown();
            tabFragment4.refreshData();
        } else {
            tabFragment4 = spec.createFragment(mainPageModel, 1, false);
            beginTabTransaction(shownTab).add(R.id.other_fragment, tabFragment4, tag).commit();
        }
    }

    /**
     * 退出并清除数据并杀死进程
     */
    private void exitApp() {
        // Clears caches and flags, finishes, then ends the process. Here it runs from the
        // KillProcess event, posted 100 ms after the event arrives.
        clearSession();
        finish();
        System.exit(0);
    }

    private void clearSession() {
        // Releases the photo library and work caches and stops image loading. It also sets
        // app-level flags: appExited; needCheckUpdate, so the next main screen runs the update
        // check; and mainActivityAlive false. Back-press exit and the update flow's exit also call
        // it.
        PhotoLibrary.release();
        clearWorkCaches();
        ImageLoader.getInstance().stop();
        ImageLoader.getInstance().clearMemoryCache();
        BApp.appExited = true;
        BApp.needCheckUpdate = true;
        BApp.mainActivityAlive = false;
    }

    /**
     * The refresh receiver compares currentTab with this tab before releasing uploads: the fourth
     * tab in order mode, the third otherwise, including ad mode.
     */
    private int getDefaultTab() {
        if (AppConstants.isAdEnabled()) {
            return TAB_THIRD;
        } else if (FeatureFlags.isOrderMode()) {
            return TAB_FOURTH;
        } else {
            return TAB_THIRD;
        }
    }

    /**
     * Fourth tab in ad or order mode, third otherwise.
     */
    private int getSecondaryTab() {
        if (AppConstants.isAdEnabled()) {
            return TAB_FOURTH;
        } else if (FeatureFlags.isOrderMode()) {
            return TAB_FOURTH;
        } else {
            return TAB_THIRD;
        }
    }

    /**
     * Same mapping as getSecondaryTab.
     */
    private int getTertiaryTab() {
        if (AppConstants.isAdEnabled()) {
            return TAB_FOURTH;
        } else if (FeatureFlags.isOrderMode()) {
            return TAB_FOURTH;
        } else {
            return TAB_THIRD;
        }
    }

    /**
     * Returns the index field of the last table entry; onTitleAlphaChanged compares currentTab
     * with it.
     */
    private int getLastTab() {
        return AppConstants.MainTabs.ALL_TABS[AppConstants.MainTabs.ALL_TABS.length - 1].index;
    }

    /**
     * The tab index is used as a position in the table. A -1 or any index out of range needs no
     * login.
     */
    private boolean requiresLogin(int tab) {
        if (tab >= 0 && tab < AppConstants.MainTabs.ALL_TABS.length) {
            return AppConstants.MainTabs.ALL_TABS[tab].requiresLogin;
        }
        return false;
    }

    private void openNormalActivity() {

        // Shows a toast and opens login when logged out; otherwise opens NormalActivity with type
        // 2.
        if (!ensureLogin())
            return;

        NormalActivity.startByType(this,2);
    }

    private void refreshMessageBadge() {
        // Badges show "0" and are hidden when logged out, when there is no count, or when the
        // total is <= 0. Otherwise every bound badge shows StringUtils.formatCount(total). The two
        // message counters are updated together under the null check of the first. The tab dots
        // are recomputed at the end.
        if (TextUtils.isEmpty(accountKey) || null == messagesCount || messagesCount.getTotal() <= 0) {

            if (null != txtMessagesCount) {
                txtMessagesCount.setText("0");
                txtMessagesCount.setVisibility(android.view.View.INVISIBLE);

                txtMessagesCountMain.setText("0");
                txtMessagesCountMain.setVisibility(android.view.View.INVISIBLE);
            }

            if (null != tab2TxtTip) {
                tab2TxtTip.setText("0");
                tab2TxtTip.setVisibility(android.view.View.INVISIBLE);
            }

        } else {
            String msg = StringUtils.formatCount(messagesCount.getTotal());

            if (null != txtMessagesCount) {
                txtMessagesCount.setText(msg);

                txtMessagesCount.setVisibility(android.view.View.VISIBLE);
                txtMessagesCountMain.setText(msg);
                txtMessagesCountMain.setVisibility(android.view.View.VISIBLE);
            }

            if (null != tab2TxtTip) {
                tab2TxtTip.setText(msg);
                tab2TxtTip.setVisibility(android.view.View.VISIBLE);
            }
        }
        updateTabTips();
    }


    private void updateTabTips() {
        // Decides the red dots. A logged-out user gets both dots hidden. While the tab that owns a
        // dot is shown, that dot's flags are cleared in TipPreferences, so it stays off after
        // leaving; otherwise the dot shows if any of its flags is set. Ad mode puts order and
        // wallet on tab3Tip and cart on tab2Tip; order and default modes join all three on
        // tab3Tip.
        if (TextUtils.isEmpty(Account.getUserId())) {
            if (null != tab3Tip) {
                tab3Tip.setVisibility(android.view.View.INVISIBLE);
            }
            if (null != tab2Tip) {
                tab2Tip.setVisibility(android.view.View.INVISIBLE);
            }
            return;
        }

        // This local prefs is the TipPreferences singleton, not the SharedPreferences field of the
        // same name.
        TipPreferences prefs = TipPreferences.getInstance();
        if (AppConstants.isAdEnabled()) {
            if (TAB_FOURTH != shownTab) {
                if (prefs.hasNewOrderMessage() || prefs.hasNewWalletMessage()) {
                    tab3Tip.setVisibility(android.view.View.VISIBLE);
                } else {
                    tab3Tip.setVisibility(android.view.View.INVISIBLE);
                }
            } else {
                prefs.setTipNewOrderMessage(false);
                prefs.setTipNewWalletMessage(false);
                tab3Tip.setVisibility(android.view.View.INVISIBLE);
            }

            if (TAB_THIRD != shownTab) {
                if (prefs.hasNewCartMessage()) {
                    tab2Tip.setVisibility(android.view.View.VISIBLE);
                } else {
                    tab2Tip.setVisibility(android.view.View.INVISIBLE);
                }
            } else {
                prefs.setTipNewCartMessage(false);
                tab2Tip.setVisibility(android.view.View.INVISIBLE);
            }
        } else if (FeatureFlags.isOrderMode()) {
            if (TAB_FOURTH != shownTab) {
                if (prefs.hasNewOrderMessage() || prefs.hasNewCartMessage() || prefs.hasNewWalletMessage()) {
                    tab3Tip.setVisibility(android.view.View.VISIBLE);
                } else {
                    tab3Tip.setVisibility(android.view.View.INVISIBLE);
                }
            } else {
                prefs.setTipNewOrderMessage(false);
                prefs.setTipNewCartMessage(false);
                prefs.setTipNewWalletMessage(false);
                tab3Tip.setVisibility(android.view.View.INVISIBLE);
            }
        } else {
            if (TAB_THIRD != shownTab) {
                if (prefs.hasNewOrderMessage() || prefs.hasNewCartMessage() || prefs.hasNewWalletMessage()) {
                    tab3Tip.setVisibility(android.view.View.VISIBLE);
                } else {
                    tab3Tip.setVisibility(android.view.View.INVISIBLE);
                }
            } else {
                prefs.setTipNewOrderMessage(false);
                prefs.setTipNewCartMessage(false);
                prefs.setTipNewWalletMessage(false);
                tab3Tip.setVisibility(android.view.View.INVISIBLE);
            }
        }
    }

    private void maybeShowRatingOrMarket() {
        // Reloads the main page when there is none or it came from cache, and only when the
        // network is up; otherwise nothing happens.
        if (null == mainPageModel || mainPageCached) {
            if (BApp.isNetworkAvailable()) {
                loadMainPage();
            }
            return;
        }
    }

    @Override
    public void loadMainPage() {
        if (mainPageLoading) {
            return;
        }

        mainPageLoading = true;

        MainHelper.requestMainPage(new ResponseCallback<MainPageModel>() {

            @Override
            public void onError(int code, String message) {
                mainPageLoading = false;
            }

            @Override
            public void onListSuccess(List<MainPageModel> list) {

            }

            @Override
            public void onSuccess(MainPageModel data) {
                mainPageLoading = false;
                mainPageModel = data;
                mainPageCached = false;
            }

            @Override
            public void onEmpty() {

            }
        });
    }

    private void maybeShowMarketGrade() {
        // Shows the rating dialog at most once per stored deadline, in epoch seconds. When now is
        // past the stored time (0 the first time), the deadline moves 259200 s (three days) ahead
        // before the dialog shows. Example: now = 1,000,000 writes 1,259,200, so no prompt until
        // then. Skipped when logged out or when no welcome screen was shown.
        if (TextUtils.isEmpty(accountKey)) {
            return;
        }

        if (!WelcomeActivity.welcomeShown) {
            return;
        }

        long current = System.currentTimeMillis() / 1000L;
        long grade = prefs.getLong("setting_market_grade_time", 0);

        if (current - grade > 0) {
            prefs.edit().putLong("setting_market_grade_time", current + 259200).apply();

            showRatingDialog();
        }
    }

    private void scheduleMarketGrade() {
        // Moves the deadline 30 days (2,592,000 s) ahead. It runs 3 s after the user agrees to
        // rate, unless onResume cancels it because the user came back first.
        long current = System.currentTimeMillis() / 1000L;
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("setting_market_grade_time", current + (30 * 24 * 3600)).apply();
    }

    private void showRatingDialog() {

        CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onCancelClicked(String text, String updateId) {
            }

            @Override
            public void onOkClicked(String text, String updateId) {
                if (null == handler) {
                    return;
                }

                handler.postDelayed(markGradeRunnable, 3000);

                BApp.openMarketPage(MainActivity.this);
            }
        };

        String okText = "鼓励一下";
        String cancelText = "残忍拒绝";

        String text = "给我们一个好评\r\n鼓励口袋冲印做得更好吧~";

        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(), text, cancelText, okText, listener);
    }

    /**
     * Cancels upload work for the cart in the bound service. Before the service connects this does
     * nothing.
     */
    public void onAppEventCloseTabs(long  cartId) {
        if(null != uploadBinder){
            UploadService uploadService = uploadBinder.getService();
            if(null != uploadService){
                uploadService.cancelCart(cartId);
            }
        }
    }

    private void syncAccount(){
        // Refreshes the cached account key, then the tab dots and the one-time coupon check that
        // depend on it.
        accountKey = Account.getUserId();
        updateTabTips();
        checkFirstLoginCoupons();
    }

    private void checkFirstLoginCoupons() {
        // Runs once for these prefs. The first-login flag is cleared as soon as the request
        // starts, whatever its result, and couponsLoading stops a second request while the first
        // is pending.
        if (!TextUtils.isEmpty(accountKey)) {
            if (!couponsLoading && prefs.getBoolean("is_first_login", true)) {
                loadCoupons();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("is_first_login", false);
                editor.apply();
            }
        }
    }

    private void openFavorites() {
        UserFavoriteActivity.startPage(this);
    }

    private void openHelp() {
        WebViewActivity.openFeedback(this);
    }

    private void openArticleEditor() {

        if(!ArticlesActivity.hasEnoughStorage(this)){
            return;
        }

        if (null == MainHelper.getInstance().productDetail) {
            if (!BApp.isNetworkAvailable()) {
                showNoNetworkToast();
                return;
            }

            MainHelper.requestMainPage(null);
            MainHelper.getInstance().loadProductDetail();

            showToast("数据刷新中!");
            return;
        }

        imageMaxCount = MainHelper.getInstance().productDetail.getMaxCount();
        imageMaxCountVip = MainHelper.getInstance().productDetail.getMaxCountVip();

        ArticleEditActivity.startCreate(this,0L,true,null,true,false);
    }

    @Override
    public void openProduct(String cmd) {
        if (TextUtils.isEmpty(cmd))
            return;

        switch (cmd) {
            case "chongyin": {
                if (0L >= AppConstants.printProductId) {
                    MainHelper.requestMainPage(null);
                    showToast("数据错误!");
                    return;
                }
                BApp.newCoupons = null;
                ProductDetailActivity.start(this, "chongyin", AppConstants.printProductId, AppConstants.printProductSpec, "照片冲印",null,1);
                break;
            }
            case "photobook":
                TemplatesActivity.startCreateMode(this,false,0L,null,0);
                break;
            case "pintu":
                LomoActivity.start(this, "pintu", 0);
                break;
            case "pailide":
                LomoActivity.start(this, "pailide", 0);
                break;
            case "tuwen":
                ArticlesActivity.startFrom(this,0);
                break;
            case "namecard":
                CardsActivity.start(this, "namecard", 0);
                break;
            case "textalbum":
                AlbumWorksActivity.start(this,cmd,false);
                break;
            case "musicalbum":
                AlbumWorksActivity.start(this,cmd,false);
                break;
            case "mvalbum":
                AlbumWorksActivity.start(this,cmd,false);
                break;
            default:

                break;
        }
    }

    private void checkKillProcessAndExit() {

        if (null == handler) {
            return;
        }

        if (BApp.needCheckUpdate) {
            if (BApp.isNetworkAvailable()) {

                BApp.needCheckUpdate = false;

                final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);

                UpdateManager.getInstance().setCallback(new UpdateManager.UpdateCallback() {
                    @Override
                    public void onExitApp() {
                        clearSession();
                        MobclickAgent.onKillProcess(MainActivity.this.getApplicationContext());
                        MainActivity.this.finish();
                        System.exit(0);
                    }

                    @Override
                    public void onDismissed() {
                    }
                });

                UpdateManager.getInstance().checkUpdate(MainActivity.this, false, new UpdateManager.CheckCallback() {
                    @Override
                    public void onFailure() {
                        holder.sendEmptyMessageDelayed(MSG_PROMPT_GRADE, 3000);
                    }

                    @Override
                    public void onSuccess() {
                        holder.sendEmptyMessageDelayed(MSG_PROMPT_GRADE, 3000);
                    }
                });
            }
        } else {
            handler.sendEmptyMessageDelayed(MSG_PROMPT_GRADE, 3000);
        }
    }

    private void showWelcomeAd() {
        // No container (outside order mode) does nothing. No provider hides the banner. Otherwise
        // the provider renders into the container with a listener tied to this activity; welcomeAd
        // stays set so onResume won't ask again and onDestroy can close it.
        if (null == adBannerContainer) {
            return;
        }

        welcomeAd = AppConstants.getWelcomeAd();
        if (null == welcomeAd) {
            adBannerContainer.setVisibility(View.GONE);
            return;
        }

        adBannerContainer.setVisibility(View.VISIBLE);

        final WelcomeActivity.SplashAdProvider provider = welcomeAd;
        provider.showSplash(this, adBannerContainer,
                new WelcomeActivity.SplashAdListener(this, adBannerContainer, provider));
    }

    private void clearWorkCaches() {
        WebViewWorksActivity.clearCache();
        TemplatesActivity.doNothing();
    }

    private void registerRefreshReceiver() {
        // Unregisters any earlier receiver first, so repeated calls keep only one. An order
        // refresh recomputes the dots. A shopping refresh also releases the pending upload when
        // the default tab is current and an activity is resumed. Actions other than these two are
        // ignored.
        unregisterRefreshReceiver();
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!TextUtils.isEmpty(intent.getAction())) {
                    if ("orderlist_need_refresh".equals(intent
                            .getAction())) {
                        updateTabTips();
                    } else if ("shopping_need_refresh".equals(intent
                            .getAction())) {
                        updateTabTips();
                        if (getDefaultTab() == MainActivity.currentTab && BaseActivity.sResumed) {
                            uploadPendingFiles();
                        }
                    }
                }
            }
        };
        ArrayList<String> list = new ArrayList<>();
        list.add("orderlist_need_refresh");
        list.add("shopping_need_refresh");
        BroadcastHelper.register(getApplicationContext(), refreshReceiver, list);
    }

    private void unregisterRefreshReceiver() {
        // The reference is cleared only after a successful unregister, so a failed attempt leaves
        // it to be retried.
        if (null != refreshReceiver) {
            try {
                BroadcastHelper.unregister(getApplicationContext(), refreshReceiver);
                refreshReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void uploadPendingFiles() {
        // Passes the pending upload id to the service and resets it to 0, so it is handled once.
        // Until the binder connects nothing happens, and the id stays for a later call.
        if (BApp.pendingUploadId > 0 && null != uploadBinder) {
            uploadBinder.getService().cancelForegroundLater(null, BApp.pendingUploadId);
            BApp.pendingUploadId = 0;
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_PRODUCT_LOADING: {
                if (msg.arg1 > 0) {
                    showDefaultCover();
                }
                break;
            }
            case MSG_PRODUCT_LOADED: {
                productLoading = false;

                // The limits come from the detail, or are reset to 0 when obj is not a
                // ProductDetail. A positive limit is saved for article sections, and a
                // user-started load then calls openArticleEditor; otherwise only a user-started
                // load shows a failure toast.
                if (msg.arg1 > 0) {
                    removeCoverOnUi();
                }

                if (msg.obj instanceof ProductDetail) {
                    ProductDetail ret = (ProductDetail) msg.obj;
                    imageMaxCount = ret.getMaxCount();
                    imageMaxCountVip = ret.getMaxCountVip();
                } else {
                    imageMaxCount = imageMaxCountVip = 0;
                }

                if (imageMaxCount > 0) {
                    TipPreferences.getInstance().setArticleSectionMaxCounts(imageMaxCount, imageMaxCountVip);
                    if (msg.arg1 > 0) {
                        openArticleEditor();
                    }
                } else {
                    if (msg.arg1 > 0) {
                        showToast("获取商品详情失败!");
                    }
                }
                break;
            }
            case MSG_PRODUCT_FAILED: {
                productLoading = false;
                if (msg.arg1 > 0) {
                    removeCoverOnUi();
                    Object obj = msg.obj;
                    showToast(null == obj ? "获取商品详情失败!" : obj.toString());
                }
                break;
            }
            case MSG_COUPONS_LOADED:
                // The red-packet dialog shows only for a non-empty list and outside order mode;
                // obj is cast to a raw ArrayList for the size check.
                if (null != msg.obj && ((ArrayList) msg.obj).size() > 0) {
                    if (!FeatureFlags.isOrderMode()) {
                        showRedPacketDialog();
                    }
                }
                break;

            case MSG_COUPONS_FAILED:
                break;

            case MSG_PROMPT_GRADE:
                // While an update check is running, the prompt is retried every 3 s, so the rating
                // dialog never shows during the update flow.
                if (UpdateManager.getInstance().isChecking()) {
                    handler.sendEmptyMessageDelayed(MSG_PROMPT_GRADE, 3000);
                } else {
                    maybeShowMarketGrade();
                }
                break;
            case MSG_LOGIN_CHECK:{
                // A logged-in user gets the bind prompt. A logged-out user has both prompts marked
                // done, so onResume stops sending this check.
                accountKey = Account.getUserId();
                if(!TextUtils.isEmpty(accountKey)){
                    showBindPrompt();
                }else {
                    BApp.wechatBindPrompted = true;
                    BApp.phoneBindPrompted = true;
                }
                break;
            }

            case MSG_MESSAGE_REFRESH:
                // Stops while inactive; the next onResume restarts the poll. When logged in, it
                // asks MessageManager to refresh and schedules itself again in 120,000 ms (two
                // minutes), after removing duplicates. The badge changes when a MessageCountUpdate
                // event with counts arrives.
                if(!mActive){
                    return;
                }
                accountKey = Account.getUserId();
                if (TextUtils.isEmpty(accountKey)) {
                    messagesCount = null;
                    refreshMessageBadge();
                } else {
                    MessageManager.getInstance().refreshCount(accountKey, null);
                    handler.removeMessages(MSG_MESSAGE_REFRESH);
                    handler.sendEmptyMessageDelayed(MSG_MESSAGE_REFRESH, MESSAGE_REFRESH_DELAY_MS);
                }
                break;
            case MSG_BIND_ERROR: {
                // Uses the obj text when present, otherwise a generic failure text. It then resets
                // the phone flag and runs showBindPrompt again.
                Object obj = msg.obj;
                showToastLong(null == obj ? "绑定失败!" : obj.toString());
                BApp.phoneBindPrompted = false;//重置
                showBindPrompt();
                break;
            }
            case MSG_BIND_SUCCESS:
                showToastLong("绑定成功!");
                break;

            case MSG_BIND_RESULT:{
                //显示绑定信息
                Object result = msg.obj;
                // Opens the bind info screen only when obj holds bind info, together with the
                // WeChat data saved from the same response.
                if(result instanceof LoginActivity.LoginBindInfo) {
                    BindInfoActivity.launch(this,(LoginActivity.LoginBindInfo) result,bindStatus,wechatUnionId,wechatOpenId,wechatAvatar);
                }
                break;
            }
            default:
                break;
        }
    }

    private void showTipDialog(String msg) {
        // Non-cancelable dialog; confirming goes to login through onGrantConfirmed.
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.DialogFragment dialog = GrantDialogFragment.newInstance(msg);
        dialog.setStyle(androidx.fragment.app.DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        dialog.setCancelable(false);
        dialog.show(fragmentManager, GrantDialogFragment.class.getName());
    }

    private void showRedPacketDialog() {
        // Both buttons warn when no phone is bound. The cancel button, labelled as a view action,
        // opens the coupon list after a login check. The OK button clears the cached new coupons
        // and opens the print product, except in order mode, where it only closes the dialog.
        boolean isReChongyin = FeatureFlags.isOrderMode();
        final CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onCancelClicked(String text, String updateId) {
                if (!ensureLogin()) {
                    return;
                }
                if (TextUtils.isEmpty(AccountManager.getInstance().getPhone())) {
                    showToastLong("您未绑定手机，无法继续领取红包，请尽快绑定");
                }
                startCouponsActivity();
            }

            @Override
            public void onOkClicked(String text, String updateId) {
                if (TextUtils.isEmpty(AccountManager.getInstance().getPhone())) {
                    showToastLong("您未绑定手机，无法继续领取红包，请尽快绑定");
                }
                BApp.newCoupons = null;
                if (isReChongyin) {
                    return;
                }
                ProductDetailActivity.start(MainActivity.this, "chongyin", AppConstants.printProductId, AppConstants.printProductSpec,
                        "照片冲印", null, 0);
            }
        };

        String okText = isReChongyin ? "去下单" : "去冲印";
        String cancelText = "查看";

        String text = "一大波红包已放入你的账号，快去" + (isReChongyin ? "下单吧" : "冲印吧");

        CustomDialogFragment.showFull(getSupportFragmentManager(), null, text, null, cancelText, false, false, okText, true,
                0, Gravity.CENTER, Gravity.CENTER, R.drawable.hongbao_alter, listener);
    }

    private void showBindPrompt(){
        // Shows at most one dialog of each kind until the BApp flags are reset. A test-channel
        // user without a phone gets the phone dialog (type 1). Everyone else gets the WeChat
        // dialog (type 2), unless a partner union id is already set, which marks both kinds done
        // with no dialog.
        if (!BaseActivity.sAgreementAccepted) return ;

        if (BApp.phoneBindPrompted && BApp.wechatBindPrompted) return ;

        if(!isActiveForUi()) return ;

        final Account account = AccountManager.getInstance().getUserObject();
        if(null == account || TextUtils.isEmpty(account.getUserId())){
            //未登录,不出现弹窗
            return ;
        }

        int type;
        if(AppConstants.isTestChannel() && TextUtils.isEmpty(account.getPhone())){
            if(BApp.phoneBindPrompted){
                //防止重复弹出
                return ;
            }
            BApp.phoneBindPrompted = true;
            type = 1;
        }else{
            //已绑定微信则不再提示
            if(!TextUtils.isEmpty(account.getPartnerUnionId())){
                BApp.phoneBindPrompted = true;
                BApp.wechatBindPrompted = true;
                return;
            }
            //微信最多提示一次
            if(BApp.wechatBindPrompted){
                return ;
            }

            BApp.wechatBindPrompted = true;
            type = 2;
        }

        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.DialogFragment dialog = BindTipDialogFragment.newInstance(type);
        dialog.setStyle(androidx.fragment.app.DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        dialog.show(fragmentManager, BindTipDialogFragment.class.getName());
    }

    private void startCouponsActivity() {
        CouponsActivity.start(this,null,1,0.0);
    }

    /**
     * Carousel page. createView keeps the image and container views, which UpdateUI uses, so the
     * carousel has to call createView first. An ad banner only clears its container; any other
     * banner loads its image into the view.
     */
    public static class BannerHolder implements Holder<MainPageModel.MainBanner> {
        private ViewGroup container;
        private ImageView imageView;

        private final DisplayImageOptions options;

        public BannerHolder(DisplayImageOptions options) {
            this.options = options;
        }

        @Override
        public void UpdateUI(Context context, int position, MainPageModel.MainBanner data) {

            if (null == data)
                    return;

            if (data.isAdBanner()) {
                if (null == container)
                    return;
                container.removeAllViews();
            } else {
                if (null != imageView) {
                    ImageLoader.getInstance().displayImage(data.getImageUrl(), imageView, options);
                }
            }
        }

        @Override
        public android.view.View createView(Context context) {
            android.view.View root = LayoutInflater.from(context).inflate(R.layout.item_home_banner, null);
            imageView = (ImageView) root.findViewById(R.id.img_banner);
            container = (ViewGroup) root.findViewById(R.id.container_layout);
            return root;
        }
    }

    /**
     * Full-size center-crop image page; UpdateUI loads the active item's image into the view made
     * by createView.
     */
    static class ActiveBannerHolder implements Holder<MainPageModel.MainActive> {

        private ImageView imageView;
        private DisplayImageOptions options;

        ActiveBannerHolder(DisplayImageOptions options) {
            this.options = options;
        }

        @Override
        public void UpdateUI(Context context, int position, MainPageModel.MainActive data) {
            if (null == data)
                return;
            ImageLoader.getInstance().displayImage(data.getImageUrl(), imageView, options);
        }

        @Override
        public android.view.View createView(Context context) {
            imageView = new ImageView(context);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return imageView;
        }
    }

    @Override
    public void onWechatBindClicked() {
        if(!BaseActivity.sAgreementAccepted){
            return ;
        }
        loginWechat();
    }

    @Override
    public void onPhoneBindClicked() {
        LoginActivity.launchIfActivity(this);
    }

    /**
     * The re-login notice was confirmed: the user signs in again.
     */
    @Override
    public void onGrantConfirmed(String loginType) {
        goLogin();
    }

    @Override
    public void onGrantCancelled() {
    }

    @Override
    public void onDrawerClosed() {
    }

    private void loginWechat() {
        // Needs WeChat installed. Asks the share SDK for the user's platform info. Missing data, a
        // logged-out user, or a missing unionid or openid posts MSG_BIND_ERROR. Otherwise the name
        // falls back to nickname for WeChat and the avatar to profile_image_url. The avatar is
        // dropped when the account already has a name, and binding starts.
        UMShareAPI mShareAPI = UMShareAPI.get(this);
        if (!mShareAPI.isInstall(this, SHARE_MEDIA.WEIXIN)) {
            showToast("请先安装微信");
            return;
        }

        showToast("Start");

        UMAuthListener listener = new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                if (null == data) {
                    Message.obtain(handler, MSG_BIND_ERROR).sendToTarget();
                    return;
                }

                if (TextUtils.isEmpty(accountKey)) {
                    Message.obtain(handler, MSG_BIND_ERROR).sendToTarget();
                    return;
                }

                String unionId = data.get("unionid");
                String openId = data.get("openid");
                String userName;

                if (TextUtils.isEmpty(unionId) || TextUtils.isEmpty(openId)) {
                    Message.obtain(handler, MSG_BIND_ERROR).sendToTarget();
                    return;
                }

                userName = data.get("name");
                if (platform == SHARE_MEDIA.WEIXIN && TextUtils.isEmpty(userName)) {
                    userName = data.get("nickname");
                }

                String iconUrl = data.get("iconurl");
                if (TextUtils.isEmpty(iconUrl)) {
                    iconUrl = data.get("profile_image_url");
                }

                if (TextUtils.isEmpty(iconUrl)
                        || !TextUtils.isEmpty(AccountManager.getInstance().getAccountName())) {
                    iconUrl = null;
                }

                bindWechatAccount(accountKey, unionId, openId, iconUrl, userName);
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                showToast("Authorize fail");
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                showToast("Authorize cancel");
            }
        };

        UMShareConfig config = new UMShareConfig();
        config.setSinaAuthType(1);

        mShareAPI = UMShareAPI.get(this);
        mShareAPI.setShareConfig(config);
        mShareAPI.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, listener);

    }

    private void bindWechatAccount(String accountKey, String unionId, String openId, String iconUrl, String userName) {

        if (bindingInProgress) {
            return;
        }

        bindingInProgress = true;
        try {

            showDefaultCover();

            // A Retrofit instance is built for each request over the shared OkHttp client.
            final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();

            final AccountApi api = retrofit.create(AccountApi.class);

            Map<String, Object> map = DataHelper.createParams(accountKey);
            map.put("bindtype", "weixin");
            map.put("wx_unionid", unionId);
            map.put("wx_openid", openId);
            map.put("niname", userName);

            api.bindAccount(map).enqueue(new Callback<ResultData<LoginActivity.LoginBindInfo>>() {

                @Override
                public void onFailure(@NonNull Call<ResultData<LoginActivity.LoginBindInfo>> call, @NonNull Throwable t) {
                    bindingInProgress = false;
                    removeCoverOnUi();
                    Message.obtain(handler,MSG_BIND_ERROR, t.getMessage()).sendToTarget();
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<LoginActivity.LoginBindInfo>> call,
                                       @NonNull Response<ResultData<LoginActivity.LoginBindInfo>> response) {
                    bindingInProgress = false;
                    removeCoverOnUi();

                    try {
                        final ResultData<LoginActivity.LoginBindInfo> data = response.body();
                        if (null != data && data.isSuccess() && null != data.data ) {
                            if(TextUtils.isEmpty(data.data.ticket)) {

                                // If the logged-in user changed during the request, the result
                                // becomes an error rather than being written to the other account.
                                if (!accountKey.equals(Account.getUserId())) {
                                    handler.sendMessage(handler.obtainMessage(MSG_BIND_ERROR));
                                    return;
                                }

                                Account account = AccountManager.getInstance().getUserObject();
                                if (null != account && accountKey.equals(account.getUserId())) {
                                    account.setPartnerUnionId(unionId);

                                    AccountManager.getInstance().setPartnerUnionId(unionId);

                                    User user = AccountManager.getInstance().getUserObject();
                                    if (null != user) {
                                        EventBus.getDefault().post(user);
                                        EventMessage.postAction("UserInfoChanged");
                                    }
                                }
                                handler.sendEmptyMessage(MSG_BIND_SUCCESS);

                                if (!TextUtils.isEmpty(iconUrl)) {
                                    AccountActivity.scheduleAvatarUpload(MainActivity.this, 1, accountKey, iconUrl);
                                }
                            }else {
                                //ticket不为空时跳转到绑定信息页面
                                bindStatus = 1;
                                wechatUnionId = unionId;
                                wechatOpenId = openId;
                                wechatAvatar = iconUrl;
                                handler.obtainMessage(MSG_BIND_RESULT,data.data).sendToTarget();
                            }
                            return;
                        }
                        // A failed response uses the server's result description as the error
                        // text; a null body gives the generic bind failure text.
                        String message = null;
                        if (null != data) {
                            message = data.getResultDesc();
                        }
                        handler.sendMessage(handler.obtainMessage(MSG_BIND_ERROR, message));
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(MSG_BIND_ERROR, "出错了!"));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            bindingInProgress = false;
            removeCoverOnUi();
        }
    }

    @Override
    public void openWebPage(String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        try {
            WebViewActivity.openWebWithShare(this, url, title, 0, null, url);
        } catch (Exception e) {
            e.printStackTrace();
            showToast("出错了!");
        }
    }

    @Override
    public void sharePromotion(String url, String title,
                               String shareUrl, String shareTitle, String shareContent) {
        // Login is checked before the URL, so a logged-out user is sent to login even when the URL
        // is empty.
        accountKey = Account.getUserId();
        if (TextUtils.isEmpty(accountKey)) {
            showToastLong("手机注册登录后领红包");
            goLogin();
            return;
        }

        if (TextUtils.isEmpty(url))
            return;

        WebViewActivity.openShare(this, url, null, shareUrl, shareTitle, shareContent);
    }

    private void openAccountWeb() {
        // Asks AccountManager for the account and opens its VIP web page; a missing account or
        // URL, or an error, does nothing.
        AccountManager.getInstance().requestAccount(new AccountManager.AccountListener() {

            @Override
            public void onSuccess3(Account account) {
                if (null == account || TextUtils.isEmpty(account.getVipUrl())) {
                    return;
                }

                final Intent intent = WebViewActivity.newVipIntent(MainActivity.this, account.getVipUrl());
                MainActivity.this.startActivity(intent);
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    public boolean isImmersiveEnabled() {
        return false;
    }

    @Override
    public String getAccountId() {
        return Account.getUserId();
    }

    @Override
    public String getAccountToken() {
        return Account.getUserId();
    }

    @Override
    public String getLoginAccountKey() {
        return ensureLogin() ? accountKey : null;
    }

    @Override
    public void onTitleAlphaChanged(float alpha) {
        if (null != messagesLayout) {
            if (MainActivity.currentTab == getLastTab()) {
                messagesLayout.setSelected(alpha < 0.4);
            } else {
                messagesLayout.setSelected(false);
            }
        }
    }

    @Override
    public MoreActionDialog.ShareActionListener getShareListener() {
        return moreActionCallback;
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage event) {
        if ("MessageCountUpdate".equals(event.getAction())) {

            BApp.messagesChanged = false;

            handler.removeMessages(MSG_MESSAGE_REFRESH);
            handler.sendEmptyMessageDelayed(MSG_MESSAGE_REFRESH, MESSAGE_REFRESH_DELAY_MS);

            if (event.hasData() && event.getData() instanceof MessagesCount) {
                messagesCount = (MessagesCount) event.getData();
                refreshMessageBadge();
            }
        } else if ("WalletMessageTip".equals(event.getAction())) {
            updateTabTips();
        } else if ("KillProcess".equals(event.getAction())) {
            handler.postDelayed(this::exitApp, 100);
        }
    }

    private void loadAccountInfo() {
        // Captures the key so a late result after logout or an account switch does not mark the
        // wrong user. A partner account gets a partner union id set on AccountManager. Any
        // non-null result marks the info loaded and then sends the bind check that onResume
        // skipped while accountLoading was true.
        final String key = accountKey;
        if (TextUtils.isEmpty(key)) {
            return;
        }

        accountLoading = true;

        final ResponseCallback<Account> callback = new ResponseCallback<Account>() {
            @Override
            public void onSuccess(Account data) {
                accountLoading = false;
                if (null != data) {
                    if (data.isPartnerAccount() && key.equals(accountKey)) {
                        AccountManager.getInstance().setPartnerUnionId("FakePartnerUnionId");
                    }
                    TipPreferences.setAccountInfoLoaded(prefs);
                }
                Message.obtain(handler, MSG_LOGIN_CHECK).sendToTarget();
            }

            @Override
            public void onListSuccess(List<Account> list) {
                accountLoading = false;
            }

            @Override
            public void onEmpty() {
            }

            @Override
            public void onError(int code, String message) {
                accountLoading = false;
            }
        };

        // All request outcomes, including setup exceptions, go through the dispatcher to the
        // callback above.
        final CallbackDispatcher<Account> dispatcher = new CallbackDispatcher<>(callback);

        try {
            final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();

            final AccountApi api = retrofit.create(AccountApi.class);
            Map<String, Object> map = DataHelper.createParams();

            api.getUserInfo(map).enqueue(new Callback<ResultData<Account>>() {
                @Override
                public void onFailure(@NonNull Call<ResultData<Account>> call, @NonNull Throwable t) {
                    dispatcher.postError(1, "出错了!");
                }

                @Override
                public void onResponse(@NonNull Call<ResultData<Account>> call,
                                       @NonNull Response<ResultData<Account>> response) {

                    final ResultData<Account> data = response.body();
                    dispatcher.handleResult(data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(1, "出错了!");
        }
    }

    private void loadCoupons() {
        // Requests type-1 coupons for the cached account. Results come back as messages through a
        // holder, and a non-empty list leads to the red-packet dialog outside order mode.
        if (TextUtils.isEmpty(accountKey)) {
            return;
        }

        couponsLoading = true;

        final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);

        RequestCoupons request = new RequestCoupons(this.accountKey);
        request.setType(1);

        final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        final ApiService api = retrofit.create(ApiService.class);

        api.getUserCoupons(request).enqueue(new Callback<ResultList<CouponModel>>() {

            @Override
            public void onFailure(Call<ResultList<CouponModel>> call, Throwable t) {
                couponsLoading = false;
                t.printStackTrace();
                holder.sendEmptyMessage(MSG_COUPONS_FAILED);
            }

            @Override
            public void onResponse(Call<ResultList<CouponModel>> call,
                                   Response<ResultList<CouponModel>> response) {

                couponsLoading = false;

                try {
                    final ResultList<CouponModel> data = response.body();
                    if (null != data && data.isSuccess() && null != data.list) {
                        Message.obtain(holder, MSG_COUPONS_LOADED, data.list).sendToTarget();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                holder.sendEmptyMessage(MSG_COUPONS_FAILED);

            }
        });
    }

    private void loadProductDetail(final boolean showProgress) {
        // Single-flight. It needs a positive tuwenProductId (otherwise main data is requested
        // again) and network. showProgress is carried as arg1, so the cover, toasts and reopening
        // of the editor happen only for user-started loads. A successful response stores the
        // limits here and again when MSG_PRODUCT_LOADED is handled.
        if (productLoading) {
            return;
        }

        if (0L >= AppConstants.tuwenProductId) {
            MainHelper.requestMainPage(null);
            if (showProgress) {
                showToast("数据错误");
            }
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            if (showProgress) {
                showNoNetworkToast();
            }
            return;
        }

        productLoading = true;

        if (showProgress) {
            handler.sendEmptyMessage(MSG_PRODUCT_LOADING);
        }

        final long productId = AppConstants.tuwenProductId;

        final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);

        // ProductDetail dates are parsed with this pattern, so the response must use it.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

        final Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpUtil.getClient())
                .build();

        final ApiService api = retrofit.create(ApiService.class);

        Map<String, Object> map = DataHelper.createParams();
        map.put("productid", productId);

        api.getproduct(map).enqueue(new Callback<ResultData<ProductDetail>>() {

            @Override
            public void onFailure(Call<ResultData<ProductDetail>> call, Throwable t) {
                t.printStackTrace();
                Message.obtain(holder, MSG_PRODUCT_FAILED, showProgress ? 1 : 0, 0).sendToTarget();
            }

            @Override
            public void onResponse(Call<ResultData<ProductDetail>> call,
                                   Response<ResultData<ProductDetail>> response) {
                try {
                    final ResultData<ProductDetail> data = response.body();
                    if (null != data && data.isSuccess() && null != data.data) {
                        imageMaxCount = data.data.getMaxCount();
                        imageMaxCountVip = data.data.getMaxCountVip();
                        if (imageMaxCount > 0) {
                            TipPreferences.getInstance().setArticleSectionMaxCounts(imageMaxCount, imageMaxCountVip);
                        }
                        Message.obtain(holder, MSG_PRODUCT_LOADED, showProgress ? 1 : 0, 0, data.data).sendToTarget();
                        return;
                    }
                    String message = null != data ? data.getResultDesc() : null;
                    Message.obtain(holder, MSG_PRODUCT_FAILED, showProgress ? 1 : 0, 0, message).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    Message.obtain(holder, MSG_PRODUCT_FAILED, showProgress ? 1 : 0, 0).sendToTarget();
                }
            }
        });
    }

}
