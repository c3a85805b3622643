/*
 * Hosts one in-app web page per screen and connects it to native account, like, stow, chat and VIP
 * payment features. Static launchers pack a Bundle of extras. onCreate reads that Bundle, or the
 * saved state, through readArguments, then builds the title bar and WebView and either loads the
 * URL in an idle task or fetches a work by its number, which supplies the URL and then loads it.
 * Network callbacks never touch views directly; they post message codes that onMessageReceived
 * turns into cover, toast and page updates. The page drives the app through WebClientListener,
 * CmdHelper and CmdListener, and the app answers through CmdHelper.App2Js, gated on isWebUrl and
 * webReady. A VIP purchase runs onPay, then buyVipOrder, MSG_ORDER_CREATED, queryOrder,
 * MSG_ORDER_READY, a pay SDK call, MSG_PAY_SUCCESS, and finally account polling through
 * accountListener.
 */
package com.pririto.custom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gyf.immersionbar.ImmersionBar;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.account.PurchaseOrder;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.card.VCard;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.common.WebViewHelper;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.User;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.ecard.ECard;
import com.pririto.custom.ecard.ECardEditActivity;
import com.pririto.custom.ecard.ECardManager;
import com.pririto.custom.ecard.FolderECard;
import com.pririto.custom.feed.LikeResult;
import com.pririto.custom.order.OrderInfo;
import com.pririto.custom.order.PayHelper;
import com.pririto.custom.product.ProductDetailActivity;
import com.pririto.custom.product.RequestAddStow;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.CommentApiService;
import com.pririto.custom.server.EcardApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.OrderApi;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.server.SocialApi;
import com.pririto.custom.social.SocialWorksMode;
import com.pririto.custom.textalbum.TextAlbumEditActivity;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.BroadcastHelper;
import com.pririto.custom.util.ShareHelper;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WebViewActivity extends BaseActivity implements View.OnClickListener, ShareDialogFragment.ShareDialogListener {

    /**
     * Page kinds read from ARG_WEB_TYPE. SHARE_URL makes the share button visible and shares the
     * plain URL, VIP changes the status bar, title bar and progress drawable, and DETAIL shows the
     * bottom layout with the create button. A missing extra reads as 0, the default.
     */
    public static final int WEB_TYPE_DEFAULT = 0;
    public static final int WEB_TYPE_SHARE_URL = 1;
    public static final int WEB_TYPE_TWO = 2;
    public static final int WEB_TYPE_VIP = 3;
    public static final int WEB_TYPE_DETAIL = 5;
    public static final int WEB_TYPE_SIX = 6;
    public static final int WEB_TYPE_FEEDBACK = 7;
    /**
     * Follow-up codes carried by EXTRA_ACTION from openOrder. handleAction runs one of them after
     * the card loads, and MSG_CARD_LOADED then resets action to ACTION_NONE.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_LIKE = 1;
    public static final int ACTION_STOW = 2;
    public static final int ACTION_LOGIN = 3;
    public static final int ACTION_ECARD_DETAIL = 4;
    public static final int ACTION_COMMENT = 5;
    protected static final String TAG = "WebViewActivity";
    private static final String EXTRA_ACTION = "EXTRA_ACTION";
    private static final String EXTRA_CAN_USE_WITHOUT_AGREEMENT = "EXTRA_CAN_USE_WITHOUT_AGREEMENT";
    private static final String EXTRA_USE_SYSTEM_VIEW = "EXTRA_UseSystemView";
    private static final String CHAT_TYPE = "chat";
    /**
     * Codes carried by messageHandler or an ActivityHolder and switched on in onMessageReceived.
     * Values must stay distinct, because one switch serves loading, card, like, stow, folder,
     * back, order and pay results.
     */
    private static final int MSG_SHOW_COVER = 1;
    private static final int MSG_ORDER_CREATED = 2;
    private static final int MSG_ORDER_FAILED = 3;
    private static final int MSG_PAY_PREPARE = 10;
    private static final int MSG_PAY_SUCCESS = 11;
    private static final int MSG_PAY_PENDING = 12;
    private static final int MSG_PAY_FAILED = 13;

    private static final int MSG_TIMER_20 = 20;
    private static final int MSG_BACK_DELAY = 30;
    private static final int MSG_RESUME_CHECK = 40;

    private static final int MSG_LOADING_START = 101;
    private static final int MSG_LOADING_STOP = 102;

    private static final int MSG_CARD_LOADED = 111;
    private static final int MSG_CARD_ERROR = 112;

    private static final int MSG_LIKE_START = 201;
    private static final int MSG_LIKE_DONE = 202;
    private static final int MSG_LIKE_ERROR = 203;

    private static final int MSG_FOLDER_LOADED = 210;
    private static final int MSG_FOLDER_ERROR = 211;

    private static final int MSG_STOW_DONE = 301;
    private static final int MSG_STOW_ERROR = 302;

    private static final int MSG_ORDER_READY = 401;
    private static final int MSG_ORDER_ERROR = 402;

    /**
     * Passed to WebClientListener so that onActivityResult can hand results for this code to the
     * web client before the share SDK sees them.
     */
    private static final int WEB_CLIENT_REQUEST_CODE = 1234;

    /**
     * Bundle keys shared by the static launchers, onSaveInstanceState and readArguments. Renaming
     * a key in one place and not the others silently drops that value on restore.
     */
    private static final String ARG_URL = "URL_KEY";
    private static final String ARG_TITLE = "TITLE_KEY";
    private static final String ARG_WEB_TYPE = "KEY_WEB_TYPE";
    private static final String WAY_NUMBER_KEY = "WAY_NUMBER";
    private static final String EXTRA_PROGRESS_BG = "EXTRA_PROGRESS_BG";
    /**
     * Passed as the first argument to both PayHelper calls; MODE_TWO is never passed in this
     * class.
     */
    private static final int MODE_ONE = 1;
    private static final int MODE_TWO = 2;

    /**
     * Shared delay for three timers: the back fallback (MSG_BACK_DELAY), the post-resume music
     * restart (MSG_RESUME_CHECK) and each account poll after payment.
     */
    private static final int DELAY_200_MS = 200;
    private static final String KEY_SHARE_URL = "KEY_SHARE_URL";
    private static final String KEY_SHARE_IMAGE_URL = "KEY_SHARE_IMAGE_URL";
    private static final String EXTRA_SHARE_TITLE = "EXTRA_SHARE_TITLE";
    private static final String EXTRA_SHARE_CONTENT = "EXTRA_SHARE_CONTENT";
    private static final String EXTRA_SHOW_FULL_SCREEN = "EXTRA_SHOW_FULL_SCREEN";
    private static final String EXTRA_SHOW_HIDE_TITLE_BAR = "EXTRA_SHOW_HIDE_TITLE_BAR";
    private static final String EXTRA_SHOW_WEB_BACK = "EXTRA_SHOW_WEB_BACK";

    private static final String EXTRA_REC_FRAME_SIZE = "EXTRA_REC_FRAME_SIZE";
    private static final String EXTRA_REC_QUALITY = "EXTRA_REC_QUALITY";
    private static final String EXTRA_REC_RATE = "EXTRA_REC_RATE";
    private static final String EXTRA_URL_TYPE = "EXTRA_URL_TYPE";
    private static final String EXTRA_RING_URL = "EXTRA_RING_URL";
    private static final String EXTRA_RING_NAME = "EXTRA_RING_NAME";
    /**
     * Static, so one value is shared by every instance. It holds the URL of the page opened with
     * urlType "chat", is set in onCreate and cleared in onDestroy, and openWebChecked compares
     * against it.
     */
    private static String chatUrl;
    /**
     * Target of the loading, card, order and pay messages; the postDelayed poll in
     * schedulePayCheck also runs through it.
     */
    private final WeakMessageHandler messageHandler = new WeakMessageHandler(this);
    protected BroadcastReceiver receiver = null;
    private boolean resumed;
    private String unusedText;
    /**
     * Set only by readArguments; 0 when the extra is absent.
     */
    private int webType = 0;
    private boolean canUseWithoutAgreement;
    private boolean useSystemView;
    /**
     * The page this screen shows. It is replaced by fetchEcard or fetchWorks when the screen was
     * opened by work number, and reloaded by the stow, like and card-loaded handlers.
     */
    private String url = "";

    private WebView webView;
    /**
     * True from the first loadPage call onward. Every App2Js call checks it so nothing is sent to
     * a WebView that has not been given a page.
     */
    private boolean webReady;
    private ProgressBar progressBar;
    private RelativeLayout webContainer;

    /**
     * Non-empty only when a caller passed WAY_NUMBER_KEY. It shows the bottom bar with a copy
     * button, and it makes back finish the screen instead of walking page history.
     */
    private String trackingNumber = "";
    private boolean showWebBack;
    private View webBackButton;
    private TextView trackingNumberView;
    private View bottomLayout;
    private View copyButton;
    private View showCreateButton;
    private View titleBarRoot;
    private TextView titleBackText;
    private TextView titleText;
    private TextView titleNextText;

    private AudioManager audioManager;
    private int recFrameSize;
    private int recQuality;
    private int recRate;

    private boolean showFullScreen;
    private boolean hideTitleBar;
    private int progressBarColor = 0;

    private String shareUrl = "";
    private String shareImageUrl = "";
    private String shareTitle;
    private String shareContent;
    /**
     * Derived from url by AppUtils.isHttpUrl in readArguments and after each fetch. Music, close
     * and user-info messages to the page are only sent when it is true.
     */
    private boolean isWebUrl;
    private ShareHelper.WebContent webContent = null;

    /**
     * -1 until buyVipOrder picks 0 for "ali" or 1 for "weixin". MSG_ORDER_CREATED refuses any
     * other value, and queryOrder maps 0 to the Alipay order call and anything else to the unified
     * order call.
     */
    private int payMode = -1;
    private String urlType;
    /**
     * Filled only by fetchEcard. handleAction and leaveComment return early while it is null.
     */
    private ECard card;
    private int action;
    private OrderApi orderApi;
    private List<VCard.VCardBean> vCardBeans;
    /**
     * True while a back press waits for the page to answer sendClose. A second back press or
     * MSG_BACK_DELAY clears it and falls back to goBackOrFinish.
     */
    private boolean backPending;
    /**
     * Set when a WePaySuccess event arrives while the screen is not active, so onResume can remove
     * the cover and replay a pay success.
     */
    private boolean payPending;
    private String accountId = "";
    private String accountName;
    /**
     * Blocks a second queryOrder while one request is in flight; both Retrofit callbacks clear it.
     */
    private boolean payInProgress;
    private SharedPreferences sharedPrefs;
    private String workNo;
    private String ringUrl;
    private String ringName;
    /**
     * Receives the account refreshed after a payment. A VIP account ends the wait: toast, a
     * broadcast, a pay-success message to the page, cover removed, and BApp.lastTimeMillis reset
     * to 0 so isPayRecent stops blocking new orders. Otherwise it polls again every 200 ms until
     * isPayTimeout. For example, with lastTimeMillis stamped at T, a non-VIP answer at T+5000
     * schedules another refresh, and one after T+12000 stops with a toast.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {

        @Override
        public void onError() {
            if (isPayTimeout()) {
                removeCoverOnUi();
                showToast("\u652f\u4ed8\u7ed3\u679c\u5f85\u786e\u8ba4!");
            } else {
                schedulePayCheck();
            }
        }

        @Override
        public void onSuccess3(Account account) {
            if (null != account && account.isVip()) {
                showToast("\u5f00\u901a\u4f1a\u5458\u6210\u529f!");
                BroadcastHelper.sendAction(WebViewActivity.this, "action_buy_vip_success");
                if (isWebReady()) {
                    CmdHelper.App2Js.sendPaySuccess(getWebView());
                }
                removeCoverOnUi();
                BApp.lastTimeMillis = 0L;
            } else {
                if (isPayTimeout()) {
                    removeCoverOnUi();
                    showToast("\u652f\u4ed8\u7ed3\u679c\u5f85\u786e\u8ba4!");
                } else {
                    schedulePayCheck();
                }
            }
        }
    };
    /**
     * Only two focus changes act: AUDIOFOCUS_GAIN resumes page music and AUDIOFOCUS_LOSS pauses it
     * and gives focus back. Both transient losses are only logged.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    AppConstants.logError(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    AppConstants.logError(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    AppConstants.logError(TAG, "AUDIOFOCUS_GAIN");
                    if (isWebUrl() && isWebReady()) {
                        CmdHelper.App2Js.playMusic(getWebView());
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    AppConstants.logError(TAG, "AUDIOFOCUS_LOSS");
                    if (isWebUrl() && isWebReady()) {
                        CmdHelper.App2Js.pauseMusic(getWebView());
                    }
                    if (getAudioManager() != null) {
                        getAudioManager().abandonAudioFocus(getFocusListener());
                    }
                    break;
            }

        }
    };
    /**
     * Built at field initialisation with this activity and WEB_CLIENT_REQUEST_CODE. It is handed
     * to WebViewHelper in configureWebView and given the full-screen layout in initActionButtons.
     */
    private WebClientListener webClient =
            new WebClientListener(WebViewActivity.this, WEB_CLIENT_REQUEST_CODE);
    /**
     * Parses command URLs passed on by onJsCommand. onCreate gives it cmdListener before the
     * WebView exists, and cmdListener receives the WebView later.
     */
    private CmdHelper cmdHelper = new CmdHelper();
    private CmdHelper.CmdActionHandler cmdListener = new CmdListener(this);
    private boolean unusedFlag = false;
    private boolean immersiveMode = false;

    private boolean isWebUrl() {
        return isWebUrl;
    }

    private void setIsWebUrl(boolean isWebUrl) {
        this.isWebUrl = isWebUrl;
    }

    private String getUrl() {
        return url;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    private boolean isWebReady() {
        return webReady;
    }

    private WebView getWebView() {
        return webView;
    }

    /**
     * True once more than 12000 ms, or 12 seconds, have passed since BApp.lastTimeMillis. It ends
     * the post-payment polling in accountListener.
     */
    private boolean isPayTimeout() {
        return System.currentTimeMillis() - BApp.lastTimeMillis > 12000L;
    }

    private void unregisterReceiver() {
        // The null check and the reset below make a second call a no-op.
        if (null == receiver) {
            return;
        }
        BroadcastHelper.unregister(this, receiver);
        receiver = null;
    }

    private ProgressBar getProgressBar() {
        return progressBar;
    }

    private TextView getTitleText() {
        return titleText;
    }

    private TextView getNextText() {
        return titleNextText;
    }

    private View getShowCreateButton(){
        return showCreateButton;
    }

    private CmdHelper getCmdHelper() {
        return cmdHelper;
    }

    private AudioManager getAudioManager() {
        return audioManager;
    }

    private AudioManager.OnAudioFocusChangeListener getFocusListener() {
        return audioFocusListener;
    }

    private WeakMessageHandler getHandler() {
        return messageHandler;
    }

    /**
     * Fills every share field, falling back to a fixed page, image, title and description whenever
     * the value from the extras is empty or null.
     */
    private ShareHelper.WebContent createWebContent() {
        ShareHelper.WebContent content = new ShareHelper.WebContent();
        content.webpageUrl = TextUtils.isEmpty(shareUrl)
                ? "https://www.app-site.example/" : shareUrl;
        content.thumbUrl = TextUtils.isEmpty(shareImageUrl)
                ? BApp.getWebsiteUrl() + "img/promotion/coupon.jpg" : shareImageUrl;
        content.title = TextUtils.isEmpty(shareTitle)
                ? "\u514d\u8d39\u51b2\u5370\u624b\u673a\u7167\u7247\uff0c\u7acb\u523b\u9886\u7ea2\u5305" : shareTitle;
        content.description = TextUtils.isEmpty(shareContent)
                ? "\u53e3\u888b\u51b2\u5370-\u65b0\u7528\u6237\u514d\u8d39\u51b2\u5370\u624b\u673a\u7167\u7247\uff0c\u5236\u4f5c\u4e2a\u6027\u6742\u5fd7"
                : shareContent;
        return content;
    }

    /**
     * Shows the bottom share sheet for whatever webContent holds. onJsCall("share") sets
     * webContent immediately before calling this.
     */
    private void openShareDialog() {
        FragmentManager fm = getSupportFragmentManager();
        final DialogFragment dialog = ShareDialogFragment.newInstance(0, null, webContent, true);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogStyleBottom);
        dialog.setCancelable(true);
        dialog.show(fm, ShareDialogFragment.class.getName());
    }

    /**
     * Runs the action passed to openOrder once the card has loaded; the caller then resets action
     * to ACTION_NONE so it runs only once. Every action needs a login first. Like and stow are
     * skipped when the card already has a count above 0, and ACTION_LOGIN does nothing beyond the
     * login check.
     */
    private void handleAction() {
        // Also covers the works path: fetchWorks never sets card, so its actions do nothing unless
        // an earlier ecard load filled it.
        if (null == card) {
            return;
        }
        if (ACTION_LIKE == action) {
            if (TextUtils.isEmpty(accountId)) {
                goLogin();
                return;
            }
            if (card.getLikeCount() > 0) {
                return;
            }
            likeWork(1, card.getWorkno());
        } else if (ACTION_STOW == action) {
            if (TextUtils.isEmpty(accountId)) {
                goLogin();
                return;
            }
            if (card.getStowCount() > 0) {
                return;
            }
            addStow(1, card);
        } else if (ACTION_LOGIN == action) {
            if (TextUtils.isEmpty(accountId)) {
                goLogin();
                return;
            }
        } else if (ACTION_ECARD_DETAIL == action) {
            if (TextUtils.isEmpty(accountId)) {
                goLogin();
                return;
            }
            loadEcardDetail(card);
        } else if (ACTION_COMMENT == action) {
            if (TextUtils.isEmpty(accountId)) {
                goLogin();
                return;
            }
            leaveComment();
        }
    }

    /**
     * Stows an ecard for the logged-in user. It refreshes accountId from Account first, refuses
     * the user's own card by comparing work numbers with ECardManager's current card, then posts
     * MSG_STOW_DONE or MSG_STOW_ERROR with the server's description. Network and id failures
     * return before the cover appears, so no cover is left behind.
     */
    private void addStow(int type, final ECard card) {
        if (null == card || card.getId() <= 0) {
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        accountId = Account.getUserId();
        if (TextUtils.isEmpty(accountId)) {
            goLogin();
            return;
        }

        final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);

        ECard current = ECardManager.getInstance().getCurrentCard();
        if (null != current && null != current.getWorkno()
                && current.getWorkno().equals(card.getWorkno())) {
            // The message is sent directly instead of shown as a toast here, so it reaches the
            // same MSG_STOW_ERROR path as server errors.
            Message.obtain(holder, MSG_STOW_ERROR, "\u65e0\u6cd5\u6536\u85cf\u81ea\u5df1\u7684\u540d\u7247").sendToTarget();
            return;
        }

        showDefaultCover();
        // The date format applies only to date fields that Gson parses in this response.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd hh:mm:ss").create();
        Retrofit serv = new Retrofit.Builder()
                .baseUrl("https://api.app-site.example/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpUtil.getClient())
                .build();
        ApiService api = serv.create(ApiService.class);
        RequestAddStow parameter = new RequestAddStow("ecard",
                type, card.getId(), accountId);
        Call<BaseResult> call = api.addstow(parameter);
        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onFailure(@NonNull Call<BaseResult> call, @NonNull Throwable t) {
                t.printStackTrace();
                Message.obtain(holder, MSG_STOW_ERROR).sendToTarget();
            }

            @Override
            public void onResponse(@NonNull Call<BaseResult> call, @NonNull Response<BaseResult> response) {
                try {
                    BaseResult result = response.body();
                    if (null != result && result.isSuccess()) {
                        Message.obtain(holder, MSG_STOW_DONE, card).sendToTarget();
                    } else {
                        // A null body yields an empty string, so the toast path still receives a
                        // String.
                        String resultText = (null == result ? "" : result.getResultDesc());
                        Message.obtain(holder, MSG_STOW_ERROR, resultText).sendToTarget();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Message.obtain(holder, MSG_STOW_ERROR).sendToTarget();
                }
            }
        });
    }

    /**
     * Sends a like flag for a work; handleAction passes 1. Unlike addStow, it trusts the accountId
     * field as it stands and returns without a login prompt if it is empty.
     */
    private void likeWork(int likeFlag, String worksNo) {
        if (TextUtils.isEmpty(worksNo) || TextUtils.isEmpty(accountId)) {
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showToast("\u65e0\u6cd5\u8fde\u63a5\u5230\u7f51\u7edc");
            return;
        }

        Map<String, Object> params = DataHelper.createParams();
        params.put("workno", worksNo);
        params.put("islike", likeFlag);

        showDefaultCover();
        final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);
        holder.sendEmptyMessage(MSG_LIKE_START);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.app-site.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        CommentApiService emp = retrofit.create(CommentApiService.class);
        Call<ResultData<LikeResult>> call = emp.addLike(params);
        call.enqueue(new Callback<ResultData<LikeResult>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<LikeResult>> call
                    , @NonNull Response<ResultData<LikeResult>> response) {
                ResultData<LikeResult> res;
                LikeResult likeResult = null;
                try {
                    res = response.body();
                    // A response counts as success only when the body, its success flag and its
                    // data are all present. Anything else becomes MSG_LIKE_ERROR carrying the
                    // server text, or null.
                    if (null != res && res.isSuccess() && null != res.data) {
                        likeResult = res.data;
                    }
                    if (null != likeResult) {
                        holder.sendMessage(holder.obtainMessage(MSG_LIKE_DONE, likeResult));
                    } else {
                        String errorMsg = null == res ? null : res.getResultDesc();
                        holder.sendMessage(holder.obtainMessage(MSG_LIKE_ERROR, errorMsg));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    holder.sendEmptyMessage(MSG_LIKE_ERROR);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<LikeResult>> call, @NonNull Throwable t) {
                t.printStackTrace();
                holder.sendEmptyMessage(MSG_LIKE_ERROR);
            }
        });
    }

    /**
     * Loads an ecard by work number and makes its work URL the page URL. The callback stores card,
     * url and isWebUrl before posting MSG_CARD_LOADED, because that handler reads those fields to
     * load the page and run the pending action.
     */
    private void fetchEcard(String worksNo) {
        if (TextUtils.isEmpty(worksNo)) {
            showToast("\u6570\u636e\u9519\u8bef!");
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        // Shows the loading cover, which MSG_LOADING_STOP removes in both callbacks before any
        // result is parsed.
        messageHandler.sendEmptyMessage(MSG_LOADING_START);

        Gson gson = CmdHelper.buildGson();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.app-site.example/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpUtil.getClient())
                .build();

        EcardApiService service = retrofit.create(EcardApiService.class);
        Map<String, Object> version = DataHelper.createParams();
        version.put("workno", worksNo);
        Call<ResultData<ECard>> call_version = service.getSocialInfo(version);
        call_version.enqueue(new Callback<ResultData<ECard>>() {

            @Override
            public void onResponse(@NonNull Call<ResultData<ECard>> call, @NonNull Response<ResultData<ECard>> response) {
                ResultData<ECard> res;
                ECard data = null;

                messageHandler.sendEmptyMessage(MSG_LOADING_STOP);

                try {
                    res = response.body();
                    if (null != res && res.isSuccess() && null != res.data) {
                        data = res.data;
                        card = data;
                        setUrl(res.data.getWorkUrl());
                        setIsWebUrl(AppUtils.isHttpUrl(getUrl()));
                    }

                    if (null != data) {
                        Message.obtain(getHandler(), MSG_CARD_LOADED, card).sendToTarget();
                    } else {
                        String errorMsg = null == res ? null : res.getResultDesc();
                        Message.obtain(getHandler(), MSG_CARD_ERROR, errorMsg).sendToTarget();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Message.obtain(getHandler(), MSG_CARD_ERROR).sendToTarget();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<ECard>> call, @NonNull Throwable t) {
                t.printStackTrace();
                messageHandler.sendEmptyMessage(MSG_LOADING_STOP);
                Message.obtain(getHandler(), MSG_CARD_ERROR).sendToTarget();
            }
        });
    }

    /**
     * Builds the Retrofit order service on first use and reuses it for every later queryOrder.
     */
    private OrderApi getApiService() {
        if(null==orderApi){
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.app-site.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            orderApi= retrofit.create(OrderApi.class);
        }

        return orderApi;
    }

    /**
     * Turns an app order number into payment data. payMode 0 asks for Alipay data and any other
     * value asks for unified (WeChat) data. payMode also rides in arg1 of MSG_ORDER_READY so the
     * handler knows which SDK to start. Empty numbers and no network post MSG_ORDER_ERROR with a
     * fixed text.
     */
    private void queryOrder(String orderNo, final int payMode) {
        if (payInProgress) {
            return;
        }

        if (TextUtils.isEmpty(orderNo)) {
            Message.obtain(messageHandler, MSG_ORDER_ERROR, "\u8ba2\u5355\u53f7\u9519\u8bef!").sendToTarget();
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            Message.obtain(messageHandler, MSG_ORDER_ERROR, "\u65e0\u6cd5\u8fde\u63a5\u5230\u7f51\u7edc!").sendToTarget();
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        // Set only after every early return, so a rejected call never leaves the guard set.
        payInProgress = true;
        Map<String, Object> params = DataHelper.createParams();
        params.put("payno", orderNo);
        Call<ResultData<OrderInfo>> call;
        if (0 == payMode) {
            call = getApiService().createAlipayOrder(params);
        } else {
            call = getApiService().createUnifiedOrder(params);
        }

        call.enqueue(new Callback<ResultData<OrderInfo>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<OrderInfo>> call
                    , @NonNull Response<ResultData<OrderInfo>> response) {
                ResultData<OrderInfo> res;
                OrderInfo data = null;
                payInProgress = false;
                try {
                    res = response.body();
                    if (null != res && res.isSuccess() && null != res.data) {
                        data = res.data;
                    }

                    if (null != data) {
                        Message.obtain(getHandler(), MSG_ORDER_READY, payMode, 0, data).sendToTarget();
                    } else {
                        String errorMsg = null == res ? null : res.getResultDesc();
                        Message.obtain(getHandler(), MSG_ORDER_ERROR, errorMsg).sendToTarget();
                    }
                } catch (Exception ex) {
                    AppLogger.printThrowable(ex);
                    Message.obtain(getHandler(), MSG_ORDER_ERROR).sendToTarget();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<OrderInfo>> call, @NonNull Throwable t) {
                AppLogger.printThrowable(t);
                payInProgress = false;
                Message.obtain(getHandler(), MSG_ORDER_ERROR).sendToTarget();
            }
        });
    }

    /**
     * Works counterpart of fetchEcard: it takes the social URL from the response and posts
     * MSG_CARD_LOADED with no object, leaving card unchanged.
     */
    private void fetchWorks(String worksNo) {
        if (TextUtils.isEmpty(worksNo)) {
            showToast("\u6570\u636e\u9519\u8bef!");
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        messageHandler.sendEmptyMessage(MSG_LOADING_START);

        Gson gson = CmdHelper.buildGson();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.app-site.example/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpUtil.getClient())
                .build();

        SocialApi service = retrofit.create(SocialApi.class);
        Map<String, Object> version = DataHelper.createParams();
        version.put("workno", worksNo);
        Call<ResultData<SocialWorksMode>> call_version = service.getSocialWorkInfo(version);
        call_version.enqueue(new Callback<ResultData<SocialWorksMode>>() {

            @Override
            public void onResponse(@NonNull Call<ResultData<SocialWorksMode>> call, @NonNull Response<ResultData<SocialWorksMode>> response) {
                ResultData<SocialWorksMode> res;
                messageHandler.sendEmptyMessage(MSG_LOADING_STOP);
                try {
                    res = response.body();

                    if (null != res && res.isSuccess() && null != res.data) {
                        setUrl(res.data.getSocialUrl());
                        setIsWebUrl(AppUtils.isHttpUrl(getUrl()));
                        Message.obtain(getHandler(), MSG_CARD_LOADED).sendToTarget();
                    } else {
                        String errorMsg = null == res ? null : res.getResultDesc();
                        Message.obtain(getHandler(), MSG_CARD_ERROR, errorMsg).sendToTarget();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    messageHandler.sendEmptyMessage(MSG_CARD_ERROR);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<SocialWorksMode>> call, @NonNull Throwable t) {
                t.printStackTrace();
                messageHandler.sendEmptyMessage(MSG_LOADING_STOP);
                messageHandler.sendEmptyMessage(MSG_CARD_ERROR);
            }
        });
    }

    /**
     * Static bridges that let CmdListener and WebClientListener reach private members of the
     * activity.
     */
    private static void setBackPending(WebViewActivity activity, boolean pending) {
        activity.backPending = pending;
    }

    private static void loadUrlInPage(WebViewActivity activity, String url) {
        activity.loadPage(url);
    }

    private void requestBindPhone() {
        LoginActivity.launchIfActivity(this);
        showToast("\u8bf7\u5148\u7ed1\u5b9a\u624b\u673a");
    }

    /**
     * Opens a chat with the card's owner, using the card's uid as the chat target. It returns when
     * there is no card or uid, when no account name is known, or when the account name equals the
     * author's nickname, in which case it shows a toast.
     */
    private void leaveComment() {
        if (null == card || TextUtils.isEmpty(card.getUid())) {
            return;
        }

        if (TextUtils.isEmpty(accountName)) {
            return;
        }

        String authorName = null;
        if (null != card.getAuthor()) {
            authorName = card.getAuthor().getNickname();
        }

        if (accountName.equals(authorName)) {
            showToast("\u4e0d\u80fd\u7ed9\u81ea\u5df1\u7559\u8a00");
            return;
        }

        openChat(this, card.getUid());
    }

    /**
     * Starts the signed Alipay flow. Its three outcomes become MSG_PAY_FAILED with the SDK
     * message, MSG_PAY_PENDING, or MSG_PAY_SUCCESS after stamping BApp.lastTimeMillis for the
     * polling timers. The delayed MSG_LOADING_STOP removes the cover 2 s later whatever the
     * outcome.
     */
    private void startPayment(@NonNull String orderNo) {
        PayHelper.payAlipaySigned(MODE_ONE, this, orderNo, new PayHelper.PayCallback() {
            @Override
            public void onMessage(String message) {
                Message.obtain(getHandler(), MSG_PAY_FAILED, message).sendToTarget();
            }

            @Override
            public void onCancel() {
                Message.obtain(getHandler(), MSG_PAY_PENDING).sendToTarget();
            }

            @Override
            public void onSuccess() {
                BApp.lastTimeMillis = System.currentTimeMillis();
                AppConstants.AnalyticsEvents.onEvent(WebViewActivity.this, "vip_buy_success");
                Message.obtain(getHandler(), MSG_PAY_SUCCESS).sendToTarget();
            }
        });
        messageHandler.sendEmptyMessageDelayed(MSG_LOADING_STOP, 2000L);
    }

    private static void setWebContent(WebViewActivity activity, ShareHelper.WebContent content) {
        activity.webContent = content;
    }

    public static void openDetail(Context context, String productWorkNo) {
        openWeb(context, productWorkNo, "\u8be6\u60c5");
    }

    public static void openWeb(Context context, String url, String title) {
        openWebChecked(context, url, title, false, true, 0, null);
    }

    /**
     * Always starts with FLAG_ACTIVITY_NEW_TASK, so a non-activity context can call it. A null
     * title, way number or share URL is stored as an empty string.
     */
    public static void openWebWithShare(Context context, String url, String title
            , int webType, String wayNumber, String shareUrl) {
        if (null == context) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle(6);
        bundle.putString(ARG_URL, url);
        bundle.putString(ARG_TITLE, null == title ? "" : title);
        bundle.putInt(ARG_WEB_TYPE, webType);
        bundle.putString(WAY_NUMBER_KEY, null == wayNumber ? "" : wayNumber);
        bundle.putString(KEY_SHARE_URL, null == shareUrl ? "" : shareUrl);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Base launcher for most pages. The immersive flag is inverted into both
     * EXTRA_SHOW_HIDE_TITLE_BAR and EXTRA_SHOW_WEB_BACK, so immersive=true keeps the title bar and
     * hides the floating back button. A from value above 0 adds FLAG_ACTIVITY_NEW_TASK.
     */
    public static void openWebPage(Context context, String url, String title
            , int webType, boolean fullScreen, boolean immersive, int from, String urlType) {
        if (null == context) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Intent intent = new Intent(context, WebViewActivity.class);

        if (from > 0) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle(8);
        bundle.putString(ARG_URL, url);
        bundle.putString(ARG_TITLE, StringUtils.nullToEmpty(title));
        bundle.putInt(ARG_WEB_TYPE, webType);
        bundle.putBoolean(EXTRA_SHOW_FULL_SCREEN, fullScreen);
        bundle.putBoolean(EXTRA_SHOW_HIDE_TITLE_BAR, !immersive);
        bundle.putBoolean(EXTRA_SHOW_WEB_BACK, !immersive);
        bundle.putInt("INTENT_FROM", from);
        bundle.putString(EXTRA_URL_TYPE, urlType);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private static ShareHelper.WebContent createWebContent(WebViewActivity activity) {
        return activity.createWebContent();
    }

    /**
     * Opens a page whose share sheet uses the given image, URL, title and text. Null values reach
     * createWebContent as empty and get its defaults.
     */
    public static void openShare(Context context, String url, String shareImageUrl
            , String shareUrl, String shareTitle
            , String shareContent) {
        if (null == context) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle(8);
        bundle.putString(ARG_URL, url);
        bundle.putString(KEY_SHARE_IMAGE_URL, shareImageUrl);
        bundle.putInt(ARG_WEB_TYPE, WEB_TYPE_DEFAULT);
        bundle.putString(WAY_NUMBER_KEY, "");
        bundle.putString(KEY_SHARE_URL, shareUrl);
        bundle.putString(EXTRA_SHARE_TITLE, shareTitle);
        bundle.putString(EXTRA_SHARE_CONTENT, shareContent);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Closes the current chat page instead of opening the same chat again.
     */
    public static void openWebChecked(Context context, String url, String title
            , boolean fullScreen, boolean immersive, int from, String urlType) {
        // Only urlType "chat" is checked, and only when the caller is a WebViewActivity; openWeb
        // and openChat pass a null urlType and so always open a new page.
        if (CHAT_TYPE.equals(urlType)) {
            String currentChat = chatUrl;
            if (null != currentChat && currentChat.equals(url) && context instanceof WebViewActivity) {
                ((WebViewActivity) context).finish();
                return;
            }
        }
        openWebPage(context, url, title, WEB_TYPE_DEFAULT, fullScreen, immersive, from, urlType);
    }

    /**
     * Opens a fixed list page with the title bar shown and EXTRA_CAN_USE_WITHOUT_AGREEMENT set,
     * which makes isWelcomeSkipped return true for it.
     */
    public static void openSdkInfo(Context context) {
        if (null == context) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle(8);
        bundle.putString(ARG_URL, "https://www.app-site.example/sdk_info.html");
        bundle.putString(ARG_TITLE, "\u7b2c\u4e09\u65b9\u4fe1\u606f\u5171\u4eab\u6e05\u5355");
        bundle.putInt(ARG_WEB_TYPE, WEB_TYPE_DEFAULT);
        bundle.putBoolean(EXTRA_SHOW_FULL_SCREEN, false);
        bundle.putBoolean(EXTRA_SHOW_HIDE_TITLE_BAR, false);
        bundle.putBoolean(EXTRA_SHOW_WEB_BACK, false);
        bundle.putBoolean(EXTRA_CAN_USE_WITHOUT_AGREEMENT, true);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Carries no URL, only a work number and an action. onCreate accepts this because workNo is
     * set, and it fetches the ecard or work to find the URL.
     */
    public static void openOrder(Context context, String workNo, int action) {
        if (null == context) {
            return;
        }

        if (TextUtils.isEmpty(workNo)) {
            return;
        }

        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle(4);
        bundle.putString("KEY_WORK_NO", workNo);
        bundle.putInt(ARG_WEB_TYPE, WEB_TYPE_DEFAULT);
        bundle.putInt(EXTRA_ACTION, action);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * The only launcher that sets WEB_TYPE_FEEDBACK.
     */
    public static void openFeedback(Context context) {
        if (null == context) {
            return;
        }

        Intent intent = new Intent(context, WebViewActivity.class);

        Bundle bundle = new Bundle(3);
        bundle.putString(ARG_URL, "https://www.app-site.example/feedback/index");
        bundle.putString(ARG_TITLE, "\u7528\u6237\u53cd\u9988");
        bundle.putInt(ARG_WEB_TYPE, WEB_TYPE_FEEDBACK);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    public static void openPrivacyPolicy(Context context) {
        if (null == context) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle(8);
        bundle.putString(ARG_URL, "https://www.app-site.example/agreement_privacy.html");
        bundle.putString(ARG_TITLE, "\u9690\u79c1\u653f\u7b56");
        bundle.putInt(ARG_WEB_TYPE, WEB_TYPE_DEFAULT);
        bundle.putBoolean(EXTRA_SHOW_FULL_SCREEN, false);
        bundle.putBoolean(EXTRA_SHOW_HIDE_TITLE_BAR, false);
        bundle.putBoolean(EXTRA_SHOW_WEB_BACK, false);
        bundle.putBoolean(EXTRA_CAN_USE_WITHOUT_AGREEMENT, true);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    public static void openUserAgreement(Context context) {
        if (null == context) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle(8);
        bundle.putString(ARG_URL, "https://www.app-site.example/agreement_user.html");
        bundle.putString(ARG_TITLE, "\u7528\u6237\u534f\u8bae");
        bundle.putInt(ARG_WEB_TYPE, WEB_TYPE_DEFAULT);
        bundle.putBoolean(EXTRA_SHOW_FULL_SCREEN, false);
        bundle.putBoolean(EXTRA_SHOW_HIDE_TITLE_BAR, false);
        bundle.putBoolean(EXTRA_SHOW_WEB_BACK, false);
        bundle.putBoolean(EXTRA_CAN_USE_WITHOUT_AGREEMENT, true);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Requires a login first and sends users without one to LoginActivity. The chat then opens
     * through openWeb, so it is not recorded in chatUrl.
     */
    public static void openChat(Context context, String url) {
        if (null == context) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (TextUtils.isEmpty(Account.getUserId())) {
            LoginActivity.start(context);
            return;
        }

        openWeb(context, url, "\u804a\u5929");
    }

    /**
     * Returns the intent without starting it. WEB_TYPE_DETAIL shows the create button, whose click
     * finishes with RESULT_OK.
     */
    public static Intent newDetailIntent(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle(8);
        bundle.putString(ARG_URL, url);
        bundle.putString(ARG_TITLE, "\u8be6\u60c5");
        bundle.putInt(ARG_WEB_TYPE, WEB_TYPE_DETAIL);
        bundle.putBoolean(EXTRA_SHOW_FULL_SCREEN, false);
        bundle.putBoolean(EXTRA_SHOW_HIDE_TITLE_BAR, false);
        bundle.putBoolean(EXTRA_SHOW_WEB_BACK, false);
        bundle.putInt("INTENT_FROM", 0);
        bundle.putString(EXTRA_URL_TYPE, "");
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Returns null for a null context or an empty URL, so callers must check before starting it.
     * The analytics event fires as soon as an intent is built, not when the page is shown.
     */
    public static Intent newVipIntent(Context context, String url) {
        if (null == context) {
            return null;
        }

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        AppConstants.AnalyticsEvents.onEvent(context, "vip_page_show");

        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle(4);
        bundle.putString(ARG_URL, url);
        bundle.putString(ARG_TITLE, "\u4f1a\u5458\u4e2d\u5fc3");
        bundle.putInt(ARG_WEB_TYPE, WEB_TYPE_VIP);
        bundle.putInt(EXTRA_PROGRESS_BG, Color.GRAY);
        intent.putExtras(bundle);

        return intent;
    }

    private static void openProduct(WebViewActivity activity, String url) {
        activity.openProductDetail(url);
    }

    private static void buyVip(WebViewActivity obj0, String obj1, long obj2, String obj3) {
        obj0.buyVipOrder(obj1, obj2, obj3);
    }

    private static void showShareDialog(WebViewActivity activity) {
        activity.openShareDialog();
    }

    /**
     * Entry point for a page's pay command. It refuses new orders within 720000 ms (12 minutes) of
     * BApp.lastTimeMillis and maps the pay type to payMode, requiring WeChat to be installed for
     * "weixin". It then asks AccountManager to create the VIP order, whose result arrives as
     * MSG_ORDER_CREATED or MSG_ORDER_FAILED.
     */
    private void buyVipOrder(String payType, long amount, String goodsId) {
        AppConstants.AnalyticsEvents.onEvent(this, "vip_buy_click");
        if (isPayRecent()) {
            showToast("\u652f\u4ed8\u4fe1\u606f\u786e\u8ba4\u4e2d\uff0c\u8bf7\u7a0d\u540e!");
            return;
        }
        if ("ali".equals(payType)) {
            payMode = 0;
        } else {
            if (!"weixin".equals(payType)) {
                AppConstants.logError(TAG, "payMode error:" + payType);
                showToast("\u6682\u4e0d\u652f\u6301\u6b64\u652f\u4ed8\u65b9\u5f0f!");
                return;
            }
            payMode = 1;
            if (!UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)) {
                showToast("\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1");
                return;
            }
        }
        AccountManager.createVipOrder(accountId, goodsId, new ResponseCallback<PurchaseOrder>() {
            @Override
            public void onEmpty() {
                Message.obtain(getHandler(), MSG_SHOW_COVER).sendToTarget();
            }

            @Override
            public void onError(int code, String message) {
                AppConstants.logError(TAG, "VipOrder,onError");
                Message.obtain(getHandler(), MSG_ORDER_FAILED, code, 0, message).sendToTarget();
            }

            @Override
            public void onListSuccess(List<PurchaseOrder> list) {
            }

            @Override
            public void onSuccess(PurchaseOrder order) {
                AppConstants.logError(TAG, "VipOrder,onSuccess");
                Message.obtain(getHandler(), MSG_ORDER_CREATED, order).sendToTarget();
            }
        });
    }

    @Override
    public void setupImmersiveBar() {
        // immersiveMode is set in onCreate from EXTRA_SHOW_FULL_SCREEN; a full-screen page hides
        // the status bar instead of colouring it.
        if (immersiveMode) {
            hideStatusBar();
        } else {
            ImmersionBar immersionBar = ImmersionBar.with(this);
            if (WEB_TYPE_VIP == webType) {
                immersionBar.statusBarColor(R.color.TextAccentPrimary);
            } else {
                immersionBar.statusBarColor(R.color.white);
                immersionBar.statusBarDarkFont(true);
            }
            immersionBar.fitsSystemWindows(true);
            immersionBar.init();
        }
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage message) {
        // A success that arrives while the screen is not active is kept in payPending and replayed
        // by onResume.
        if ("WePaySuccess".equals(message.getAction())) {
            if (mActive) {
                Message.obtain(messageHandler, MSG_PAY_SUCCESS).sendToTarget();
            } else {
                payPending = true;
            }
        } else if ("WePayCancel".equals(message.getAction())) {
            showToastLong("\u652f\u4ed8\u53d6\u6d88!");
            removeCoverOnUi();
        } else if ("WePayFail".equals(message.getAction())) {
            showToastLong("\u652f\u4ed8\u51fa\u9519!");
            removeCoverOnUi();
        }
    }

    @Override
    public void onDismiss() {

    }

    /**
     * Loads the extras URL once the idle task runs. Work-number launches have an empty URL here
     * and load from the fetch callback instead.
     */
    @Override
    protected void onIdleTask() {
        if (!TextUtils.isEmpty(url)) {
            loadPage(url);
        }
    }

    @Override
    public void onShareError(SHARE_MEDIA platform) {
        // Each share outcome clears the same preference timestamp; only a successful share adds a
        // toast.
        sharedPrefs.edit().putLong("get_active_lasttime", 0L).apply();
    }

    @Override
    public void onShareCancel(SHARE_MEDIA platform) {
        sharedPrefs.edit().putLong("get_active_lasttime", 0L).apply();
    }

    @Override
    public void onShareResult(SHARE_MEDIA platform) {
        sharedPrefs.edit().putLong("get_active_lasttime", 0L).apply();
        showToast("\u5206\u4eab\u6210\u529f");
    }

    private static void requestBindTel(WebViewActivity webViewActivity) {
        webViewActivity.requestBindPhone();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1 and 2 are logged and consumed here, so neither the web client nor the
        // share SDK sees them.
        if (1 == requestCode) {
            AppLogger.logDebug(TAG, "REQUEST_CODE_CHECK_WRITE_SETTING_PERMISSION");
            return;
        }
        if (2 == requestCode) {
            AppLogger.logDebug(TAG, "REQUEST_CODE_SET_RINGTONE");
            return;
        }

        if (null != webClient && webClient.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        try {
            // The share SDK is only touched after the user agreement has been accepted, matching
            // onDestroy.
            if (BaseActivity.sAgreementAccepted) {
                UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            AppLogger.logThrowable(TAG, ex);
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View viewer) {
        // Debounced by isDoubleClick, so a quick second tap is dropped.
        if (isDoubleClick()) {
            return;
        }
        final int id = viewer.getId();
        if (id == R.id.txt_title_bar_back) {
            onBackAction();
        } else if (id == R.id.txt_title_bar_next) {
            // WEB_TYPE_SHARE_URL shares the plain URL through the system chooser. Other types ask
            // the page to share itself.
            if (WEB_TYPE_SHARE_URL == webType) {
                shareText();
            } else {
                shareWeb();
            }
        } else if (id == R.id.btn_web_back) {
            onBackAction();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle;
        // Saved state wins over the launch intent, so a recreated screen keeps the URL a fetch may
        // have filled in.
        if (null == savedInstanceState) {
            bundle = getIntent().getExtras();
        } else {
            bundle = savedInstanceState;
        }

        readArguments(bundle);

        // A screen with neither a URL nor a work number has nothing to show and closes at once.
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(workNo)) {
            showToast("\u6570\u636e\u9519\u8bef!");
            finish();
            return;
        }

        // The listener must be attached before any page command can arrive; the WebView is handed
        // to it further down, once initWebView has created it.
        cmdHelper.setListener(cmdListener);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        accountId = Account.getUserId();
        accountName = Account.getAccountName();
        cmdListener.setPrefs(sharedPrefs);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        setContentView(R.layout.activity_web_view);

        // Read from the arguments, so readArguments has to run before this point. initTitleBar,
        // initWebView and initActionButtons also depend on hideTitleBar, webType and
        // immersiveMode.
        if (showFullScreen) {
            immersiveMode = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        initTitleBar();
        initWebView();
        configureWebView();

        initActionButtons();
        cmdListener.setWebView(webView);

        registerReceiver();

        addIdleTask();

        // Recorded so that openWebChecked can recognise and close this chat if the same chat is
        // requested again.
        if (CHAT_TYPE.equals(urlType)) {
            chatUrl = url;
        }

        // if workNo not nil
        if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(workNo)) {
            if ("ecard".equals(WorksItem.productTypeFromWorkno(workNo))) {
                fetchEcard(workNo);
            } else {
                fetchWorks(workNo);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared unconditionally for chat pages, even if a newer chat screen has since set its
        // own URL.
        if (CHAT_TYPE.equals(urlType)) {
            chatUrl = null;
        }

        unregisterReceiver();
        // The WebView is destroyed and then the field is nulled, so the receiver and handler paths
        // that check getWebView or webView skip it afterwards.
        WebViewHelper.destroyWebView(webView, webContainer);
        webView = null;
        super.onDestroy();
        if (BaseActivity.sAgreementAccepted) {
            UMShareAPI.get(this).release();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // mBackPressed is read and cleared together, so one press acts at most once. A back key-up
        // without a recorded press is swallowed.
        final boolean isBackPressed = mBackPressed;
        mBackPressed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isBackPressed) {
                    if (isDoubleClick()) {
                        return true;
                    }

                    onBackAction();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // The volume keys always move the music stream, with UI and sound, whatever stream
                // is active.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Removes a pending music restart queued by onResume, so a pause within 200 ms of resuming
        // does not start music while paused.
        messageHandler.removeMessages(MSG_RESUME_CHECK);
        if (resumed) {
            if (null != webView) {
                try {
                    if (isWebUrl() && isWebReady()) {
                        CmdHelper.App2Js.pauseMusic(webView);
                    }
                    webView.onPause();
                } catch (Exception ex) {
                    AppLogger.logThrowable(TAG, ex);
                }
            }
        }
      // Keep-screen-on is tied to printable works only: onResume adds it and this removes it.
      if (WorksItem.isPrintableNo(WorksItem.productTypeFromWorkno(workNo))) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != webView) {
            try {
                webView.onResume();
            } catch (Exception ex) {
                AppLogger.logThrowable(TAG, ex);
            }
        }
        // Page music restarts 200 ms after resume through MSG_RESUME_CHECK; onPause cancels it.
        messageHandler.sendEmptyMessageDelayed(MSG_RESUME_CHECK, DELAY_200_MS);
        // The account may have changed while another screen was on top, for example after a login,
        // so both ids are reread.
        accountId = Account.getUserId();
        accountName = Account.getAccountName();
        // A pay result recorded elsewhere, or a success held in payPending, removes the cover.
        // Only a recorded success replays MSG_PAY_SUCCESS, and each BApp flag is cleared once
        // read.
        if ((BApp.payResultReceived || payPending)) {
            BApp.payResultReceived = false;
            removeCoverOnUi();
            if (BApp.payResultSuccess) {
                BApp.payResultSuccess = false;
                Message.obtain(messageHandler, MSG_PAY_SUCCESS).sendToTarget();
            }
        }
        // From here on onPause will pause the WebView and page music.
        resumed = true;
      if (WorksItem.isPrintableNo(WorksItem.productTypeFromWorkno(workNo))) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }

    /**
     * Written under the same keys readArguments reads. EXTRA_ACTION and EXTRA_USE_SYSTEM_VIEW are
     * not saved, so after a restore action is ACTION_NONE and useSystemView is false.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString(ARG_URL, url);
        outState.putString(KEY_SHARE_IMAGE_URL, shareImageUrl);
        outState.putString(KEY_SHARE_URL, shareUrl);
        outState.putString(WAY_NUMBER_KEY, trackingNumber);
        outState.putInt(ARG_WEB_TYPE, webType);
        outState.putString(EXTRA_SHARE_TITLE, shareTitle);
        outState.putString(EXTRA_SHARE_CONTENT, shareContent);
        outState.putBoolean(EXTRA_SHOW_FULL_SCREEN, showFullScreen);
        outState.putBoolean(EXTRA_SHOW_HIDE_TITLE_BAR, hideTitleBar);
        outState.putBoolean(EXTRA_SHOW_WEB_BACK, showWebBack);
        outState.putInt(EXTRA_PROGRESS_BG, progressBarColor);
        outState.putInt(EXTRA_REC_FRAME_SIZE, recFrameSize);
        outState.putInt(EXTRA_REC_QUALITY, recQuality);
        outState.putInt(EXTRA_REC_RATE, recRate);
        outState.putString(EXTRA_URL_TYPE, urlType);
        outState.putString("KEY_WORK_NO", workNo);
        outState.putString(EXTRA_RING_URL, ringUrl);
        outState.putString(EXTRA_RING_NAME, ringName);
        outState.putBoolean(EXTRA_CAN_USE_WITHOUT_AGREEMENT, canUseWithoutAgreement);
        super.onSaveInstanceState(outState);
    }

    private void openProductDetail(String productUrl) {
        ProductDetailActivity.startByUrl(WebViewActivity.this, productUrl);
    }

    /**
     * True for 720000 ms, or 12 minutes, after BApp.lastTimeMillis. A value of 0, which
     * accountListener writes after a confirmed VIP, makes it false.
     */
    private boolean isPayRecent() {
        return System.currentTimeMillis() - BApp.lastTimeMillis < 720000L;
    }

    /**
     * Each poll is one account refresh whose answer goes to accountListener, which may schedule
     * the next one.
     */
    private void schedulePayCheck() {
        messageHandler.postDelayed(() ->
                refreshAccount(), DELAY_200_MS);
    }

    /**
     * Central UI dispatcher for every message code. Codes with no case, such as MSG_LIKE_START,
     * fall through and do nothing.
     */
    @Override
    public void onMessageReceived(Message msg) {
        if (null == msg) {
            return;
        }

        switch (msg.what) {
            case MSG_LOADING_START:
                showDefaultCover();
                break;
            case MSG_LOADING_STOP:
                removeCoverOnUi();
                break;
            case MSG_CARD_LOADED:
                // The page is loaded before the action runs, and action is reset afterwards, so a
                // later reload through this case does not repeat a like or stow.
                loadPage(url);
                handleAction();
                action = ACTION_NONE;
                break;
            case MSG_CARD_ERROR:
                showObjectToast(msg.obj);
                break;

            case MSG_STOW_ERROR:
                removeCoverOnUi();
                showObjectToast(msg.obj);
                break;
            case MSG_STOW_DONE:
                removeCoverOnUi();
                showToast("\u6536\u85cf\u6210\u529f!");
                // Reloading the page lets it show the new stow or like state.
                loadPage(url);
                break;
            case MSG_LIKE_DONE:
                removeCoverOnUi();
                showToast("\u6210\u529f!");
                loadPage(url);
                break;
            case MSG_LIKE_ERROR:
                removeCoverOnUi();
                showObjectToast(msg.obj);
                break;

            case MSG_FOLDER_ERROR:
                removeCoverOnUi();
                showToastLong("\u53d1\u9001\u5931\u8d25!");
                break;
            case MSG_FOLDER_LOADED:
                removeCoverOnUi();
                showToastLong("\u8bf7\u6c42\u53d1\u9001\u6210\u529f!");
                break;
            // Back fallback: the page did not answer sendClose within 200 ms, so native back runs.
            case MSG_BACK_DELAY:
                backPending = false;
                goBackOrFinish();
                break;

            case MSG_ORDER_READY:
                OrderInfo orderInfo = (OrderInfo) msg.obj;
                if (null == orderInfo) {
                    removeCoverOnUi();
                    showToastLong("\u83b7\u53d6\u652f\u4ed8\u4fe1\u606f\u5931\u8d25!");
                    break;
                }
                // arg1 carries the payMode given to queryOrder. 0 needs a pay number for Alipay
                // and 1 needs prepay data for WeChat. Any other mix ends with the cover removed
                // and a failure toast.
                if (0 == msg.arg1 && !TextUtils.isEmpty(orderInfo.getPayNo())) {
                    startPayment(orderInfo.getPayNo());
                    break;
                }

                if (1 == msg.arg1 && !TextUtils.isEmpty(orderInfo.getPrepayData())) {
                    startPaymentWithOrder(orderInfo);
                    break;
                }
                removeCoverOnUi();
                showToastLong("\u83b7\u53d6\u652f\u4ed8\u4fe1\u606f\u5931\u8d25!");
                break;
            case MSG_ORDER_ERROR:
                removeCoverOnUi();
                showObjectToast(msg.obj);
                break;

            case MSG_SHOW_COVER:
                showCover(true);
                break;
            case MSG_ORDER_CREATED:
                Object obj = msg.obj;
                if (obj instanceof PurchaseOrder) {
                    PurchaseOrder order = (PurchaseOrder) obj;
                    // An order is rejected when its number is empty, its price is negative or its
                    // status is not 0; only then does the cover come down.
                    if (TextUtils.isEmpty(order.getOrderNo())
                            || order.getPrice() < 0.0
                            || order.getStatus() != 0) {
                        removeCoverOnUi();
                        showToast("\u65e0\u6548\u8ba2\u5355!");
                        break;
                    }
                    if (1 != payMode && 0 != payMode) {
                        showToast("\u6682\u4e0d\u652f\u6301\u6b64\u652f\u4ed8\u65b9\u5f0f!");
                        break;
                    }
                    queryOrder(order.getOrderNo(), payMode);
                } else {
                    removeCoverOnUi();
                }
                break;
            case MSG_ORDER_FAILED:
                removeCoverOnUi();
                break;

            // Success from the SDK is not trusted on its own: the cover stays with a tip while the
            // account is polled until it reports VIP or isPayTimeout ends the wait.
            case MSG_PAY_SUCCESS:
                showCoverWithTip(true, "\u652f\u4ed8\u7ed3\u679c\u786e\u8ba4\u4e2d");
                setResult(RESULT_OK);
                schedulePayCheck();
                break;
            case MSG_PAY_FAILED:
                removeCoverOnUi();
                showToast("\u652f\u4ed8\u5931\u8d25!" + msg.obj);
                break;
            case MSG_PAY_PENDING:
                removeCoverOnUi();
                showToast("\u652f\u4ed8\u786e\u8ba4\u4e2d!");
                break;

            case MSG_RESUME_CHECK:
                // Restarts page music after resume, but only for an http page that has been
                // loaded.
                if (isWebUrl() && isWebReady()) {
                    CmdHelper.App2Js.playMusic(webView);
                }
                break;
        }
    }

    @Override
    protected boolean isWelcomeSkipped() {
        return canUseWithoutAgreement;
    }

    private void startPaymentWithOrder(@NonNull OrderInfo orderInfo) {
        // Cleared before WeChat starts, so onResume only replays a success that this payment
        // produced.
        BApp.payResultSuccess = false;
        PayHelper.payWechatPrepaid(MODE_ONE, this, orderInfo.getPrepayData());
    }

    private void refreshAccount() {
        AccountManager.getInstance().requestAccountRefresh(accountListener, true);
    }

    /**
     * Finishes instead of going back in history when there is no WebView, no history, no network,
     * or a tracking number is shown. openMainIfRoot runs first so a root screen does not simply
     * disappear.
     */
    private void goBackOrFinish() {
        if (null == webView
                || !webView.canGoBack()
                || !BApp.isNetworkAvailable()
                || !TextUtils.isEmpty(trackingNumber)) {
            openMainIfRoot();
            finish();
        } else {
            webView.goBack();
        }
    }

    /**
     * Two-step back for http pages. The first press sets backPending, asks the page via sendClose
     * and arms MSG_BACK_DELAY for 200 ms. CmdListener.onBackEvent either cancels the fallback,
     * when the page handled back itself, or runs it at once. A second press within that window
     * skips the wait and goes back natively.
     */
    private void onBackAction() {
        if (backPending) {
            backPending = false;
            goBackOrFinish();
            return;
        }

        if (null != webView && isWebUrl()) {
            backPending = true;
            messageHandler.removeMessages(MSG_BACK_DELAY);
            messageHandler.sendEmptyMessageDelayed(MSG_BACK_DELAY, DELAY_200_MS);

            if (webReady) {
                CmdHelper.App2Js.sendClose(webView);
            }
        } else {
            goBackOrFinish();
        }
    }

    /**
     * Sends an exchange request for the card's work number. Success and failure only show toasts
     * through MSG_FOLDER_LOADED and MSG_FOLDER_ERROR; the returned FolderECard is not used further
     * here.
     */
    private void loadEcardDetail(final ECard params) {
        if (null == params || TextUtils.isEmpty(params.getWorkno())) {
            return;
        }

        accountId = Account.getUserId();
        if (TextUtils.isEmpty(accountId)) {
            goLogin();
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        showDefaultCover();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.app-site.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        EcardApiService api = retrofit.create(EcardApiService.class);
        Map<String, Object> mapParams = DataHelper.createParams();
        mapParams.put("workno", params.getWorkno());
        Call<ResultData<FolderECard>> call = api.ExchangeCard(mapParams);

        final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);
        call.enqueue(new Callback<ResultData<FolderECard>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<FolderECard>> call
                    , @NonNull Response<ResultData<FolderECard>> response) {
                try {
                    ResultData<FolderECard> result = response.body();
                    if (null != result && result.isSuccess() && null != result.data) {
                        FolderECard data = result.data;
                        Message.obtain(holder, MSG_FOLDER_LOADED, data).sendToTarget();
                    } else {
                        String errorMsg = null == result ? null : result.getResultDesc();
                        holder.sendMessage(holder.obtainMessage(MSG_FOLDER_ERROR, errorMsg));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    holder.sendEmptyMessage(MSG_FOLDER_ERROR);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<FolderECard>> call, @NonNull Throwable t) {
                t.printStackTrace();
                holder.sendEmptyMessage(MSG_FOLDER_ERROR);
            }
        });
    }

    private void initTitleBar() {
        titleBarRoot = findViewById(R.id.title_bar_root);
        titleBackText = findViewById(R.id.txt_title_bar_back);
        titleText = findViewById(R.id.txt_title_bar_title);
        titleNextText = findViewById(R.id.txt_title_bar_next);
        progressBar = findViewById(R.id.web_progress_bar);

        titleBackText.setOnClickListener(this);
        titleNextText.setText("\u5206\u4eab");
        titleNextText.setOnClickListener(this);
        // Starts invisible; WEB_TYPE_SHARE_URL or a page's showButtons command makes it visible.
        titleNextText.setVisibility(View.INVISIBLE);
        // The share button starts invisible and is shown either by WEB_TYPE_SHARE_URL or by the
        // page through showButtons.
        if (hideTitleBar) {
            titleBarRoot.setVisibility(View.GONE);
        }

        // 0 means no color was passed, which leaves the layout's background unchanged.
        if (progressBarColor != 0) {
            progressBar.setBackgroundColor(progressBarColor);
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void initWebView() {
        trackingNumberView = findViewById(R.id.txt_tracking_number);
        copyButton = findViewById(R.id.btn_copy);
        bottomLayout = findViewById(R.id.bottom_layout);

        webContainer = findViewById(R.id.web_container);
        // Created from the application context and added to the container in code, so onDestroy
        // must remove and destroy it through WebViewHelper.
        webView = new WebView(getApplicationContext());
        webContainer.addView(webView,
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        webBackButton = findViewById(R.id.btn_web_back);
        showCreateButton = findViewById(R.id.txt_show_create);
        // Full-screen pages have no status bar offset, so the floating back button gets extra top
        // padding.
        if (immersiveMode) {
            applyTopPadding(webBackButton);
        }
        if (WEB_TYPE_VIP == webType) {
            Resources res = getResources();
            Drawable drawableBg = res.getDrawable(R.drawable.web_progress_second_style, getTheme());
            progressBar.setProgressDrawable(drawableBg);
        }
    }

    private void configureWebView() {
        // The third argument is the inverse of isWebUrl, so http pages and other content are
        // configured differently.
        WebViewHelper.initWebViewSetting(webView, webClient
                , !isWebUrl(), false, false);

        // Printable works keep the WebView's default scroll bar setting; all other pages enable
        // the vertical one.
        if (!WorksItem.isPrintableNo(WorksItem.productTypeFromWorkno(workNo))) {
            if (null != webView) {
                webView.setVerticalScrollBarEnabled(true);
            }
        }
    }

    private void initActionButtons() {
        // The bottom bar exists for the tracking number. WEB_TYPE_DETAIL turns it on again below
        // to host the create button, even without a number.
        if (TextUtils.isEmpty(trackingNumber)) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            trackingNumberView.setText("\u8fd0\u5355\u53f7:" + trackingNumber);
        }

        if (WEB_TYPE_DETAIL == webType) {
            bottomLayout.setVisibility(View.VISIBLE);
            getShowCreateButton().setVisibility(View.VISIBLE);
        }

        copyButton.setOnClickListener(v -> {
            copyTrackingNumber(v);
        });

        getShowCreateButton().setOnClickListener(v-> {
            finishWithResult(v);
        });

        if (WEB_TYPE_SHARE_URL == webType) {
            titleNextText.setVisibility(View.VISIBLE);
        } else if (WEB_TYPE_VIP == webType) {
            titleBarRoot.setBackgroundColor(getResources().getColor(R.color.TextAccentPrimary));
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ico_back_white, getTheme());
            titleBackText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            titleText.setTextColor(Color.WHITE);
            View line = findViewById(R.id.view_title_bar_line);
            line.setVisibility(View.GONE);
        }

        if (null != webBackButton) {
            if (showWebBack) {
                webBackButton.setVisibility(View.VISIBLE);
            } else {
                webBackButton.setVisibility(View.GONE);
            }
            webBackButton.setOnClickListener(this);
        }

        // Must run after initWebView, because it needs the WebView that method created.
        webClient.attachFullScreenView(webView
                , (FrameLayout) findViewById(R.id.fullWebViewLayout));
    }

    private void copyTrackingNumber(View view) {
        // An empty tracking number makes the copy button do nothing.
        if (!TextUtils.isEmpty(trackingNumber)) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                showToast("\u590d\u5236\u5931\u8d25!");
                return;
            } else {
                ClipData clip = ClipData.newPlainText("\u8fd0\u5355\u53f7", trackingNumber);
                clipboard.setPrimaryClip(clip);
                showToast("\u8fd0\u5355\u53f7\u5df2\u590d\u5236");
            }
        }
    }

    private void finishWithResult(View view) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * webReady turns true when a load is requested, not when the page finishes, and it never goes
     * back to false. Null or empty URLs and a destroyed WebView are ignored.
     */
    private void loadPage(String url) {
        if (null != webView && !TextUtils.isEmpty(url)) {
            AppUtils.loadUrl(webView, url);
            webReady = true;
        }
    }

    /**
     * Reacts to login and logout. The page gets user info when a user logs in from none or
     * switches accounts. A logout nulls accountId and refetches the work, and a new account is
     * stored and refetches too. Example: accountId "" and newAccount "u1" sends user info, skips
     * the logout branch, stores "u1" and refetches if a workNo exists; a repeat event with "u1"
     * then returns early.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User user) {
        AppConstants.logError(TAG, "onUserChanged");
        final String newAccount = Account.getUserId();
        if (TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(newAccount)) {
            if (isWebUrl() && isWebReady()) {
                CmdHelper.App2Js.sendUserInfo(webView, null);
            }
        } else if (null != accountId && !accountId.equals(newAccount)) {
            if (isWebUrl() && isWebReady()) {
                CmdHelper.App2Js.sendUserInfo(webView, null);
            }
        }

        if (TextUtils.isEmpty(newAccount)) {
            accountId = null;
            // if workNo not nil
            if (!TextUtils.isEmpty(workNo)) {
                if ("ecard".equals(WorksItem.productTypeFromWorkno(workNo))) {
                    fetchEcard(workNo);
                } else {
                    fetchWorks(workNo);
                }
            }
            return;
        }

        if (newAccount.equals(accountId)) {
            return;
        }

        accountId = newAccount;
        // if workNo not nil
        if (!TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(workNo)) {
            if ("ecard".equals(WorksItem.productTypeFromWorkno(workNo))) {
                fetchEcard(workNo);
            } else {
                fetchWorks(workNo);
            }
        }
    }

    private void registerReceiver() {
        // Only the bind-phone success broadcast is handled; it tells a loaded page to reload.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (null == intent || null == getWebView()) {
                    return;
                }

                if ("action_bind_tel_success".equals(intent.getAction())) {
                    if (isWebReady()) {
                        CmdHelper.App2Js.sendReloadPage(getWebView());
                    }
                }
            }
        };

        ArrayList<String> actions = new ArrayList<>();
        actions.add("action_bind_tel_success");
        BroadcastHelper.register(this, receiver, actions);
    }

    /**
     * Asks the page to run its own share. Before the first load nothing is sent and no toast
     * appears.
     */
    private void shareWeb() {
        try {
            if (webReady) {
                CmdHelper.App2Js.sendShare(webView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showToast("\u5206\u4eab\u5931\u8d25");
        }
    }

    /**
     * Shares only text built from a fixed prefix and the current URL through the system chooser.
     */
    private void shareText() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "\u5206\u4eab");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "\u53e3\u888b\u51b2\u5370_\u8ba2\u5355\u7269\u6d41\uff1a" + url);
            startActivity(Intent.createChooser(shareIntent, "\u5206\u4eab"));
        } catch (Exception ex) {
            ex.printStackTrace();
            showToast("\u5206\u4eab\u5931\u8d25");
        }
    }

    /**
     * A null bundle leaves the field defaults (url is ""). Missing ints read as 0, meaning
     * WEB_TYPE_DEFAULT, ACTION_NONE and no progress color, and missing strings read as null.
     */
    private void readArguments(Bundle bundle) {
        if (null == bundle) {
            return;
        }

        // Missing strings become null, not "". Code reading url, trackingNumber or shareUrl must
        // therefore handle null, as TextUtils.isEmpty does.
        url = bundle.getString(ARG_URL);
        setIsWebUrl(AppUtils.isHttpUrl(url));
        shareImageUrl = bundle.getString(KEY_SHARE_IMAGE_URL);
        shareUrl = bundle.getString(KEY_SHARE_URL);
        shareTitle = bundle.getString(EXTRA_SHARE_TITLE);
        shareContent = bundle.getString(EXTRA_SHARE_CONTENT);
        trackingNumber = bundle.getString(WAY_NUMBER_KEY);
        webType = bundle.getInt(ARG_WEB_TYPE);
        progressBarColor = bundle.getInt(EXTRA_PROGRESS_BG, 0);
        showFullScreen = bundle.getBoolean(EXTRA_SHOW_FULL_SCREEN);
        hideTitleBar = bundle.getBoolean(EXTRA_SHOW_HIDE_TITLE_BAR);
        showWebBack = bundle.getBoolean(EXTRA_SHOW_WEB_BACK);
        urlType = bundle.getString(EXTRA_URL_TYPE);

        recFrameSize = bundle.getInt(EXTRA_REC_FRAME_SIZE);
        recQuality = bundle.getInt(EXTRA_REC_QUALITY);
        recRate = bundle.getInt(EXTRA_REC_RATE);

        workNo = bundle.getString("KEY_WORK_NO");
        action = bundle.getInt(EXTRA_ACTION);
        ringUrl = bundle.getString(EXTRA_RING_URL);
        ringName = bundle.getString(EXTRA_RING_NAME);
        canUseWithoutAgreement = bundle.getBoolean(EXTRA_CAN_USE_WITHOUT_AGREEMENT);
        // Stored as an int flag; only the value 1 means true, and a missing extra reads as 0.
        useSystemView = bundle.getInt(EXTRA_USE_SYSTEM_VIEW) == 1;
    }

    /**
     * A page's editwork command: text albums open their editor with the work number, ecards open
     * the card editor without it.
     */
    static void editWork(Context context, String workNo) {
        if (TextUtils.isEmpty(workNo)) {
            return;
        }
        if (WorksItem.isTextAlbumNo(workNo)) {
            TextAlbumEditActivity.startEdit(context, workNo);
        } else if (WorksItem.isEcardNo(workNo)) {
            ECardEditActivity.launch(context, false);
        }
    }

    /**
     * Receives the commands CmdHelper parses from page URLs and maps each to an activity action.
     */
    private class CmdListener extends CmdHelper.CmdActionHandler {

        public static final int TEN = 10;
        public static final int TWENTY = 20;
        public static final int THIRTY = 30;

        public CmdListener(Context context) {
            super(context);
        }

        @Override
        public void onBindTel() {
            AppConstants.logError(TAG, "OnCmdListener,onBindTel");
            WebViewActivity.requestBindTel(WebViewActivity.this);
        }

        /**
         * invoked=true means the page handled back itself, so the pending fallback is cancelled.
         * false runs native back at once instead of waiting 200 ms.
         */
        @Override
        public void onBackEvent(boolean invoked) {
            setBackPending(WebViewActivity.this, false);
            getHandler().removeMessages(MSG_BACK_DELAY);
            if (!invoked) {
                getHandler().sendEmptyMessage(MSG_BACK_DELAY);
            }
        }

        @Override
        public void onEditWork(String workNo) {
            editWork(WebViewActivity.this, workNo);
        }

        /**
         * Ignored when already logged in, so a repeated page request does not reopen login.
         */
        @Override
        public void onLogin() {
            AppConstants.logError(TAG, "OnCmdListener,onLogin");
            if (TextUtils.isEmpty(Account.getUserId())) {
                goLogin();
            }
        }

        /**
         * Only "share" has an effect, making the title bar's share button visible; other names are
         * ignored.
         */
        @Override
        public void onShowButtons(List<String> list) {
            AppConstants.logError(TAG, "OnCmdListener,onShowButton");
            if (null == list || list.isEmpty()) {
                return;
            }

            for (String action : list) {
                if ("share".equals(action)) {
                    getNextText().setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        @Override
        public void onPay(String payType, long amount, String goodsId) {
            buyVip(WebViewActivity.this, payType, amount, goodsId);
        }

    }

    /**
     * Relays WebView events to the activity. It retries the current URL after a load error, feeds
     * command URLs to CmdHelper, updates the title and progress bar, and routes links.
     */
    private class WebClientListener extends WebViewHelper.WebViewCallback {

        /**
         * Set before a retry or after a known not-found error, so the next onPageFinished clears
         * history and back does not return to the failed entry.
         */
        private boolean clearHistoryPending;

        public WebClientListener(Activity activity
                , int requestCode) {
            super(activity, requestCode);
        }

        @Override
        public void onLoadError() {
            // Nothing to retry when no URL is known, as when a work fetch has not finished yet.
            if (TextUtils.isEmpty(getUrl())) {
                return;
            }
            if (null != getWebView()) {
                clearHistoryPending = true;
                loadUrlInPage(WebViewActivity.this, getUrl());
            }
        }

        @Override
        public void onJsCommand(String url) {
            if (null != getCmdHelper()) {
                getCmdHelper().doCmdList(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url, boolean isReload) {
            if (clearHistoryPending) {
                clearHistoryPending = false;
                if (null != getWebView()) {
                    getWebView().clearHistory();
                }
            }
        }

        @Override
        public void onTitleReceived(WebView view, String title) {
            if (null == getTitleText()) {
                return;
            }
            if (!TextUtils.isEmpty(title)) {
                getTitleText().setText(title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (null == getProgressBar()) {
                return;
            }
            // At 100 the bar is filled and then hidden; below 100 it is shown again, so a new load
            // brings it back.
            if (newProgress >= 100) {
                getProgressBar().setProgress(newProgress);
                getProgressBar().setVisibility(View.GONE);
            } else {
                getProgressBar().setVisibility(View.VISIBLE);
                getProgressBar().setProgress(newProgress);
            }
        }

        @Override
        public boolean shouldHandleError(String description) {
            // Two fixed error descriptions count as handled and mark history for clearing.
            // Otherwise the error is only handled when the description, with its sign parameter
            // stripped if present, equals the current page URL.
            if ("404 - \u627e\u4e0d\u5230\u6587\u4ef6\u6216\u76ee\u5f55\u3002".equals(description)
                    || "\u65e0\u6cd5\u627e\u5230\u8d44\u6e90\u3002".equals(description)) {
                clearHistoryPending = true;
                return true;
            }
            if (TextUtils.isEmpty(description)) {
                return false;
            }
            if (description.contains("xmsign")) {
                description = AppUtils.stripSignParam(description);
            }
            return description.equals(getUrl());
        }

        /**
         * Returns true for every non-null URL, so WebView never navigates on its own. mailto, geo
         * and tel go to an external app, and app schemes are swallowed. Product links other than
         * the current page open ProductDetailActivity, and everything else loads through loadPage
         * without changing the url field.
         */
        @Override
        public boolean shouldOverrideUrl(WebView view, String url) {
            if (null == url) {
                return true;
            }
            if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
                // Posted to the handler so the activity starts after WebView's callback has
                // returned.
                getHandler().post(() -> openExternal(url));
                return true;
            } else if (url.startsWith("kdcy-js-call://")){
                if (!TextUtils.isEmpty(url) && AppUtils.isHttpUrl(url)) {
                    return false;
                }
                return true;
            } else if (url.startsWith("kuaidi100://")) {
                return  true;
            } else if (!url.equals(getUrl()) && ProductDetailActivity.isProductUrl(url)) {
                getHandler().post(() -> openProductUrl(url));
                return true;
            }
            loadUrlInPage(WebViewActivity.this, url);
            return true;
        }

        private void openExternal(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                AppLogger.logThrowable(TAG, ex);
            }
        }

        private void openProductUrl(String url) {
            openProduct(WebViewActivity.this, url);
        }

        @Override
        public void onJsCall(String name, String data) {
            if (TextUtils.isEmpty(name)) {
                return;
            }
            // Command names match case-insensitively. "show" loads the given data as a URL, and
            // unknown names are ignored.
            if (name.equalsIgnoreCase("share")) {
                setWebContent(WebViewActivity.this, createWebContent(WebViewActivity.this));
                showShareDialog(WebViewActivity.this);
            } else if (name.equalsIgnoreCase("show")) {
                loadUrlInPage(WebViewActivity.this, data);
            } else if (name.equalsIgnoreCase("music")) {
                if (isWebReady()) {
                    CmdHelper.App2Js.playMusic(getWebView());
                }
            }
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // Downloads are handed to whatever app handles the URL's ACTION_VIEW intent.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }

}
