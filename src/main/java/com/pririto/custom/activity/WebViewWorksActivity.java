/*
 * Shows one of the user's works as a web page in a WebView built in code. onCreate reads its
 * arguments from the saved state or the intent extras, which use the same keys. It then takes the
 * work from the passed item, from the process-wide cache or, failing both, from a server fetch.
 * The fetch, and a confirmed delete, report back as handler messages that onMessageReceived
 * handles on the UI thread. The page's JavaScript commands reach cmdHelper through WorksWebClient
 * and are dispatched to the anonymous CmdActionHandler. The share sheet, the works actions and the
 * delete dialog call back into this activity through the listener interfaces it implements.
 */
package com.pririto.custom.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.album.AlbumWorksActivity;
import com.pririto.custom.article.ArticleModel;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.book.BookImagesEditActivity;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.common.WebViewHelper;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.model.ReqWork;
import com.pririto.custom.record.QualitySelectFragment;
import com.pririto.custom.record.RecorderActivity;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.ShareHelper;
import com.pririto.photoprint.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 我的作品: shows one of the user's works (album, photo book, article, name card …) as its web
 * page, with the work's share sheet and the works list's actions on it (AlbumWorksActivity.getActions).
 * A work known only by its number is fetched first (api/service/getworkinfo). After publishing, or
 * on the page's 投稿 command, the work goes on to the circle selection (NormalActivity).
 */
public class WebViewWorksActivity extends BaseActivity implements View.OnClickListener,
        QualitySelectFragment.QualitySelectListener, MoreActionDialog.ShareActionListener,
        CustomDialogFragment.OnDialogButtonListener {

    /**
     * The same keys are used for the intent extras and for onSaveInstanceState, so onCreate reads
     * either bundle with one set of lookups.
     */
    private static final String WORK_NO_KEY = "EXTRA_WORK_NO";
    private static final String PRODUCT_TYPE_KEY = "EXTRA_PRODUCT_TYPE";
    private static final String WORK_ITEM_KEY = "EXTRA_WORK_ITEM";
    private static final String ACTION_KEY = "EXTRA_ACTION";
    private static final String URL_KEY = "EXTRA_URL";
    private static final String SOURCE_KEY = "EXTRA_SOURCE";
    private static final String GROUP_ID_KEY = "EXTRA_GROUP_ID";
    private static final String PUBLISH_TO_GROUP_KEY = "EXTRA_PUBLISH_TO_GROUP";

    /**
     * Request code handed to WorksWebClient when the WebView is set up.
     */
    private static final int REQUEST_WEB_CLIENT = 7301;

    /**
     * MSG_WORK_LOADED carries the fetched work. MSG_WORK_FAILED carries an error text or null, and
     * serves both a failed fetch and a failed delete. MSG_WORK_DELETED carries nothing.
     */
    private static final int MSG_WORK_LOADED = 1;
    private static final int MSG_WORK_FAILED = 2;
    private static final int MSG_WORK_DELETED = 3;

    /**
     * Works fetched by number in this process, so reopening one needs no request. clearCache
     * empties it when the app exits.
     */
    private static final Map<String, WorksItem> workCache = new HashMap<>();

    /**
     * The fetch and delete callbacks post to this handler; onMessageReceived handles the codes
     * above.
     */
    private final ActivityHolder handler = new ActivityHolder(this);
    /**
     * Parses the command JSON the page sends and calls cmdHandler; cmdHandler is kept so onDestroy
     * can release it.
     */
    private final CmdHelper cmdHelper = new CmdHelper();
    private CmdHelper.CmdActionHandler cmdHandler;

    private FrameLayout webContainer;
    private WebView webView;
    private TextView titleView;

    private String workNo;
    private String productType;
    private WorksItem work;
    private MoreActionDialog.Action action;
    /**
     * The page to show. It comes from a jumpUrl, or from the work's own URL once showWork has run,
     * and WorksWebClient compares load errors against it.
     */
    private String pageUrl;
    private int source;
    /**
     * Circle to preselect in NormalActivity; 0 when the intent did not set one.
     */
    private long groupId;
    private boolean publishToGroup;

    /**
     * Adds no task flag, so the returned intent can be started from an Activity as is; startIntent
     * adds the flag for other contexts.
     */
    public static Intent createIntent(Context context, String workNo, String productType, int source) {
        Intent intent = new Intent(context, WebViewWorksActivity.class);
        intent.putExtra(WORK_NO_KEY, workNo);
        intent.putExtra(PRODUCT_TYPE_KEY, productType);
        intent.putExtra(SOURCE_KEY, source);
        return intent;
    }

    private static void startIntent(Context context, Intent intent) {
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens a work known by its product type and number.
     */
    public static void startWithKey(Context context, String productType, String workNo) {
        if (null == context || TextUtils.isEmpty(workNo)) return;
        startIntent(context, createIntent(context, workNo, productType, 0));
    }

    /**
     * Opens a listed work, then runs the given action (e.g. the share sheet) once it is shown.
     */
    public static void start(Context context, WorksItem item, MoreActionDialog.Action action) {
        if (null == context || null == item) return;
        // The item travels as a Parcelable, so onCreate can show it without fetching it.
        Intent intent = createIntent(context, item.getWorkno(), item.getProductType(), 0);
        intent.putExtra(WORK_ITEM_KEY, item);
        intent.putExtra(ACTION_KEY, action);
        startIntent(context, intent);
    }

    /**
     * Opens a work from a page or push command; a non-empty jumpUrl is shown instead of the
     * work's own page.
     */
    public static void startWithAction(Context context, String workNo, String jumpUrl, int source,
                                       MoreActionDialog.Action action) {
        if (null == context || TextUtils.isEmpty(workNo)) return;
        // The product type is derived from the work number itself, since the caller passes only
        // the number.
        Intent intent = createIntent(context, workNo, WorksItem.productTypeFromWorkno(workNo), source);
        intent.putExtra(URL_KEY, jumpUrl);
        intent.putExtra(ACTION_KEY, action);
        startIntent(context, intent);
    }

    /**
     * Opens a work just published; when publishToGroup is set, the circle selection follows (with
     * groupId chosen when it is one).
     */
    public static void startForGroup(Context context, String workNo, long groupId, boolean publishToGroup) {
        if (null == context || TextUtils.isEmpty(workNo)) return;
        Intent intent = createIntent(context, workNo, WorksItem.productTypeFromWorkno(workNo), 0);
        intent.putExtra(GROUP_ID_KEY, groupId);
        intent.putExtra(PUBLISH_TO_GROUP_KEY, publishToGroup);
        startIntent(context, intent);
    }

    public static void clearCache() {
        // Every read and write of workCache locks on the map itself.
        synchronized (workCache) {
            workCache.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity reads its saved state; a fresh one reads its intent extras. Neither
        // present means nothing to show.
        Bundle args = null == savedInstanceState ? getIntent().getExtras() : savedInstanceState;
        if (null == args) {
            finish();
            return;
        }
        workNo = args.getString(WORK_NO_KEY);
        productType = args.getString(PRODUCT_TYPE_KEY);
        work = args.getParcelable(WORK_ITEM_KEY);
        action = args.getParcelable(ACTION_KEY);
        pageUrl = args.getString(URL_KEY);
        source = args.getInt(SOURCE_KEY);
        groupId = args.getLong(GROUP_ID_KEY);
        publishToGroup = args.getBoolean(PUBLISH_TO_GROUP_KEY);
        // A caller that passed only an item still gets its number from that item.
        if (TextUtils.isEmpty(workNo) && null != work) {
            workNo = work.getWorkno();
        }
        // Without a number the work can neither be looked up nor fetched, so the screen closes
        // before any view is set up.
        if (TextUtils.isEmpty(workNo)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_web_view_works);
        titleView = findViewById(R.id.txt_works_title);
        webContainer = findViewById(R.id.works_web_container);
        findViewById(R.id.img_works_back).setOnClickListener(this);
        findViewById(R.id.img_works_more).setOnClickListener(this);

        // Built on the application context and added in code, so onDestroy can take it out of
        // webContainer through WebViewHelper.destroyWebView.
        webView = new WebView(getApplicationContext());
        webContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Maps the page's commands to this screen. 投稿 opens the circle selection, 换图 opens the
        // book photo editor, 编辑 opens the editor, and 录屏 opens the quality picker.
        cmdHandler = new CmdHelper.CmdActionHandler(this, source) {
            @Override
            public void onSubmitWork(String no) {
                contributeToGroup();
            }

            @Override
            public void onReplacePic(String no) {
                // A book's page asks to replace its photos: the book's template and SKU come from the work.
                if (null != work) {
                    // Does nothing while the work is still being fetched, because the template and
                    // SKU come from it.
                    BookImagesEditActivity.start(WebViewWorksActivity.this, no, work.getTemplateNo(), work.getSkuId());
                }
            }

            @Override
            public void onEditWork(String no) {
                WebViewActivity.editWork(WebViewWorksActivity.this, no);
            }

            @Override
            public void onScreenRecord(String recordUrl, String workMusic) {
                if (TextUtils.isEmpty(recordUrl)) return;
                // The last quality chosen is stored under this key by onConfirm, so the picker
                // starts from it; QUALITY_NORMAL is used until one is saved.
                int quality = prefs.getInt(TipPreferences.RECORDER_QUALITY_VALUE_KEY, QualitySelectFragment.QUALITY_NORMAL);
                QualitySelectFragment.newInstance(recordUrl, workMusic, quality)
                        .show(getSupportFragmentManager(), QualitySelectFragment.class.getName());
            }
        }.setWebView(webView).setPrefs(prefs);
        cmdHelper.setListener(cmdHandler);
        WebViewHelper.initWebViewSetting(webView, new WorksWebClient(this, REQUEST_WEB_CLIENT));

        // Lookup order: the item passed in, then the cache under workNo, then a server fetch. A
        // cached work skips the request entirely.
        if (null == work) {
            synchronized (workCache) {
                work = workCache.get(workNo);
            }
        }
        if (null != work) {
            showWork();
        } else {
            loadWork();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The share action and the publish flag are not written, so a recreated screen opens
        // neither the share sheet nor the circle selection again.
        outState.putString(WORK_NO_KEY, workNo);
        outState.putString(PRODUCT_TYPE_KEY, productType);
        outState.putParcelable(WORK_ITEM_KEY, work);
        outState.putString(URL_KEY, pageUrl);
        outState.putInt(SOURCE_KEY, source);
        outState.putLong(GROUP_ID_KEY, groupId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Both may be null when onCreate finished early for lack of a work number.
        if (null != cmdHandler) {
            cmdHandler.onDestroy();
        }
        if (null != webView) {
            WebViewHelper.destroyWebView(webView, webContainer);
            // Cleared so that onBackPressed's null check skips a destroyed view.
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's own history and leaves the screen only when there is none.
        if (null != webView && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_works_back) {
            onBackPressed();
        } else if (id == R.id.img_works_more) {
            showShareSheet();
        }
    }

    private void loadWork() {
        // The fetch needs a user id; without one the login screen opens and this one closes.
        String userId = Account.getUserId();
        if (TextUtils.isEmpty(userId)) {
            goLogin();
            finish();
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            // With no network only a toast is shown, and the page stays blank with no retry.
            showNoNetworkToast();
            return;
        }
        showDefaultCover();
        ApiService api = new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build().create(ApiService.class);
        // The request is keyed by user id and work number; a reply counts only when it is a
        // success and has data.
        api.getMyWorkInfo(new ReqWork(userId, workNo)).enqueue(new Callback<ResultData<ArticleModel>>() {
            @Override
            public void onFailure(@NonNull Call<ResultData<ArticleModel>> call, @NonNull Throwable t) {
                Message.obtain(handler, MSG_WORK_FAILED, null).sendToTarget();
            }

            @Override
            public void onResponse(@NonNull Call<ResultData<ArticleModel>> call, @NonNull Response<ResultData<ArticleModel>> response) {
                ResultData<ArticleModel> result = response.body();
                if (null != result && result.isSuccess() && null != result.data) {
                    Message.obtain(handler, MSG_WORK_LOADED, result.data).sendToTarget();
                } else {
                    // A failed reply shows the server's description; a missing body falls back to
                    // the generic text in onMessageReceived.
                    Message.obtain(handler, MSG_WORK_FAILED, null != result ? result.getResultDesc() : null).sendToTarget();
                }
            }
        });
    }

    private void showWork() {
        // The title is set only when the work has one, so otherwise the layout's text stays.
        if (null != work && !TextUtils.isEmpty(work.getTitle())) {
            titleView.setText(work.getTitle());
        }
        // A jumpUrl passed to startWithAction wins over the work's own URL. Example: jumpUrl empty
        // and workurl set, so workurl is loaded.
        String url = !TextUtils.isEmpty(pageUrl) ? pageUrl : (null != work ? work.getWorkurl() : null);
        if (TextUtils.isEmpty(url)) {
            showToast("作品地址错误!");
            return;
        }
        // Kept so WorksWebClient.shouldHandleError can match the failing page and the saved state
        // keeps the same page.
        pageUrl = url;
        AppUtils.loadUrl(webView, url);

        // Only the MORE_ACTION_NAME action opens the share sheet here. It is cleared first, so a
        // later showWork does not open the sheet again.
        if (null != action && MoreActionDialog.MORE_ACTION_NAME.equals(action.actionName)) {
            action = null;
            showShareSheet();
        }
        // once: the saved state does not keep the flag
        if (publishToGroup) {
            publishToGroup = false;
            contributeToGroup();
        }
    }

    private void showShareSheet() {
        if (null == work) {
            return;
        }
        // The share URL falls back to the work URL, and the share title falls back to the work
        // title; with neither URL there is no sheet.
        String shareUrl = TextUtils.isEmpty(work.getShareurl()) ? work.getWorkurl() : work.getShareurl();
        if (TextUtils.isEmpty(shareUrl)) {
            return;
        }
        ShareHelper.WebContent content = new ShareHelper.WebContent(work.getSharecontent(), work.getSharepic(),
                TextUtils.isEmpty(work.getSharetitle()) ? work.getTitle() : work.getSharetitle(), shareUrl, workNo, productType);
        MoreActionDialog.showWorksShare(getSupportFragmentManager(), content, productType, work);
    }

    /** The page's 录屏 command, after the video quality is chosen: the recorder records the album. */
    @Override
    public void onConfirm(String url, String musicFile, int levelMaxFs, int levelQuality, int fps, int quality) {
        // Saves the chosen quality, which onScreenRecord reads back as the picker's starting
        // value.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(TipPreferences.RECORDER_QUALITY_VALUE_KEY, quality).apply();
        // With no work loaded, the recorder gets no title and a photo count of 0.
        RecorderActivity.startRecorder(this, null == work ? null : work.getTitle(), url, musicFile, levelMaxFs, levelQuality, fps,
                null == work ? 0 : work.getPhotocount());
    }

    @Override
    public void onCancel(String url) {
    }

    @Override
    public void onVipBuy() {
        Account account = AccountManager.getInstance().getUserObject();
        // Opens the VIP page only when an account object exists and yields an intent.
        Intent intent = null == account ? null : WebViewActivity.newVipIntent(this, account.getVipUrl());
        if (null != intent) startActivity(intent);
    }

    private void contributeToGroup() {
        // groupId is 0 unless startForGroup passed one.
        NormalActivity.startWithWorks(this, work, groupId);
    }

    @Override
    public ArrayList<MoreActionDialog.ActionConfig> getActions() {
        // -1 stands in for the social state while no work is loaded.
        return AlbumWorksActivity.getActions(productType, null == work ? -1 : work.getSocialState());
    }

    /** 操作 and 换模板 are the page's own, as when the works list opens the page with them. */
    @Override
    public void onActionClick(String action, String no) {
        if (null == work || null == action) return;
        switch (action) {
            case AlbumWorksActivity.ActionDef.more:
                // These two actions are sent into the page as commands, so the page runs them
                // itself.
                CmdHelper.App2Js.sendWorksAction(webView, new MoreActionDialog.Action(MoreActionDialog.MORE_ACTION_NAME));
                break;
            case AlbumWorksActivity.ActionDef.changeTemplate:
                CmdHelper.App2Js.sendWorksAction(webView, new MoreActionDialog.Action(MoreActionDialog.CHANGE_TEMPLATE_NAME));
                break;
            case AlbumWorksActivity.ActionDef.publish:
                contributeToGroup();
                break;
            case AlbumWorksActivity.ActionDef.delete:
                // The work number rides as the dialog's second extra and comes back to onOkClicked
                // as no.
                CustomDialogFragment.showWithExtras(getSupportFragmentManager(), "删除后分享链接也将失效，是否删除?",
                        "取消", "删除", null, workNo);
                break;
            default:
                break;
        }
    }

    /** The delete is confirmed: the work goes from the server, and from the works list. */
    @Override
    public void onOkClicked(String data1, String no) {
        // Deletes the number the dialog carried, for the current user; the result comes back as a
        // handler message.
        ApiService api = new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build().create(ApiService.class);
        Map<String, Object> params = DataHelper.createParams(Account.getUserId());
        params.put("workno", no);
        api.delwork(params).enqueue(new Callback<BaseResult>() {
            @Override
            public void onFailure(@NonNull Call<BaseResult> call, @NonNull Throwable t) {
                Message.obtain(handler, MSG_WORK_FAILED, "删除失败!").sendToTarget();
            }

            @Override
            public void onResponse(@NonNull Call<BaseResult> call, @NonNull Response<BaseResult> response) {
                BaseResult result = response.body();
                boolean done = null != result && result.isSuccess();
                // Success posts MSG_WORK_DELETED. Failure posts MSG_WORK_FAILED with the server's
                // description or, without a body, 删除失败!.
                Message.obtain(handler, done ? MSG_WORK_DELETED : MSG_WORK_FAILED,
                        done ? null : null != result ? result.getResultDesc() : "删除失败!").sendToTarget();
            }
        });
    }

    @Override
    public void onCancelClicked(String data1, String data2) {
    }

    @Override
    public boolean isShareHidden(String no) {
        // Sharing is offered for every work.
        return false;
    }

    @Override
    public void onShareResult(SHARE_MEDIA platform) {
        showToast("分享成功");
    }

    @Override
    public void onShareCancel(SHARE_MEDIA platform) {
    }

    @Override
    public void onShareError(SHARE_MEDIA platform) {
    }

    @Override
    public void onCancelClick() {
    }

    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_WORK_LOADED:
                removeCoverOnUi();
                work = (WorksItem) msg.obj;
                // The fetched work may lack its number, so it takes the one this screen was opened
                // with, which is also its cache key.
                if (TextUtils.isEmpty(work.getWorkno())) {
                    work.setWorkno(workNo);
                }
                synchronized (workCache) {
                    // Cached for the rest of the process, so reopening this work skips the request
                    // until clearCache runs.
                    workCache.put(workNo, work);
                }
                showWork();
                break;
            case MSG_WORK_FAILED:
                removeCoverOnUi();
                showToast(null == msg.obj ? "获取作品失败!" : msg.obj.toString());
                break;
            case MSG_WORK_DELETED:
                showToastLong("删除成功");
                // The item is marked deleted before it is posted with the AlbumWorksUpdated event,
                // so receivers can drop it; then the screen closes.
                work.setIsDelete(1);
                EventMessage.postActionWithData("AlbumWorksUpdated", work);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Inner class, so it reads pageUrl and reaches cmdHelper and the activity's toasts.
     */
    private class WorksWebClient extends WebViewHelper.WebViewCallback {
        WorksWebClient(Activity activity, int requestCode) {
            super(activity, requestCode);
        }

        @Override
        public void onPageStarted(WebView view, String url) {
        }

        @Override
        public boolean shouldHandleError(String urlOrTitle) {
            // Only a failure whose URL or title equals the work's page URL is handled. A failing
            // image on that page, for example, has a different URL and gets no toast.
            return !TextUtils.isEmpty(urlOrTitle) && urlOrTitle.equals(pageUrl);
        }

        @Override
        public void onLoadError() {
            showToast("作品加载失败!");
        }

        @Override
        public void onJsCommand(String json) {
            // Every command the page sends goes through cmdHelper to cmdHandler.
            cmdHelper.doCmdList(json);
        }

        @Override
        public boolean shouldOverrideUrl(WebView view, String url) {
            if (null == url) return true;
            // These schemes open in a matching app. When none exists, the exception is caught and
            // logged, and the URL is still reported as handled.
            if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Any other URL is left for the WebView to load.
            return false;
        }
    }
}
