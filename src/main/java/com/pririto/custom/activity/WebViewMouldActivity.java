/*
 * Shows a product template page inside a WebView and sends the bottom create button to the
 * creation flow that fits the product type given at launch. The static start methods pack product
 * type, template URL or ID, SKU and flags into extras. onCreate reads them, or the saved state,
 * through readIntentArgs, builds the WebView and starts background lookups for template detail,
 * product detail, book size data and favorite status. A create tap goes through
 * onCreateButtonClick, which checks login, member rank, reward ads, free space or the local
 * template's download state before it opens a picker or editor. Replies fill shared fields such as
 * mouldItem, templateDetail and customProp under the loading flags, and favorite results return
 * through uiHandler to onMessageReceived.
 */
package com.pririto.custom.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.account.RewardAdManager;
import com.pririto.custom.album.FavoriteStatus;
import com.pririto.custom.album.MouldItem;
import com.pririto.custom.album.TemplateFavoriteManager;
import com.pririto.custom.article.ArticleEditActivity;
import com.pririto.custom.article.MusicCategory;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.card.CardPreviewActivity;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.common.WebViewHelper;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.define.User;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.main.MainHelper;
import com.pririto.custom.main.MainPageModel;
import com.pririto.custom.model.TemplateNetModel;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.product.ProductDetail;
import com.pririto.custom.product.ProductDetailActivity;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.server.TemplateApiService;
import com.pririto.custom.server.TextAlbumApi;
import com.pririto.custom.textalbum.TemplateDetail;
import com.pririto.custom.textalbum.TextAlbumEditActivity;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.BroadcastHelper;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.custom.view.CustomProgressDialog;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;

import com.pririto.custom.config.FeatureFlags;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 模板预览页：在 WebView 中展示模板，并按产品类型进入对应的制作流程。
 */
public class WebViewMouldActivity extends BaseActivity implements View.OnClickListener, CustomProgressDialog.CancelListener{

    /** 打开会员开通页的请求码。 */
    private static final int REQUEST_WEB_VIEW = 1;
    /** WebView 回调使用的请求码。 */
    private static final int REQUEST_WEB_CLIENT = 1234;

    /**
     * Message codes posted to uiHandler and handled in onMessageReceived: success or failure of a
     * favorite toggle request, and a favorite refresh after the single-template status lookup in
     * downloadTemplate returns.
     */
    private static final int MSG_FAVORITE_SUCCESS = 41;
    private static final int MSG_FAVORITE_FAILED = 42;
    private static final int MSG_FAVORITE_REFRESH = 51;

    private static final String TAG = "WebViewMouldActivity";

    private static final String BASE_URL = "https://api.service.example/";

    /**
     * Carries the real template ID. readIntentArgs reads a book's template code from the separate
     * literal key "TEMPLATE_ID" instead, so the key a caller picks decides which of the two fields
     * gets filled.
     */
    private static final String KEY_TEMPLATE_ID = "key_template_id";
    private static final String KEY_TEMPLATE_URL = "key_template_url";
    /**
     * Holds a parcelled MouldItem; readIntentArgs reads it only when isMouldProduct is true, and
     * onSaveInstanceState writes it back under the same key.
     */
    private static final String KEY_ALBUM_MOULD = "key_album_mould";

    /** 电子相册模板详情。 */
    private static final String KEY_TEXT_ALBUM_TEMPLATE = "EXTRA_TEXT_ALBUM_TEMPLATE";
    /** 影像书定制属性。 */
    private static final String KEY_CUSTOM_PROPS = "EXTRA_CUSTOM_PROPS";
    /** SKU ID。 */
    private static final String KEY_SKU_ID = "EXTRA_SKU_ID";
    /** 是否从首页进入。 */
    private static final String KEY_FROM_MAIN = "EXTRA_FROM_MAIN";
    /** 模板要求的会员等级。 */
    private static final String KEY_TEMPLATE_VIP_RANK = "EXTRA_TEMPLATE_VIP_RANK";

    /**
     * Network callbacks post favorite results here instead of touching views directly; the what
     * codes are the MSG_FAVORITE_ constants.
     */
    private final WeakMessageHandler uiHandler = new WeakMessageHandler(this);
    /** WebView 挂载到 {@link #webContainer} 时使用的参数。 */
    private final RelativeLayout.LayoutParams webLayoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    /** 宿主页面根容器，WebView 动态插入到这里，方便销毁时离开 View 树。 */
    private RelativeLayout webContainer;
    /**
     * Created in onCreate with the application context and set to null in onDestroy, so callbacks
     * that may run late check it for null before use.
     */
    private WebView webView;
    /** 底部主操作按钮。 */
    private View createLayout;
    /**
     * Left part of the bottom bar, hidden as a whole for the card product type in setupViews.
     */
    private View bottomLeftLayout;
    /** 显示模板会员等级的文字。 */
    private TextView rankText;
    /**
     * Spacer beside rankText, hidden together with it for book products.
     */
    private View rankSpace;
    /** 收藏按钮。 */
    private View favoriteView;
    /**
     * Spacer beside favoriteView, hidden with it for the types that show no favorite button.
     */
    private View favoriteSpace;
    /** 顶部返回按钮。 */
    private ImageView backButton;

    /**
     * Page loaded into the WebView; WebClient compares failing URLs with it in shouldHandleError
     * and reloads it in onLoadError.
     */
    private String templateUrl = "";
    /**
     * Template number used for detail requests, favorites and local template lookup. It stays
     * empty for book launches that only carry a template code, and then the create button opens
     * product detail instead.
     */
    private String templateId;
    /** 模板详情；入参为空时按模板 ID 请求补齐。 */
    private MouldItem mouldItem = null;
    /** 电子相册模板详情。 */
    private TemplateDetail templateDetail = null;
    /** 入参传入的模板会员等级。 */
    private int templateVipRank;

    /**
     * Top load bar fed by WebClient.onProgressChanged and hidden once progress reaches 100.
     */
    private ProgressBar progressBar;
    private AudioManager audioManager;
    /**
     * True between onResume and onPause. It decides whether a music command from the page plays or
     * pauses, and whether onPause has to pause the WebView.
     */
    private boolean resumed;

    /**
     * Product type from the launch bundle. Every isXxxProduct check reads it, so it picks the
     * branch taken in readIntentArgs, setupViews, onCreateButtonClick and startEditing.
     */
    private String productType;
    private long productId;
    /**
     * SKU chosen before entry, 0 when not passed. For books it selects the matching custom prop
     * and chooses between loadFavoriteStatus and downloadTemplate. For the isNameCardProduct type,
     * 0 or less sends the user to NormalActivity.
     */
    private long skuId;

    /**
     * Filled by loadProductDetail; openArticleEdit needs it with a positive section count.
     */
    private ProductDetail productDetail;

    /**
     * Passed unchanged to every picker or editor this page opens.
     */
    private boolean fromMain;

    /**
     * Book template code read from the "TEMPLATE_ID" extra. Favorite calls use it when templateId
     * is empty, and openProductDetail passes it on.
     */
    private String templateCode;
    /**
     * Custom properties for the chosen SKU, taken from the bundle or matched by SKU in
     * loadTemplateNetModel. When both this and printSize are null, book creation stops with an
     * error toast.
     */
    private ProductDetail.CustomProp customProp;
    /** 影像书选图尺寸。 */
    private CustomSize printSize;

    /**
     * cmdHelper parses command lists that the page sends through onJsCommand and hands the actions
     * to jsBridge; onCreate wires jsBridge to the default shared preferences and the WebView.
     */
    private CmdHelper cmdHelper = new CmdHelper();
    private CmdHelper.CmdActionHandler jsBridge = new CmdHelper.CmdActionHandler(this);
    /** 会员购买成功、退出页面等广播。 */
    private BroadcastReceiver actionReceiver = null;

    /**
     * WebView callbacks. Its request code lets onActivityResult offer results to it before the
     * base class.
     */
    private WebClient webClient = new WebClient(this, REQUEST_WEB_CLIENT);

    /**
     * Account ID taken in onCreate; onUserChanged compares it with the current ID to notice a
     * login or an account switch.
     */
    private String userAccount;
    /** 为 true 时跳过看广告，直接进入制作流程。 */
    private boolean rewardGranted;
    /** 广告实例，页面销毁时关闭。 */
    private WelcomeActivity.SplashAdProvider rewardAd;
    /** 模板详情是否正在请求中。 */
    private boolean loading;
    /** 下载模板时展示的进度框。 */
    private CustomProgressDialog progressFragment;
    /** 为 true 时不再显示下载进度，下载完成后也不自动进入制作流程。 */
    private boolean downloadPending;
    /** 产品详情是否正在请求中。 */
    private boolean productLoading;
    /** 收藏/取消收藏是否正在请求接口，用于防止重复点击。 */
    private boolean favoriteRequesting;

    /**
     * Ad callbacks shared by the interstitial shown in onCreate and the reward ad. A failed ad
     * sets rewardGranted so the next create tap skips the ad. A skipped ad marks this type and
     * template as rewarded in RewardAdManager, which checkVipAndReward checks on later taps.
     */
    private WelcomeActivity.AdEventListener adListener = new WelcomeActivity.AdEventListener() {
        @Override
        public void onAdPresent() {

        }

        @Override
        public void onAdLoaded() {

        }

        @Override
        public void onAdFailed(String s) {
            rewardGranted = true;
        }

        @Override
        public void onAdExposure() {

        }

        @Override
        public void onAdTick(long l) {

        }

        @Override
        public void onAdClick() {

        }

        @Override
        public void onAdSkipped() {
            //记录看过广告
            RewardAdManager.INSTANCE.markRewarded(productType, templateId);
        }

        @Override
        public void onAdDismissed() {

        }
    };

    /**
     * Launch from a MouldItem. The item is parcelled so readIntentArgs can take URL and ID from it
     * and onCreate needs no detail request. Does nothing when context or mould is null.
     */
    public static void startMouldActivity(Context context, MouldItem mould, String productType, long productId, boolean fromMain) {
        if ((context != null)&&(mould != null)) {
            Intent intent = new Intent(context, WebViewMouldActivity.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("KEY_PRODUCT_TYPE", productType);
            bundle.putLong("KEY_PRODUCT_ID", productId);
            bundle.putParcelable(KEY_ALBUM_MOULD, mould);
            bundle.putString("TEMPLATE_ID", mould.getTemplateId());
            bundle.putBoolean(KEY_FROM_MAIN, fromMain);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    /**
     * Launches the "mvalbum" preview for a music entry: its preview URL becomes the page, its ID
     * is sent as SKU and its template number as template ID, with fromMain set.
     */
    public static void startMusicWebView(Context context, MusicCategory.Music music) {
        if ((context != null)&&(music != null)) {
            Intent intent = new Intent(context, WebViewMouldActivity.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("KEY_PRODUCT_TYPE", "mvalbum");
            bundle.putString(KEY_TEMPLATE_URL, music.getPreviewUrl());
            bundle.putBoolean(KEY_FROM_MAIN, true);
            bundle.putLong(KEY_SKU_ID, music.getId());
            bundle.putString(KEY_TEMPLATE_ID, music.getTemplateNo());
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    /**
     * Forwards the bean's type, URL, ID and VIP level to startTemplate, which drops the launch if
     * any of those strings is empty.
     */
    public static void startAlbumTemplate(Context context, MainPageModel.AlbumTemplateBean bean) {
        if ((context != null)&&(bean != null)) {
            startTemplate(context, bean.getProductType(), bean.getTemplateUrl(), bean.getTemplateId(), bean.getVipLevel());
        }
    }
    /**
     * 开始打开自制影像书
     * @param context
     * @param templateUrl
     * @param templateId
     */
    public static void startPhotoBook(Context context, String templateUrl, String templateId, boolean fromMain) {
        // Puts the ID under "TEMPLATE_ID", so readIntentArgs fills templateCode and leaves
        // templateId empty. For a book type with a URL, the create button then reads 去制作 and opens
        // product detail.
        Intent intent = new Intent(context, WebViewMouldActivity.class);
        Bundle bundle = new Bundle(4);
        bundle.putString("KEY_PRODUCT_TYPE", "photobook");
        bundle.putString(KEY_TEMPLATE_URL, templateUrl);
        bundle.putString("TEMPLATE_ID", templateId);
        bundle.putBoolean(KEY_FROM_MAIN, fromMain);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
    /**
     * 开始自制影像书
     * @param context
     * @param templateUrl
     * @param templateId
     * @param productId
     */
    public static void startPhotoBookWithSku(Context context, String templateUrl, String templateId
            , long productId, ProductDetail.CustomProp customProp, long skuId, boolean fromMain) {
        // Full book launch. The ID goes under KEY_TEMPLATE_ID and the custom prop and SKU travel
        // with it, so onCreate needs no size lookup when the prop is present.
        Intent intent = new Intent(context, WebViewMouldActivity.class);
        Bundle bundle = new Bundle(8);
        bundle.putString("KEY_PRODUCT_TYPE", "photobook");
        bundle.putLong("KEY_PRODUCT_ID", productId);
        bundle.putString(KEY_TEMPLATE_URL, templateUrl);
        bundle.putString(KEY_TEMPLATE_ID, templateId);
        bundle.putParcelable(KEY_CUSTOM_PROPS, customProp);
        bundle.putLong(KEY_SKU_ID, skuId);
        bundle.putBoolean(KEY_FROM_MAIN, fromMain);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
    /**
     * 开始打开名片
     * @param context
     * @param templateUrl
     * @param templateId
     */
    public static void startNameCard(Context context, String templateUrl, String templateId, long productId) {
        // No fromMain flag is put, so readIntentArgs reads it as false.
        Intent intent = new Intent(context, WebViewMouldActivity.class);
        Bundle bundle = new Bundle(4);
        bundle.putString("KEY_PRODUCT_TYPE", "namecard");
        bundle.putLong("KEY_PRODUCT_ID", productId);
        bundle.putString(KEY_TEMPLATE_URL, templateUrl);
        bundle.putString(KEY_TEMPLATE_ID, templateId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
    /**
     *
     * @param context
     * @param productType
     * @param templateUrl
     * @param templateId
     */
    public static void startTemplate(Context context, String productType, String templateUrl, String templateId, int rank) {
        // All three strings must be non-empty, or nothing starts. Photobook types get the ID under
        // "TEMPLATE_ID", which fills templateCode; every other type gets it under KEY_TEMPLATE_ID.
        if ((context != null) && !TextUtils.isEmpty(productType) && !TextUtils.isEmpty(templateUrl) && !TextUtils.isEmpty(templateId)) {
            Intent intent = new Intent(context, WebViewMouldActivity.class);
            Bundle bundle = new Bundle(5);
            bundle.putString("KEY_PRODUCT_TYPE", productType);
            bundle.putString(KEY_TEMPLATE_URL, templateUrl);
            if (AppConstants.isPhotobookType(productType)) {
                bundle.putString("TEMPLATE_ID", templateId);
            } else {
                bundle.putString(KEY_TEMPLATE_ID, templateId);
            }
            bundle.putInt(KEY_TEMPLATE_VIP_RANK, rank);
            bundle.putBoolean(KEY_FROM_MAIN, true);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    /** 预留开关，当前始终不强制使用默认尺寸。 */
    private boolean needsDefaultSize() {
        // Always false, so in readIntentArgs only a missing SKU (0 or less) makes a book fall back
        // to CustomSize.BookSize.
        return false;
    }
    /** 名片是否按名片编辑流程进入编辑器。 */
    private boolean isCardProduct() {
        return AppConstants.isNamecardType(productType);
    }

    private boolean isNameCardProduct() {
        // Checks the mv-album type through AppConstants.isMvAlbumType. This type loads a MouldItem
        // in onCreate, hides the favorite button and is sent to openProductPicker.
        return AppConstants.isMvAlbumType(productType);
    }
    /** 进入编辑器前检查外部缓存剩余空间。 */
    private boolean checkStorageSpace(int sizeMB) {
        // Stops early with a toast when no storage card is mounted.
        if (!AppUtils.isSdCardMounted()) {
            showToast("找不到存储卡!");
            return false;
        }
        File file;
        // Uses the process cache path when one is set, otherwise the activity's external cache
        // directory, which can be null.
        if (TextUtils.isEmpty(BApp.processCachePath)) {
            file = getExternalCacheDir();
        } else {
            file = new File(BApp.processCachePath);
        }
        if (file != null) {
            long size = AppUtils.getAvailableBytes(file.getAbsolutePath());
            // Whole MB by integer division, so 10,485,759 free bytes count as 9 MB and fail a 10
            // MB check.
            size = size / 1024 / 1024;//MB
            AppConstants.logError(TAG, "可用空间:" + size + "M");
            if (size < sizeMB) {
                showToast("存储空间不足!");
                return false;
            }
            return true;
        } else {
            showToast("找不到存储卡!");
            return false;
        }
    }

    /**
     * 电子相册产品编辑
     * @return
     */
    private boolean isTextAlbumProduct() {
        return AppConstants.isTextAlbumType(productType);
    }
    /** 页面回到前台后通知 JS 侧恢复音乐播放。 */
    private void notifyJsResume() {
        // Reached through uiHandler 200 ms after each onResume.
        CmdHelper.App2Js.playMusic(webView);
    }

    /** 看广告弹窗的第三个按钮回调。 */
    private void onAdDialogAction(String title, String msg) {
        // Ignores both arguments and only calls checkLoginAndOpenWeb.
        checkLoginAndOpenWeb();
    }

    private void loadUrl(String url) {
        // Does nothing once onDestroy has cleared the WebView, or when the URL is empty, as for a
        // launch with only a template ID.
        if ((webView != null) && !TextUtils.isEmpty(url)) {
            AppConstants.logError(TAG, "load:" + url);
            AppUtils.loadUrl(webView, url);
        }
    }

    /** 注册会员购买成功、退出页面的广播。 */
    private void registerActionReceiver() {
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignored once webView is null. A VIP purchase asks the page to reload so it can
                // show the new rank; either exit action simply finishes this page.
                if ((intent != null)&&(null != webView)) {
                    String action = intent.getAction();
                    if ("action_buy_vip_success".equals(action)) {
                        CmdHelper.App2Js.sendReloadPage(webView);
                    } else if ("ExitPage".equals(action)) {
                        finish();
                    } else if ("ExitAlbumBookPage".equals(action)) {
                        finish();
                    }
                }
            }
        };
        ArrayList<String> actions = new ArrayList<>();
        actions.add("action_buy_vip_success");
        actions.add("ExitPage");
        actions.add("ExitAlbumBookPage");
        // Registered in onCreate and removed by unregisterActionReceiver at the start of
        // onDestroy.
        BroadcastHelper.register(this, actionReceiver, actions);
    }

    /** 开始新模板编辑流程前重置进程级 Application 配置。 */
    private void resetAppConfig() {
        // Replaces the process-wide BApp.app so settings from an earlier flow do not reach the
        // picker opened next; callers set size, paper and material types after this call.
        BApp.app = new App();
    }
    /** 会员模板开通提示。 */
    private void showVipDialog(Account account) {
        ConfirmDialog.ConfirmDialogListener l = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                // Confirming opens the membership page; openAccountWebView skips accounts with no
                // VIP URL.
                openAccountWebView(account);
            }
        };
        ConfirmDialog dlg = new ConfirmDialog(this, "VIP模板，开通会员即可使用", "暂不开通", "开通会员", l);
        dlg.show();
    }

    /** 显示模板下载进度，复用进度 Fragment。 */
    private void showDownloadProgress() {
        final String tag = CustomProgressDialog.class.getName();
        FragmentManager fm = getSupportFragmentManager();
        // Fragment transactions can't be committed after state is saved, so the dialog is simply
        // not shown then.
        if (fm.isStateSaved()) {
            return;
        }
        // Reuses the fragment already attached under the class-name tag and shows it only when
        // hidden and the activity is active. Otherwise it creates a 100-step dialog in the
        // progress_fragment container.
        progressFragment = (CustomProgressDialog) fm.findFragmentByTag(tag);
        if (null != progressFragment) {
            if (progressFragment.isVisible()) return;
            if (mActive) {
                fm.beginTransaction().show(progressFragment).commitNow();
            }
        } else {
            progressFragment = CustomProgressDialog.newInstance(100, "下载模板", null, "取消", null);
            fm.beginTransaction().replace(R.id.progress_fragment, progressFragment,tag).commitNow();
        }
    }
    /** 非 WiFi 网络时的下载确认。 */
    private void showWifiDownloadDialog(TemplateItem template) {
        long size = template.getFileSize();

        String str = "";
        // The byte count is divided by 1024 as a long before it becomes a float, so part-KB is
        // dropped. Example: 500,000 bytes gives 488 KB, 0.48 MB, shown as 488K; 3,145,728 bytes
        // gives 3.0 MB, formatted by AppUtils.formatDecimal; 1,500 bytes gives 1 KB and takes the
        // 1K branch; under 1024 bytes no size text is set.
        float value = size / 1024;
        if (value > 0) {
            float m = value / 1024f;
            if (m >= 1f) {
                str = AppUtils.formatDecimal(m) + "M";
            } else if (value > 1) {
                str = (int)(value) + "K";
            } else {
                str = "1K";
            }
        }
        ConfirmDialog.ConfirmDialogListener l = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                // Sets the process-wide flag that allows downloads over mobile data before this
                // download starts.
                BApp.mobileUploadAllowed = true;

                downloadTemplateBook(template);
            }
        };
        ConfirmDialog dlg = new ConfirmDialog(this, "模板大小为:"+str+"\r\n当前不是WiFi网络,是否下载此模板?\r\n", "取消", "下载", l);
        dlg.show();
    }
    /** 展示奖励广告说明弹窗。 */
    private void showAdRewardDialog() {
        CustomDialogFragment.OnDialogButtonListener l = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onOkClicked(String title, String msg) {
                // Created lazily and kept in rewardAd so onDestroy can close it; the outcome
                // arrives in adListener.
                if (null == rewardAd) {
                    rewardAd = AppConstants.getWelcomeAd();
                }
                rewardAd.preloadAd(WebViewMouldActivity.this, adListener);
            }

            @Override
            public void onCancelClicked(String title, String msg) {

            }
        };
        // Red, underlined third line of the dialog; its own button calls onAdDialogAction.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("开通会员，免广告使用");
        ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new UnderlineSpan(), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        CustomDialogFragment.showWithThirdMessage(getSupportFragmentManager()
                , "看广告免费用"
                , "精品模板，支持看广告后免费使用，不花钱！"
                , new SpannedString(ssb)
                , "取消"
                , "确定"
                , l
                , this::onAdDialogAction);
    }

    /**
     * 检查会员等级和看广告要求，满足后进入制作流程。
     */
    private void checkVipAndReward() {
        int vipRank;
        int adMode;
        // First find the required rank and ad mode from the source that fits the type: text albums
        // use templateDetail, the music-album and isNameCardProduct types use mouldItem, and other
        // types use the launch rank with ad mode 0.
        if (!isMouldProduct() && !isNameCardProduct()) {
            if (isTextAlbumProduct()) {
                // Detail not loaded yet: start a request with the cover shown, or say one is
                // running, and return. Success only refreshes the rank text, so the user has to
                // tap again.
                if (templateDetail == null) {
                    if (loading) {
                        showToast("数据获取中!");
                        showDefaultCover();
                    } else {
                        loadTemplateDetail(templateId, true);
                    }
                    return;
                }
                vipRank = templateDetail.getVipLevel();
                adMode = templateDetail.getAdLevel();
            } else {
                vipRank = templateVipRank;
                adMode = 0;
            }
        } else {
            if (mouldItem == null) {
                if (loading) {
                    showToast("数据获取中!");
                    showDefaultCover();
                } else {
                    loadMouldItem(templateId, true);
                }
                return;
            }
            vipRank = mouldItem.getVipLevel();
            adMode = mouldItem.getAdLevel();
        }
        // Login is required before any rank check.
        if (TextUtils.isEmpty(AccountManager.getInstance().getUid())) {
            goLogin();
            return;
        }
        // Member template: fetch the account and compare ranks. A rank of 1 against a required 2
        // shows the upgrade dialog; an equal or higher rank goes straight to startEditing.
        if (vipRank > 0) {
            final int requiredRank = vipRank;
            AccountManager.getInstance().requestAccount(new AccountManager.AccountListener() {
                @Override
                public void onError() {
                    showToast("出错了!");
                }

                @Override
                public void onSuccess3(Account account) {
                    if (account == null) {
                        goLogin();
                        return;
                    }
                    if (account.getVipRank() < requiredRank) {
                        showVipDialog(account);
                        return;
                    }
                    startEditing();
                }
            });
        } else {
            // A free template skips the ad when any of these holds: fully registered user, ads
            // turned off, ad mode 0, no ad provider, or this type and template already marked
            // rewarded.
            if (AccountManager.getInstance().isFullyRegistered() || !AppConstants.isAdEnabled() || adMode == 0
                    || AppConstants.getWelcomeAd() == null || RewardAdManager.INSTANCE.isRewarded(productType, templateId)) {
                startEditing();
                return;
            }
            if (isMouldProduct() || isTextAlbumProduct() || isNameCardProduct()) {
                if (!BApp.isNetworkAvailable()) {
                    showNoNetworkToast();
                    return;
                }
                // An earlier failed ad grants one pass; the flag is cleared so the next tap asks
                // again.
                if (rewardGranted) {
                    rewardGranted = false;
                    startEditing();
                    return;
                }
                showAdRewardDialog();
                return;
            }
            startEditing();
        }
    }

    /** 按产品类型进入对应的制作流程。 */
    private void startEditing() {
        // Each type maps to one flow; a type outside these four does nothing here.
        if (isMouldProduct()) {
            openPicker();
        } else if (isMvAlbumProduct()) {
            openArticleEdit();
        } else if (isNameCardProduct()) {
            openProductPicker();
        } else if (isTextAlbumProduct()) {
            openTextAlbumEdit();
        }
    }

    /**
     * 切换当前模板收藏状态。
     */
    private void toggleFavorite() {
        // The request uses templateId, or templateCode when templateId is empty, so at least one
        // must be present.
        if (TextUtils.isEmpty(templateId) && TextUtils.isEmpty(templateCode)) {
            showToast("数据错误!");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        String account = Account.getUserId();
        if (TextUtils.isEmpty(account)) {
            goLogin();
            return;
        }

        // Blocks double taps; both network callbacks clear the flag.
        if (favoriteRequesting) {
            return;
        }
        favoriteRequesting = true;
        showDefaultCover();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(BASE_URL).addConverterFactory(GsonConverterFactory.create()).client(OkHttpUtil.getClient()).build();
        ApiService service = retrofit.create(ApiService.class);
        // isstow is 1 to add a template that is not yet a favorite and 0 to remove one; an already
        // favorited template sends 0.
        int isStows = getFavoriteState() > 0 ? 0 : 1;
        HashMap<String, Object> map = new HashMap<>();

        // ID, type and SKU are copied into effectively final locals that the callback uses for the
        // local favorite update.
        String id = TextUtils.isEmpty(templateId) ? templateCode : templateId;
        String pt = productType;
        long toSkuId = skuId;
        map.put("userid", account);
        map.put("prodtype", pt);
        map.put("templateno", id);
        map.put("isstow", isStows);
        Call<BaseResult> call = service.addTemplateStow(map);
        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                favoriteRequesting = false;
                AppLogger.printThrowable(t);
                Message.obtain(uiHandler, MSG_FAVORITE_FAILED).sendToTarget();
            }

            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                favoriteRequesting = false;
                try {
                    BaseResult body = response.body();
                    // The local favorite cache is updated before MSG_FAVORITE_SUCCESS is sent, so
                    // getFavoriteState in onMessageReceived already shows the new state and picks
                    // the right toast.
                    if ((body != null) && body.isSuccess()) {
                        //更新本地
                        if (isStows > 0) {
                            TemplateFavoriteManager.getInstance().addFavorite(pt, id, toSkuId);
                        } else {
                            TemplateFavoriteManager.getInstance().removeFavorite(pt, id, toSkuId);
                        }

                        // Tells other screens that the favorites changed.
                        EventMessage.postAction("FavoriteTemplate");

                        Message.obtain(uiHandler, MSG_FAVORITE_SUCCESS).sendToTarget();
                    } else {
                        // The server's result text, when there is one, travels as msg.obj and is
                        // shown by showObjectToast.
                        String msg = (body != null) ? body.getResultDesc() : null;
                        Message.obtain(uiHandler, MSG_FAVORITE_FAILED, msg).sendToTarget();
                    }
                } catch (Exception e) {
                    AppLogger.printThrowable(e);
                    Message.obtain(uiHandler, MSG_FAVORITE_FAILED).sendToTarget();
                }
            }
        });
    }
    /**
     * 按模板 ID 获取模板详情。
     */
    private void loadMouldItem(String templateId, final boolean progress) {
        // Shares the loading flag with loadTemplateNetModel and loadTemplateDetail, so a new call
        // of any of them is dropped while one is running.
        if (TextUtils.isEmpty(templateId)) {
            showToast("数据错误!");
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        if (progress) {
            showDefaultCover();
        }
        // The dispatcher turns the ResultData reply into one of these callbacks. onError,
        // onListSuccess and onSuccess clear loading and remove the cover; only onSuccess stores
        // the item and refreshes the rank text.
        final CallbackDispatcher<MouldItem> dispatcher = new CallbackDispatcher<>(new ResponseCallback<MouldItem>() {
            @Override
            public void onEmpty() {
            }

            @Override
            public void onError(int what, String obj) {
                removeCoverOnUi();
                loading = false;

                showObjectToast(obj);
            }

            @Override
            public void onListSuccess(List<MouldItem> data) {
                removeCoverOnUi();
                loading = false;
            }

            @Override
            public void onSuccess(MouldItem data) {
                removeCoverOnUi();
                loading = false;
                mouldItem = data;

                updateRankText();
            }
        });
        Retrofit retrofit = new Retrofit.Builder().baseUrl(BASE_URL).addConverterFactory(GsonConverterFactory.create()).client(OkHttpUtil.getClient()).build();
        TemplateApiService service = retrofit.create(TemplateApiService.class);

        Map<String, Object> map = DataHelper.createParams();
        map.put("templateno", templateId);
        if (!TextUtils.isEmpty(productType)) {
            map.put("prodtype", productType);
        }
        try {
            // An exception while building the call and a transport failure both end as error code
            // 1 with no message.
            Call<ResultData<MouldItem>> call = service.getMouldItem(map);
            call.enqueue(new Callback<ResultData<MouldItem>>() {
                @Override
                public void onResponse(Call<ResultData<MouldItem>> call, Response<ResultData<MouldItem>> response) {
                    dispatcher.handleResult(response.body());
                }

                @Override
                public void onFailure(Call<ResultData<MouldItem>> call, Throwable t) {
                    t.printStackTrace();
                    dispatcher.postError(1, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(1, null);
        }
    }

    private void loadProductDetail() {
        // Fills productDetail for the tuwen-type flow. productLoading blocks parallel requests and
        // is cleared in both callbacks; with no network the method returns with no message.
        if (productLoading){
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            return;
        }

        // The product id sent is AppConstants.tuwenProductId. While it is 0 or less, a MainHelper
        // refresh is started and no request is made.
        long id = AppConstants.tuwenProductId;
        if (0L >= id) {
            MainHelper.requestMainPage(null);
            return;
        }

        productLoading = true;
        // Dates in the reply are parsed with this pattern.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd hh:mm:ss")
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpUtil.getClient())
                .build();
        ApiService service = retrofit.create(ApiService.class);

        Map<String, Object> map = DataHelper.createParams();
        map.put("productid", id);

        Call<ResultData<ProductDetail>> call = service.getproduct(map);
        call.enqueue(new Callback<ResultData<ProductDetail>>() {
            @Override
            public void onResponse(Call<ResultData<ProductDetail>> call, Response<ResultData<ProductDetail>> response) {
                productLoading = false;
                ResultData<ProductDetail> result = response.body();
                if ((result != null) && result.isSuccess()) {
                    if (result.data != null) {
                        productDetail = result.data;
                        // Section and page limits are stored in TipPreferences only when the
                        // section count is positive.
                        if (productDetail.getMaxSectionCount() > 0) {
                            TipPreferences perf = TipPreferences.getInstance();
                            perf.setArticleSectionMaxCounts(result.data.getMaxSectionCount(), result.data.getMaxPageCount());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultData<ProductDetail>> call, Throwable t) {
                t.printStackTrace();
                productLoading = false;
            }
        });
    }

    /** 查询当前模板的收藏状态。 */
    private void downloadTemplate() {
        // Used for books launched without a SKU. When the lookup succeeds, MSG_FAVORITE_REFRESH
        // refreshes the favorite button; a failure leaves it unchanged.
        String id = TextUtils.isEmpty(templateId) ? templateCode : templateId;

        TemplateFavoriteManager.FavoriteCallback callBack = new TemplateFavoriteManager.FavoriteCallback() {
            @Override
            public void onSuccess(FavoriteStatus data) {
                Message.obtain(uiHandler, MSG_FAVORITE_REFRESH).sendToTarget();
            }

            @Override
            public void onFailure() {

            }
        };
        TemplateFavoriteManager.requestTemplateFavorite(productType, id, callBack);
    }

    /**
     * Needs a template ID and a positive SKU, because the reply's custom props are matched against
     * skuId.
     */
    private void loadTemplateNetModel(String templateId, final boolean progress) {
        if (TextUtils.isEmpty(templateId)||
                (0L >= skuId)) {
            showToast("数据错误!");
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        if (progress) {
            showDefaultCover();
        }
        final CallbackDispatcher<TemplateNetModel> dispatcher = new CallbackDispatcher<>(new ResponseCallback<TemplateNetModel>() {
            @Override
            public void onEmpty() {
            }

            @Override
            public void onError(int what, String obj) {
                removeCoverOnUi();
                loading = false;
                String str = "获取模板信息失败:"+obj+",使用默认选图尺寸";
                showObjectToast(obj);
                AppLogger.logWarn(TAG, str);
                // On error the book falls back to the default book size so creation can still go
                // on.
                printSize = CustomSize.BookSize;
            }

            @Override
            public void onListSuccess(List<TemplateNetModel> data) {
                removeCoverOnUi();
                loading = false;
            }

            @Override
            public void onSuccess(TemplateNetModel data) {
                removeCoverOnUi();
                loading = false;
                if (data != null) {
                    // Takes the first prop whose SKU equals skuId; SKU 12 among props 10, 12 and
                    // 15 picks the second. With no match both customProp and printSize stay null,
                    // and handleCreate then shows the custom-data error.
                    List<ProductDetail.CustomProp> props = data.getCustomProps();
                    if ((props != null)&&!props.isEmpty()) {
                        for (ProductDetail.CustomProp prop : props) {
                            if (skuId == prop.getSku_id()) {
                                customProp = prop;
                                break;
                            }
                        }
                    }
                }
                updateRankText();
            }
        });
        Retrofit retrofit = new Retrofit.Builder().baseUrl(BASE_URL).addConverterFactory(GsonConverterFactory.create()).client(OkHttpUtil.getClient()).build();
        TemplateApiService service = retrofit.create(TemplateApiService.class);

        Map<String, Object> map = DataHelper.createParams();
        map.put("templateno", templateId);
        if (!TextUtils.isEmpty(productType)) {
            map.put("prodtype", productType);
        }
        map.put("skuid", skuId);
        try {
            Call<ResultData<TemplateNetModel>> call = service.TemplateInfo(map);
            call.enqueue(new Callback<ResultData<TemplateNetModel>>() {
                @Override
                public void onResponse(Call<ResultData<TemplateNetModel>> call, Response<ResultData<TemplateNetModel>> response) {
                    dispatcher.handleResult(response.body());
                }

                @Override
                public void onFailure(Call<ResultData<TemplateNetModel>> call, Throwable t) {
                    t.printStackTrace();
                    dispatcher.postError(1, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(1, null);
        }
    }

    /**
     * 当前模板是否已收藏，已收藏返回 1。
     */
    private int getFavoriteState() {
        // Reads the local favorite cache with the same ID choice as toggleFavorite and returns 1
        // or 0; callers test for > 0.
        String id = TextUtils.isEmpty(templateId) ? templateCode : templateId;
        boolean isFavorite = TemplateFavoriteManager.getInstance().isFavorite(productType, id);
        return isFavorite? 1: 0;
    }

    /**
     * 获取电子相册模板详情
     * @param templateNo
     * @param progress
     */
    private void loadTemplateDetail(String templateNo, final boolean progress) {
        // Same guard and cover handling as loadMouldItem. Success stores templateDetail, which
        // checkVipAndReward and openTextAlbumEdit need.
        if (TextUtils.isEmpty(templateNo)) {
            showToast("数据错误!");
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        if (progress) {
            showDefaultCover();
        }
        final CallbackDispatcher<TemplateDetail> dispatcher = new CallbackDispatcher<>(new ResponseCallback<TemplateDetail>() {
            @Override
            public void onEmpty() {
            }

            @Override
            public void onError(int what, String obj) {
                removeCoverOnUi();
                loading = false;

                showObjectToast(obj);
            }

            @Override
            public void onListSuccess(List<TemplateDetail> data) {
                removeCoverOnUi();
                loading = false;
            }

            @Override
            public void onSuccess(TemplateDetail detail) {
                removeCoverOnUi();
                loading = false;
                templateDetail = detail;
                updateRankText();
            }
        });
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        TextAlbumApi service = retrofit.create(TextAlbumApi.class);

        Map<String, Object> map = DataHelper.createParams();
        map.put("templateno", templateNo);
        if (!TextUtils.isEmpty(productType)) {
            map.put("prodtype", productType);
        }
        try {
            Call<ResultData<TemplateDetail>> call = service.getTemplateInfo(map);
            call.enqueue(new Callback<ResultData<TemplateDetail>>() {
                @Override
                public void onResponse(Call<ResultData<TemplateDetail>> call, Response<ResultData<TemplateDetail>> response) {
                    dispatcher.handleResult(response.body());
                }

                @Override
                public void onFailure(Call<ResultData<TemplateDetail>> call, Throwable t) {
                    t.printStackTrace();
                    dispatcher.postError(1, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(1, null);
        }
    }

    /**
     * 查看产品详情
     */
    private void openProductDetail() {
        // Uses templateCode, the only ID a URL-only book launch has.
        ProductDetailActivity.startWithTemplate(this, templateCode, false, fromMain);
    }
    /**
     * 打开会员开通页
     * @param account
     */
    private void openAccountWebView(Account account) {
        // Skipped when the account has no VIP URL or no intent could be built; the result returns
        // to onActivityResult with REQUEST_WEB_VIEW.
        if ((account != null)&&!TextUtils.isEmpty(account.getVipUrl())) {
            Intent in = WebViewActivity.newVipIntent(this, account.getVipUrl());
            if (in == null)
                return;
            startActivityForResult(in, REQUEST_WEB_VIEW);
        }
    }
    /**
     * 获取模板信息成功，更改显示状态和文字
     */
    private void updateRankText() {
        // Each type reads its rank from its own source: mouldItem, templateDetail or the launch
        // rank. A missing detail returns before the favorite button is refreshed.
        if (isMouldProduct()) {
            if (null == mouldItem) {
                return;
            }
            if (mouldItem.getVipLevel() > 0) {
                rankText.setText("会员模板");
            } else {
                rankText.setText("免费使用");
            }
        } else if (isTextAlbumProduct()) {
            if (templateDetail == null) {
                return;
            }
            if (templateDetail.getVipLevel() > 0) {
                rankText.setText("会员模板");
            } else {
                rankText.setText("免费使用");
            }
        } else if (isMvAlbumProduct() || isNameCardProduct()) {
            if (templateVipRank > 0) {
                rankText.setText("会员模板");
            } else {
                rankText.setText("免费使用");
            }
        }
        // Selected state follows the local favorite cache.
        if (null != favoriteView) {
            favoriteView.setSelected(getFavoriteState() > 0);
        }
    }
    /**
     * 制作按钮点击事件处理
     */
    private void onCreateButtonClick() {
        // Types are tested in this order, so a book check wins over the card check and the card
        // check over isNameCardProduct.
        if (isMouldProduct() || isMvAlbumProduct() || isTextAlbumProduct()) {
            checkVipAndReward();
        } else if (isBookProduct()) {
            // A book with a URL but no template ID can't be built here, so it goes to product
            // detail by template code.
            if (isBookWithUrlOnly()) {
                openProductDetail();
            } else {
                handleCreate();
            }
        } else if (isCardProduct()) {
            handleCreate();
        } else if (isNameCardProduct()) {
            openProductPicker();
        }
    }
    /** 打开选图页。 */
    private void openPicker() {
        // Needs both the ID and the loaded MouldItem, whose width, height and kind go to the
        // picker.
        if (TextUtils.isEmpty(templateId) || (null == mouldItem)) {
            showToast("数据异常");
            return;
        }
        if (!isMouldProduct()) {
            return;
        }
        String mToken = AccountManager.getInstance().getUid();
        if (TextUtils.isEmpty(mToken)) {
            this.goLogin();
            return;
        }
        // Needs 10 MB of free cache space.
        if (!checkStorageSpace(10)) {
            return;
        }

        int width = mouldItem.getWidth();
        int height = mouldItem.getHeight();
        int kind = mouldItem.getKind();

        resetAppConfig();

        String templateId = mouldItem.getTemplateId();
        PickerActivity.startMusicAlbum(this, width, height, kind, templateId, fromMain);
    }
    /**
     * 跳转到图文制作界面
     */
    private void openArticleEdit() {
        // The article editor needs 60 MB free.
        if (!checkStorageSpace(60)) {
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        // A first tap without product detail starts the request and asks the user to wait; a later
        // tap goes on.
        if (productDetail == null) {
            loadProductDetail();
            showToast("信息获取中，请稍后!");
            return;
        }
        int sections = productDetail.getMaxSectionCount();
        int pages = productDetail.getMaxPageCount();

        if (sections<=0) {
            showToast("数据错误!");
            return;
        }

        ArticleEditActivity.startCreate(this, 0L, false, templateId, fromMain, false);
    }

    private void openBookEdit() {
        // Needs either custom props or a print size to give the picker a page size.
        if ((customProp == null)&&(null == printSize)) {
            showToast("定制数据错误!");
            return;
        }
        if (TextUtils.isEmpty(templateId)) {
            showToast("模板ID错误!");
            return;
        }

        final TemplateItem template = TemplateManager.getInstance().findTemplate(templateId);
        // 使用本地模板直接跳转到照片选择页
        if (template != null && 1 == template.status && template.getPages() != null && template.getPages().size() > 0) {
            // Files missing on disk: the local record is deleted and the page closes.
            if (!TemplateManager.getInstance().isTemplateComplete(template)) {
                //检查本地模板包素材是否存在
                AppLogger.logError(TAG, "模板包素材文件不存在!");

                TemplateManager.getInstance().deleteLocalTemplate(template.getTemplateId());

                showToastLong("模板包错误!");
                finish();
                return;
            }
            // Needs 60 MB free.
            if (!checkStorageSpace(60)) {
                return;
            }
            MobclickAgent.onEvent(this, "book_select_template", new HashMap<String, String>() {{
                put("template_id", template.getTemplateId());
            }});

            resetAppConfig();

            // Set after resetAppConfig, which would otherwise throw them away.
            BApp.app.setSizeType(template.getSizeType().getID());
            BApp.app.setPaperType(App.PrintPaperType.Fuji.getID());
            BApp.app.setMaterialType(App.PrintMaterialType.Matt.getID());

            CustomSize size = null;
            // Image-customizable props give their own size; otherwise the print size from the
            // bundle, or its fallback, is used.
            if ((customProp != null)&&customProp.isImageCustomize()){
                size = customProp.parsSize();
            } else {
                size = printSize;
            }
            PickerActivity.startTemplate(this, template, productType, productId, "ID_ALBUM_BOOK", size, skuId, template.getTextureType(), fromMain);
            return;
        }

        if (template != null) {
            //本地模板素材为空
            if (template.getModel() == null) {
                // A template with no model data is marked not downloaded, so handleCreate offers
                // the download again on the next tap.
                template.status = 0; //标记为未下载
            }
        }
        AppConstants.logError(TAG, "模板数据异常!");
        showToast("模板数据异常!");
    }
    /**
     * 打开名片编辑
     */
    private void openCardPreview() {
        // Starts a fresh App config with the product type, opens the card preview at card size and
        // finishes. readIntentArgs also calls it before any view exists.
        BApp.app = new App();
        BApp.app.setProductType(productType);
        CardPreviewActivity.startPreview(this, templateId, CustomSize.CardSize);
        finish();
    }

    private void openProductPicker() {
        if (!isNameCardProduct()) {
            return;
        }
        // No SKU chosen: NormalActivity is opened with the template instead of the picker.
        if (skuId <= 0L) {
            NormalActivity.startWithTemplate(this, templateId);
            return;
        }

        String mToken = AccountManager.getInstance().getUid();
        if (TextUtils.isEmpty(mToken)) {
            this.goLogin();
            return;
        }
        if (!checkStorageSpace(10)) {
            return;
        }
        //跳转到下单流程
        ProductDetail detail = MainHelper.getInstance().productDetail;
        // Section and page limits come from the shared MainHelper. When they are missing, a reload
        // starts and the user has to tap again.
        if (detail == null) {
            if (!BApp.isNetworkAvailable()) {
                showNoNetworkToast();
                return;
            }
            MainHelper.requestMainPage(null);
            MainHelper.getInstance().loadProductDetail();
            showToast("数据获取中!");
            return;
        }
        PickerActivity.startMvAlbum(this, skuId, templateId, 1, detail.getMaxSectionCount(), detail.getMaxPageCount(), fromMain);
    }
    /**
     * 电子相册
     * 打开模板页面
     */
    private void openTextAlbumEdit() {
        if (TextUtils.isEmpty(templateId)) {
            return;
        }

        // Nothing happens until templateDetail has loaded. Templates that need photos go through
        // the picker after a 10 MB check; others open the editor directly.
        if (templateDetail != null) {
            if (templateDetail.needPickPhotos()) {
                if (!checkStorageSpace(10)) {
                    return;
                }
                resetAppConfig();
                PickerActivity.startTextAlbum(this, templateDetail, fromMain);
            } else {
                TextAlbumEditActivity.startEdit(this, templateId, templateDetail, fromMain);
            }
        }
    }

    private boolean isBookProduct() {
        return AppConstants.isPhotobookType(productType);
    }

    private boolean isMvAlbumProduct() {
        return AppConstants.isTuwenType(productType);
    }

    /** 影像书只传了模板 URL 而没有模板 ID。 */
    private boolean isBookWithUrlOnly() {
        return isBookProduct() && !TextUtils.isEmpty(templateUrl) && TextUtils.isEmpty(templateId);
    }
    /**
     * 名片处理，影像书处理
     */
    private void handleCreate() {
        // A print size is needed only for books; cards pass this check with both values null.
        if ((customProp == null)&&(null == printSize)&&isBookProduct()) {
            showToast("定制数据错误!");
            return;
        }
        if (TextUtils.isEmpty(templateId)) {
            showToast("模板ID错误!");
            return;
        }
        //查询本地模板状态
        final TemplateItem template = TemplateManager.getInstance().findTemplate(templateId);
        // The template must already be known to TemplateManager.
        if (template == null) {
            showToast("模板数据错误!");
            return;
        }
        //已经下载,跳转编辑
        if (1 == template.status) {
            // Status 1 (downloaded): open the card preview or book editing.
            if (isCardProduct()) {
                openCardPreview();
            } else {
                openBookEdit();
            }
        } else if (0 == template.status) {
            // Status 0: download at once on Wi-Fi, otherwise ask first and show the size.
            if (!BApp.isNetworkAvailable()) {
                showNoNetworkToast();
                return;
            }
            boolean supressAd = BApp.isWifi(this);
            if (supressAd) {
                downloadTemplateBook(template);
            } else {
                showWifiDownloadDialog(template);
            }
        } else if (2 == template.status) {
            // Status 2, already downloading. Clearing downloadPending lets progress show again and
            // lets the finished download go on into the create flow.
            showToast("模板下载中,请稍候");
            downloadPending = false;
        }
    }

    /** 更新模板下载状态，下载中显示进度，下载完成后继续制作流程。 */
    private void notifyDownloadState(TemplateItem template, String templateId, int state, int progress) {
        // Updates for other templates are ignored. Status and progress are written onto the shared
        // TemplateItem, so the next handleCreate sees the new state.
        if (!TextUtils.isEmpty(templateId) && template != null && templateId.equals(template.getTemplateId())) {
            template.status = state;
            template.progress = progress;
            // On completion, unless the user closed the progress or the page is inactive, the
            // create click runs again; handleCreate now sees status 1 and opens the editor.
            if (1 == state) {
                hideDownloadProgress();
                if (!downloadPending && mActive) {
                    onCreateButtonClick();
                }
            } else if (2 == state && !downloadPending) {
                Fragment fragment = progressFragment;
                if (fragment == null || !fragment.isVisible()) {
                    showDownloadProgress();
                }
                if (null != progressFragment) {
                    progressFragment.setProgress(progress, progress + "%");
                }
            } else if (state == 0) {
                hideDownloadProgress();
            }
        }
    }

    /** 用户关闭进度框后，下载继续但不再显示进度，也不自动进入制作流程。 */
    @Override
    public void onCancelled(String templateNo) {
        // The template number is not used; the download itself keeps running.
        downloadPending = true;
        hideDownloadProgress();
    }

    /** 处理收藏相关的异步消息。 */
    @Override
    public void onMessageReceived(Message msg) {
        // Messages that arrive after finish() are dropped.
        if (msg == null || isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_FAVORITE_SUCCESS:
                removeCoverOnUi();
                // The cache was already updated in the network callback, so this read picks the
                // toast text.
                String tips = (getFavoriteState() > 0) ? "收藏成功" : "取消收藏";
                showToast(tips);
                if (null != favoriteView) {
                    favoriteView.setSelected(getFavoriteState() > 0);
                }
                break;

            case MSG_FAVORITE_REFRESH:
                if (null != favoriteView) {
                    favoriteView.setSelected(getFavoriteState() > 0);
                }
                break;
            case MSG_FAVORITE_FAILED:
                removeCoverOnUi();
                showObjectToast(msg.obj);
                break;
            default:
                break;
        }
    }

    /** Activity 结果先交给 WebView 回调处理。 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean processed = false;
        if (webClient != null) {
            processed = webClient.handleActivityResult(requestCode, resultCode, intent);
        }
        // Only results the WebView callback does not claim reach the base class.
        if (!processed) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_web_back) {
            finish();
        } else if (viewId == R.id.create_layout) {
            onCreateButtonClick();
        } else if (viewId == R.id.txt_template_favorite) {
            //收藏
            toggleFavorite();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remembered so onUserChanged can notice a change of account.
        userAccount = Account.getUserId();
        cmdHelper.setListener(jsBridge);
        final SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(this);
        jsBridge.setPrefs(perf);

        // Saved state wins over the launch extras; onSaveInstanceState writes the same keys.
        Bundle intentArgs = (savedInstanceState==null)?(getIntent().getExtras()):(savedInstanceState);
        // readIntentArgs may already have opened an editor; either way the page closes before any
        // layout is set.
        if(!readIntentArgs(intentArgs)){
            finish();
            return;
        }

        setContentView(R.layout.activity_web_view_mould);
        webContainer = (RelativeLayout) findViewById(R.id.web_container);
        // Built with the application context and added by code to webContainer, the container that
        // onDestroy passes to WebViewHelper.destroyWebView.
        webView = new WebView(getApplicationContext());
        int padding = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        // Bottom padding as tall as the bottom bar keeps page content from sitting under it.
        webView.setPadding(0, 0, 0, padding);

        webContainer.addView(webView, webLayoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Views must be bound before setupViews, which sets listeners and visibility on them.
        bindViews();
        jsBridge.setWebView(webView);
        initWebView();
        setupViews();

        loadUrl(templateUrl);
        registerActionReceiver();
        //获取模板数据
        if ((mouldItem == null)&&(isMouldProduct() || isNameCardProduct()) ) {
            loadMouldItem(templateId, false);
        }
        if ((templateDetail == null) && isTextAlbumProduct()) {
            loadTemplateDetail(templateId, false);
        }
        if (isMvAlbumProduct()) {
            loadProductDetail();
        } else if (isNameCardProduct()) {
            MainHelper.getInstance().loadProductDetail();
        }
        //获取模板私有数据
        if (isBookProduct() && (customProp == null)&&(null == printSize)&& !TextUtils.isEmpty(templateId)) {
            loadTemplateNetModel(templateId, false);
        }
        if (isBookProduct()) {
            // A book with a SKU refreshes the full favorite list; one without only looks up this
            // template's status.
            if (skuId > 0L) {
                loadFavoriteStatus();
            } else {
                downloadTemplate();
            }
        } else {
            loadFavoriteStatus();
        }
        // Users who are not fully registered see an interstitial ad on entry when the launch rank
        // is 0 or less.
        if (!AccountManager.getInstance().isFullyRegistered() && templateVipRank <= 0) {
            //注册广告监听器
            rewardAd = AppConstants.getWelcomeAd();
            if (rewardAd != null) {
                rewardAd.showInterstitial(this, adListener);
            }
        }
    }

    private void loadFavoriteStatus() {
        String uid = Account.getUserId();
        // Skipped for anonymous users, for an empty type and for the tuwen type.
        if (TextUtils.isEmpty(uid)
                ||TextUtils.isEmpty(productType)
                || AppConstants.isTuwenType(productType)) {
            return;
        }

        TemplateFavoriteManager.getInstance().refreshFavoriteTemplates(productType, skuId, false);
    }

    /** 从 Intent 参数或保存的状态中恢复产品、模板、规格等上下文。 */
    private boolean readIntentArgs(Bundle intentArgs){
        // A null bundle makes onCreate finish.
        if(null == intentArgs)
            return false;
        productType = intentArgs.getString("KEY_PRODUCT_TYPE");

        productId = intentArgs.getLong("KEY_PRODUCT_ID");
        skuId = intentArgs.getLong(KEY_SKU_ID);
        fromMain = intentArgs.getBoolean(KEY_FROM_MAIN);
        // A print size can exist only in saved state, written by onSaveInstanceState.
        printSize = intentArgs.getParcelable("PRINT_SIZE_TYPE");

        // Each type reads its own extras; a false return makes onCreate finish.
        if (isMouldProduct()) {
            // A parcelled item supplies URL and ID, so onCreate needs no detail request.
            mouldItem = intentArgs.getParcelable(KEY_ALBUM_MOULD);
            if (null == mouldItem) {
                templateUrl = intentArgs.getString(KEY_TEMPLATE_URL);
                templateId = intentArgs.getString(KEY_TEMPLATE_ID);
            } else {
                templateUrl = mouldItem.getTemplateUrl();
                templateId = mouldItem.getTemplateId();
            }
            if (TextUtils.isEmpty(templateId)) {
                showToast("数据错误!");
                //模板ID错误
                return false;
            }
        } else if (isMvAlbumProduct() || isTextAlbumProduct()) {
            templateUrl = intentArgs.getString(KEY_TEMPLATE_URL);
            templateId = intentArgs.getString(KEY_TEMPLATE_ID);
            templateVipRank = intentArgs.getInt(KEY_TEMPLATE_VIP_RANK);
            templateDetail = intentArgs.getParcelable(KEY_TEXT_ALBUM_TEMPLATE);
            if (TextUtils.isEmpty(templateId)) {
                //模板ID错误
                showToast("数据错误!");
                return false;
            }
        }else if (isBookProduct()) {
            customProp = intentArgs.getParcelable(KEY_CUSTOM_PROPS);
            templateUrl = intentArgs.getString(KEY_TEMPLATE_URL);
            templateId = intentArgs.getString(KEY_TEMPLATE_ID);
            templateCode = intentArgs.getString("TEMPLATE_ID");
            // Without custom props, a missing SKU (0 or less) falls back to the default book size;
            // with a SKU, onCreate fetches the props instead.
            if ((customProp == null)&& (needsDefaultSize()||(0L>=skuId))) {
                printSize = CustomSize.BookSize;
            }
            if (TextUtils.isEmpty(templateUrl) && TextUtils.isEmpty(templateId)) {
                showToast("数据错误!");
                //模板ID错误
                return false;
            }
            if (TextUtils.isEmpty(templateUrl) && !TextUtils.isEmpty(templateId)) {
                // An ID without a URL skips the preview and goes straight to book editing;
                // returning false closes this page.
                openBookEdit();
                return false;
            }
        }else if (isCardProduct()) {
            templateUrl = intentArgs.getString(KEY_TEMPLATE_URL);
            templateId = intentArgs.getString(KEY_TEMPLATE_ID);
            if (TextUtils.isEmpty(templateUrl) && TextUtils.isEmpty(templateId)) {
                showToast("数据错误!");
                //模板ID错误
                return false;
            }
            if (TextUtils.isEmpty(templateUrl) && !TextUtils.isEmpty(templateId)) {
                // A card ID without a URL goes straight to the card preview, and this page closes.
                openCardPreview();
                return false;
            }
        }else if (isNameCardProduct()){
            templateUrl = intentArgs.getString(KEY_TEMPLATE_URL);
            // Reads the SKU again from the same key already read above.
            skuId = intentArgs.getLong(KEY_SKU_ID);
            templateId = intentArgs.getString(KEY_TEMPLATE_ID);
            if (TextUtils.isEmpty(templateUrl)) {
                showToast("数据错误!");
                //模板ID错误
                return false;
            }
        }
        return true;
    }

    /** 绑定页面控件。 */
    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.btn_web_back);
        progressBar = (ProgressBar) findViewById(R.id.web_progress_bar);

        createLayout = findViewById(R.id.create_layout);

        bottomLeftLayout = findViewById(R.id.ll_bottom_left);
        rankText = (TextView) findViewById(R.id.txt_template_rank);
        rankSpace = findViewById(R.id.space_template_rank);

        favoriteView = findViewById(R.id.txt_template_favorite);
        favoriteSpace = findViewById(R.id.space_template_favorite);
        // Applied to the back button after binding.
        applyTopPadding(backButton);
    }

    /** 初始化 WebView 基础设置。 */
    private void initWebView() {
        WebViewHelper.initWebViewSetting(webView, webClient);
    }
    private void setupViews() {
        backButton.setOnClickListener(this);
        createLayout.setOnClickListener(this);
        favoriteView.setOnClickListener(this);
        rankText.setOnClickListener(this);

        // Per-type bottom bar: books hide the rank; the music-album and text-album types show rank
        // and favorite; the isNameCardProduct and tuwen types show rank only; the card type hides
        // the left part; any other type hides the favorite button.
        if (isBookProduct()) {
            rankText.setVisibility(View.GONE);
            rankSpace.setVisibility(View.GONE);
            if (isBookWithUrlOnly()) {
                ((TextView) findViewById(R.id.txt_create)).setText("去制作");
            } else if (isBookProduct()) {
                ((TextView) findViewById(R.id.txt_create)).setText("开始制作");
            }
        } else if (isMouldProduct() || isTextAlbumProduct()) {
            updateRankText();
        } else if (isNameCardProduct() || isMvAlbumProduct()) {
            favoriteView.setVisibility(View.GONE);
            favoriteSpace.setVisibility(View.GONE);
            updateRankText();
        } else if (isCardProduct()) {
            bottomLeftLayout.setVisibility(View.GONE);
        } else {
            favoriteView.setVisibility(View.GONE);
            favoriteSpace.setVisibility(View.GONE);
        }

        if (null != favoriteView) {
            favoriteView.setSelected(getFavoriteState() > 0);
        }
        // Gives the client the fullWebViewLayout container for full-screen page content.
        webClient.attachFullScreenView(webView, (FrameLayout) findViewById(R.id.fullWebViewLayout));
    }

    /**
     * 检查存储空间后下载模板。
     */
    private void downloadTemplateBook(final TemplateItem template) {
        //本次需要下载的模板大小
        long size = template.getFileSize();
        // Reserves 2.5 times the file size in MB, at least 30: a 20 MB template needs 50 MB free,
        // while an 8 MB one gives 20, which is raised to 30.
        int sizeM = (int)(size * 2.5 / 1024.0 / 1024.0);
        if (sizeM<=30) {
            sizeM = 30;
        }
        if (!checkStorageSpace(sizeM)) {
            return;
        }

        // Progress and results come back through DownloadCallback, which forwards them to
        // notifyDownloadState.
        TemplateManager.getInstance().startDownload(template.getTemplateId(), new DownloadCallback(template));
    }
    /**
     * Maps download events onto status codes for notifyDownloadState: prepared and progress become
     * 2, finished becomes 1 at 100, and failures become 0, with a toast when a message is given.
     */
    private class DownloadCallback implements TemplateManager.DownloadCallback {

        private TemplateItem template;

        DownloadCallback(TemplateItem template){
            this.template = template;
        }

        private void onDownloadFinished(String templateId, String message) {
            notifyDownloadState(template, templateId, 0, 0);

            if (TextUtils.isEmpty(message))
                return;
            showToast(message);
        }
        //模板下载进度
        @Override
        public void onProgress(String templateId, int value, String message) {
            AppConstants.logError(TAG, "percent:" + value);
            notifyDownloadState(template, templateId, 2, value);
        }

        @Override
        public void onFontStatus(String templateId, String message) {
        }

        @Override
        public void onBusy(String templateId, String message) {
            showToast(message);
        }

        @Override
        public void onPrepared(String templateId) {
            notifyDownloadState(template, templateId, 2, 0);
        }

        @Override
        public void onFontDone(String templateId, String message) {
        }

        @Override
        public void onFontFailed(String templateId, String message, String title) {
            // A font failure is handled like a download failure but shows the title instead of the
            // message.
            onDownloadFinished(templateId, title);
        }

        @Override
        public void onFailed(String templateId, String message) {
            onDownloadFinished(templateId, message);
        }

        @Override
        public void onUnzipped(String templateId) {
        }

        @Override
        public void onFinished(String templateId) {
            notifyDownloadState(template, templateId, 1, 100);
        }

    }
    /**
     * Unlike showDownloadProgress, this commits while allowing state loss, yet it still returns
     * early once state is saved.
     */
    private void hideDownloadProgress() {
        final String tag = CustomProgressDialog.class.getName();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }
        progressFragment = (CustomProgressDialog) fragmentManager.findFragmentByTag(tag);
        if (null != progressFragment && progressFragment.isVisible()) {
            fragmentManager.beginTransaction().hide(progressFragment).commitAllowingStateLoss();
        }
    }

    /** 注销广播、销毁 WebView 并释放广告。 */
    @Override
    protected void onDestroy() {
        // The receiver goes first so no broadcast reaches the page while it is being torn down.
        unregisterActionReceiver();
        WebViewHelper.destroyWebView(webView, webContainer);
        // Clearing the field makes the null checks in callbacks stop any use of the destroyed
        // view.
        webView = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (null != rewardAd) {
            rewardAd.close();
            rewardAd = null;
        }
        super.onDestroy();
    }

    /** 注销广播。 */
    private void unregisterActionReceiver() {
        if (null == actionReceiver)
            return;
        BroadcastHelper.unregister(this, actionReceiver);
        actionReceiver = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes only when the inherited mBackPressed flag was set. The flag is
                // cleared on every back key-up, and the event is always consumed.
                boolean cur = mBackPressed;
                mBackPressed = false;
                if (cur) {
                    finish();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys adjust the music stream, show the system volume UI and play a
                // feedback sound.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Music and the WebView are paused only if onResume ran; resumed is then cleared so page
        // music commands turn into pause.
        if (resumed && (webView != null)) {
            CmdHelper.App2Js.pauseMusic(webView);
            webView.onPause();
        }
        resumed = false;
        // For types that WorksItem.isPrintableNo accepts, keep-screen-on is dropped here and added
        // again in onResume.
        if (WorksItem.isPrintableNo(productType)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        if (null != webView) {
            webView.onResume();
        }
        // Page music resumes 200 ms later through uiHandler.
        uiHandler.postDelayed(this::notifyJsResume, 200);

        if (WorksItem.isPrintableNo(productType)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** 保存当前可序列化上下文，便于页面异常恢复。 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the same keys readIntentArgs reads, plus PRINT_SIZE_TYPE, so a rebuilt page takes
        // the same branch without new lookups for data already held.
        outState.putParcelable(KEY_CUSTOM_PROPS, customProp);
        outState.putParcelable(KEY_ALBUM_MOULD, mouldItem);
        outState.putString("KEY_PRODUCT_TYPE", productType);

        outState.putLong("KEY_PRODUCT_ID", productId);
        outState.putString(KEY_TEMPLATE_URL, templateUrl);
        outState.putString(KEY_TEMPLATE_ID, templateId);
        outState.putLong(KEY_SKU_ID, skuId);
        outState.putBoolean(KEY_FROM_MAIN, fromMain);
        outState.putString("TEMPLATE_ID", templateCode);
        outState.putInt(KEY_TEMPLATE_VIP_RANK, templateVipRank);
        outState.putParcelable(KEY_TEXT_ALBUM_TEMPLATE, templateDetail);

        outState.putParcelable("PRINT_SIZE_TYPE", printSize);
        super.onSaveInstanceState(outState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User event) {
        AppConstants.logError(TAG, "onUserChanged");
        String user = Account.getUserId();
        //匿名或登录
        if (TextUtils.isEmpty(userAccount) && !TextUtils.isEmpty(user)) {
            CmdHelper.App2Js.sendUserInfo(webView, null);
            loadFavoriteStatus();
        } else if (!userAccount.equals(user)) {
            CmdHelper.App2Js.sendUserInfo(webView, null);
            loadFavoriteStatus();
        }
        userAccount = user;
    }
    @Override
    public void setupImmersiveBar() {
        hideStatusBar();
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage action) {
        // When a work of any of these kinds has been created, this preview closes.
        if ("ArticleWorksCreate".equals(action.getAction())) {
            finish();
        } else if ("MvAlbumCreated".equals(action.getAction())) {
            finish();
        } else if ("TextAlbumCreated".equals(action.getAction())) {
            finish();
        }
    }

    /** 页面 WebView 回调。 */
    private class WebClient extends WebViewHelper.WebViewCallback {
        /**
         * Set by a 404 page or a load error; the next finished page clears the WebView history and
         * resets the flag.
         */
        private boolean loadFailed;
        public WebClient(final Activity activity, int requestCode) {
            super(activity, requestCode);
        }

        private void openExternalUrl(String url, WebView view) {
            // Mail, map and phone links go to another app; a missing handler is logged.
            if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    WebViewMouldActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AppLogger.logThrowable(TAG, e);
                }
                return;
            }
            // URLs in the page's call scheme are dropped; any other link loads in this WebView.
            if (url.startsWith("kdcy-js-call://")) {
                return;
            }
            AppUtils.loadUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url) {

        }

        @Override
        public boolean shouldHandleError(String url) {
            // This 404 page text counts as an error and marks loadFailed.
            if (("404 - 找不到文件或目录。").equals(url)) {
                loadFailed = true;
                return true;
            }

            if(TextUtils.isEmpty(url)){
                return false;
            }

            // The sign parameter is removed so a signed URL can match templateUrl; only errors on
            // the template page itself are handled.
            if (url.contains("xmsign")  ) {
                url = AppUtils.stripSignParam(url);
            }

            if (url.equals(templateUrl)) {
                return true;
            }
            return false;
        }

        @Override
        public void onJsCommand(String cmd) {
            if (null != cmdHelper) {
                cmdHelper.doCmdList(cmd);
            }
        }
        //返回true,拦截链接,由页面自行处理
        @Override
        public boolean shouldOverrideUrl(final WebView view, final String url) {
            // Every navigation is intercepted and handed to openExternalUrl through uiHandler.
            if (url == null) return true;
            uiHandler.post(() -> openExternalUrl(url, view));
            return true;
        }

        @Override
        public void onLoadError() {
            // Reloads the template page and marks the failure so onPageFinished clears the
            // history.
            String url = templateUrl;
            if (TextUtils.isEmpty(url)){
                return;
            }
            if (null != webView) {
                loadFailed = true;
                WebViewMouldActivity.this.loadUrl(url);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (null == progressBar) {
                return;
            }
            if (newProgress >= 100){
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url, boolean success) {
            if (loadFailed) {
                loadFailed = false;
                if (null != webView) {
                    webView.clearHistory();
                }
            }
        }

        @Override
        public void onJsCall(String cmd, String param) {
            if (TextUtils.isEmpty(cmd)) {
                return;
            }
            if (null == webView) {
                return;
            }
            // "show" loads the given URL; "music" plays or pauses depending on whether the
            // activity is in the foreground.
            if (cmd.equalsIgnoreCase("show") && !TextUtils.isEmpty(param)) {
                WebViewMouldActivity.this.loadUrl(param);
            } else if (cmd.equalsIgnoreCase("music")) {
                //播放音乐
                if (resumed) {
                    CmdHelper.App2Js.playMusic(webView);
                } else {
                    CmdHelper.App2Js.pauseMusic(webView);
                }
            }
        }

        // 下载
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long length) {
            // Hands the download URL to another app through a view intent.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            WebViewMouldActivity.this.startActivity(intent);
        }
    }

    /**
     * True for the music-album type, which needs mouldItem and opens the picker through
     * openPicker.
     */
    private boolean isMouldProduct(){
        return AppConstants.isMusicAlbumType(productType);
    }
}
