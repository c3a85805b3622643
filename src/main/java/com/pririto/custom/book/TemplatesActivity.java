/*
 * Shows one of three photo-book grids, chosen by a launch extra: the signed-in user's works, the
 * server's templates for one SKU, or a gallery of sample works. onCreate reads the extras or the
 * saved state, rejects a bad mode, sets the grid up with that mode's adapter and calls loadData.
 * Each Retrofit call posts a MSG_ code with its payload to a handler, and onMessageReceived
 * applies it to the list, the adapters and the loading and error views. One busy flag is shared by
 * works paging, template loading and deletion, and each of these returns early while it is set;
 * the gallery uses loadingMore instead. Paging passes the last item's sort key, and 0 asks for the
 * first page.
 */
package com.pririto.custom.book;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewMouldActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.adapter.TemplateAdapter;
import com.pririto.custom.album.AlbumTemplatesActivity;
import com.pririto.custom.article.ArticleInfo;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.GridSpacingDecoration;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.main.MainHelper;
import com.pririto.custom.model.TemplateNetModel;
import com.pririto.custom.product.ProductDetail;
import com.pririto.custom.product.ProductDetailActivity;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.TemplateApiService;
import com.pririto.custom.upload.UploadService;
import com.pririto.custom.upload.UploadingActivity;
import com.pririto.custom.util.BroadcastHelper;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The mode is fixed when the activity is created and is never changed afterwards, so each mode
 * check below always gives the same answer for one instance.
 */
public class TemplatesActivity extends BaseActivity {
    private final static String TAG = TemplatesActivity.class.getSimpleName();
    public static final String[] TEST_SUFFIXES = new String[]{"_test","_test1"};

    /**
     * These keys name both the launch extras and the saved-instance entries. readArguments reads
     * them from whichever bundle onCreate hands it, so any key added to onSaveInstanceState must
     * also be read there, or it is lost after a restore.
     */
    private final static String KEY_JUMP_TO_TEMPLATE = "EXTRA_JUMP_TO_TEMPLATE";
    private final static String KEY_SHOW_TYPE = "EXTRA_SHOW_TYPE";
    private final static String KEY_SKU_ID = "EXTRA_SKU_ID";
    private final static String KEY_GOTO_CREATE = "EXTRA_GOTO_CREATE";
    private final static String KEY_CUSTOM_PROP = "EXTRA_CUSTOM_PROP";
    private final static String KEY_SKU_PV = "EXTRA_SKU_PV";
    private final static String KEY_SHOW_WORKS_AFTER_CREATE = "EXTRA_SHOW_WORKS_AFTER_CREATE";

    /**
     * 作品列表
     */
    private final static int MODE_CREATE = 1;
    /**
     * 后台定义的SKU模板列表
     */
    private final static int MODE_TEMPLATE = 2;
    /**
     * Gallery mode lists sample works taken from the related-articles endpoint, and tapping one
     * opens it in the editor. Its title bar reads as a template showcase.
     */
    private final static int MODE_ALBUM_BOOK = 3;

    /**
     * Request code passed to startLoginForResult from RefreshListener.onRefresh. onActivityResult
     * reloads the first works page when this code returns RESULT_OK.
     */
    private final static int REQUEST_LOGIN = 1;

    /**
     * Codes handled in onMessageReceived. Some handlers post further codes, so one result can
     * update the screen in several steps: for example, MSG_TEMPLATES_LOADED posts MSG_HIDE_LOADING
     * and then MSG_LIST_READY, which in turn posts MSG_HIDE_ERROR.
     */
    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;
    private static final int MSG_SHOW_ERROR = 3;
    private static final int MSG_HIDE_ERROR = 4;
    private static final int MSG_LIST_READY = 5;
    private final static int MSG_LIST_FAILED = 6;
    /**
     * The user's works list: REFRESHED replaces the list with the first page and APPENDED adds a
     * later page.
     */
    private static final int MSG_WORKS_REFRESHED = 12;
    private static final int MSG_WORKS_APPENDED = 13;
    private final static int MSG_WORKS_LOAD_FAILED = 14;
    private static final int MSG_CLEAR_WORKS = 15;
    private static final int MSG_DELETE_FAILED = 21;
    private static final int MSG_DELETE_SUCCESS = 22;
    private static final int MSG_TEMPLATES_LOADED = 31;
    private static final int MSG_TEMPLATES_FAILED = 32;
    /**
     * Gallery results: LOADED replaces moreWorks with the first page and MORE_WORKS_LOADED appends
     * a later page. MSG_WORKS_FAILED ends either request.
     */
    private static final int MSG_WORKS_LOADED = 41;
    private static final int MSG_MORE_WORKS_LOADED = 42;
    private final static int MSG_WORKS_FAILED = 43;


    /**
     * Page size sent as the count for both the works list and the gallery. A page holding fewer
     * items than this is taken as the last one: 20 items keeps paging on, 7 turns it off.
     */
    private static final int  MSG_WORKS_LIST_SIZE = 20;
    /**
     *当前的展示模式，1-用户作品列表模式，2-后台定义的SKU模板，3-模板欣赏
     */
    private int showType;

    /**
     * Read only from the key KEY_PRODUCT_ID. Neither startCreateMode nor startAlbumBookMode puts
     * that key, and onCreate closes template mode when the value is 0 or less.
     */
    private long productId;
    private long skuId;
    private String skuPv;
    /**
     * When non-null, openTemplate uses this value in place of the template's own custom prop for
     * skuId.
     */
    private ProductDetail.CustomProp customProp;
    /**
     * Template id to open on its own once the template list arrives. selectPendingTemplate sets it
     * to null after a match, so it fires once.
     */
    private String jumpToTemplate;
    /**
     * Not used here itself; it is passed to every editor and template-picker launch.
     */
    private boolean showWorksAfterCreate;
    /**
     * Consumed once in onCreate. It is set to false before the template picker opens, so the saved
     * state holds false and a restored activity does not open the picker again.
     */
    private boolean gotoCreate;


    private View loadingView;
    private View errorView;
    private View createButton;

    private PullLoadMoreRecyclerView recyclerView;

    /**
     * Only one of the three adapters is attached to the grid, picked by mode in bindListeners.
     * moreWorks holds the items shown by the gallery adapter.
     */
    private final TemplateAdapter templateAdapter = new TemplateAdapter("photobook");
    private final WorksAdapter worksAdapter = new WorksAdapter();
    private final GalleryAdapter moreWorksAdapter = new GalleryAdapter();
    private final List<WorksItem> moreWorks = new ArrayList<>();

    /**
     * Set when the upload service connects and set to null in onDestroy. MSG_DELETE_SUCCESS checks
     * it for null before using it, because a delete can finish before the service connects.
     */
    private UploadService.LocalBinder uploadService;

    /**
     * Stays null until the first MSG_LIST_READY. selectPendingTemplate returns early while it is
     * null or empty.
     */
    private ArrayList<TemplateItem> templateList;

    private int itemSpacing;
    private SharedPreferences preferences;

    /**
     * Broadcast action sent by sendUpdateBroadcast. Only create mode registers a receiver for it.
     */
    private final static String ACTION_UPDATE_BOOKS = "UPDATE_BOOKS_ACTION";
    private final static String KEY_UPDATE_UPLOAD_ID = "UPDATE_BOOKS_SUCCESS_UPLOAD_ID";

    /**
     * 用户的作品列表
     */
    protected BroadcastReceiver updateReceiver=null;
    /**
     * Registered in album and template modes, while updateReceiver is registered only in create
     * mode. onDestroy passes both to unregister, so in each mode one of them is null.
     */
    private BroadcastReceiver exitReceiver=null;

    /**
     * 当前的作品列表
     */
    private final ArrayList<WorksItem> works = new ArrayList<>();
    /**
     * Messages posted to this handler are delivered to onMessageReceived. The request methods make
     * a new holder for their own callbacks and post through that one.
     */
    private Handler handler = new BaseActivity.ActivityHolder(this);
    /**
     * Shared guard for loadWorksPage, loadSkuTemplates, refreshTemplates and deleteBook. It is set
     * just before a request is sent and cleared as the first step of both Retrofit callbacks, so a
     * failed request never leaves it set.
     */
    private boolean busy = false;

    private TemplateApiService api;

    private String userId;
    /**
     * Set when a cover-change event arrives while the activity is not active. onResume clears it
     * and reloads the first works page.
     */
    private boolean needRefresh;
    /**
     * Guards gallery requests only. The MSG_WORKS_LOADED, MSG_MORE_WORKS_LOADED and
     * MSG_WORKS_FAILED handlers clear it, and the early returns in loadProductWorks never set it.
     */
    private boolean loadingMore;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.logVerbose(TAG, "onCreate");


        // The photo-book product id is a global and must be positive. If it is not, the main page
        // is requested and the activity closes before any view is set up.
        if (0L >= AppConstants.photoBookProductId) {
            MainHelper.requestMainPage(null);
            finish();
            return;
        }
        // Saved state is read ahead of the intent, so a restored activity gets back its mode and
        // the gotoCreate value it had already cleared.
        readArguments(null!=savedInstanceState ? savedInstanceState : getIntent().getExtras());

        // A missing KEY_SHOW_TYPE reads as 0, which matches no mode and ends here.
        if (!isCreateMode() && !isTemplateMode() && !isAlbumMode()) {
            showToast("数据错误");
            finish();
            return;
        }
        // Template mode needs both ids: productId is used when opening the editor and skuId
        // selects the templates to load.
        if (isTemplateMode() && (productId<=0||skuId<=0)) {
            showToast("数据错误");
            finish();
            return;
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_templates);

        userId = Account.getUserId();
        setupTitleBar();
        setupList();
        bindListeners();

        // Create mode listens for the update action sent by sendUpdateBroadcast. The other two
        // modes register for the exit action, which closes this screen along with the rest of that
        // flow.
        if (isCreateMode()) {
            registerUpdateReceiver();
        } else if (isAlbumMode()){
            exitReceiver = BroadcastHelper.register(this, BroadcastHelper.LocalAction.EXIT_ALBUMBOOK);
        } else if (isTemplateMode()) {
            exitReceiver = BroadcastHelper.register(this, BroadcastHelper.LocalAction.EXIT_ALBUMBOOK);
        }

        // The guide is tied to a key and a version of 1, so it is shown once per install until
        // that version number changes.
        if (isCreateMode()) {
            int spacing = getResources().getDimensionPixelSize(R.dimen.space_3);
            TipPreferences.showGuideIfNotShown(this, preferences, createButton, "CREATE_BOOK_TIP_VERSION", 1, spacing, null, false);
        }

        // The first page starts loading before any picker opens, so the list is already filled
        // when the user comes back.
        loadData();

        // Every condition must hold. skuPv is only checked for being non-empty and is not passed
        // on, while skuId is.
        if (gotoCreate && skuId > 0 && !TextUtils.isEmpty(skuPv) && isCreateMode()) {
            gotoCreate = false;
            AlbumTemplatesActivity.launchWithSku(this,"photobook",skuId,null,showWorksAfterCreate);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding happens in onStart and unbinding in onDestroy. serviceConnection stores the
        // binder in uploadService once it connects.
        bindUploadService(serviceConnection);
    }

    @Override
    protected void onResume() {
        AppConstants.logVerbose(TAG, "onResume");
        super.onResume();

        // BApp.needRefreshWorks is a global flag that MSG_WORKS_REFRESHED clears, and needRefresh
        // is this instance's flag. Either one triggers a first-page reload on resume, but only in
        // create mode.
        if (isCreateMode() && (BApp.needRefreshWorks || needRefresh)) {
            needRefresh = false;
            if (TextUtils.isEmpty(userId)) {
                userId = Account.getUserId();
            }
            loadWorksPage(0);
        }
    }

    @Override
    protected void onPause() {
        AppConstants.logVerbose(TAG, "onPause");
        super.onPause();

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Writes every field that readArguments reads, under the same keys, so a restore rebuilds
        // the same mode and launch options.
        outState.putLong("KEY_PRODUCT_ID", productId);
        outState.putParcelable(KEY_CUSTOM_PROP, customProp);
        outState.putLong(KEY_SKU_ID, skuId);
        outState.putInt(KEY_SHOW_TYPE, showType);
        outState.putString(KEY_SKU_PV, skuPv);
        outState.putBoolean(KEY_GOTO_CREATE, gotoCreate);
        outState.putString(KEY_JUMP_TO_TEMPLATE, jumpToTemplate);
        outState.putBoolean(KEY_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Both receivers are unregistered before the service is unbound. uploadService is then set
        // to null so a late MSG_DELETE_SUCCESS skips the service call.
        BroadcastHelper.unregister(this,exitReceiver);
        BroadcastHelper.unregister(this,updateReceiver);
        unbindUploadService(serviceConnection);
        uploadService = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppConstants.logVerbose(TAG, "onActivityResult");
        // After a successful login, userId is read again and the first page is reloaded. Any other
        // result goes to the superclass.
        if (REQUEST_LOGIN==requestCode && RESULT_OK==resultCode) {
            userId = Account.getUserId();
            loadWorksPage(0);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // mBackPressed is kept outside this class. It is read and cleared on every key-up, so only
        // a release that comes with the flag set finishes the screen, and the back key is consumed
        // either way.
        boolean back = keyCode == KeyEvent.KEYCODE_BACK;
        boolean flag = mBackPressed;
        mBackPressed = false;
        if (back) {
           if (flag) {
               finishWithBack();
            }

            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Messages that arrive while the activity is finishing are dropped, so they never touch
        // views that are being torn down.
        if (null==msg || isFinishing()) {
            return;
        }
        // Reset for every message. Only the two works-list cases set it, from the size of the page
        // that arrived.
        boolean hasMore = false;
        switch (msg.what) {
            // Templates that are already shown stay visible and only a toast appears; the error
            // view is shown only when there is nothing in the list.
            case MSG_LIST_FAILED:
                recyclerView.setRefreshing(false);
                showToast("获取模板列表失败!");
                if (null != templateList && templateList.size() > 0) {
                    handler.sendEmptyMessage(MSG_HIDE_ERROR);
                } else {
                    handler.sendEmptyMessage(MSG_SHOW_ERROR);
                }
                break;
            // Ends a gallery request. The server's description, when given, is shown as the toast.
            case MSG_WORKS_FAILED:
                loadingMore = false;
                recyclerView.setPullLoadMoreCompleted();

                Object obj = msg.obj;
                showToast(null==obj ? "出错了" : obj.toString());
                break;
            // Hides the spinner first, then goes through the same failure path as MSG_LIST_FAILED.
            case MSG_TEMPLATES_FAILED:
                handler.sendEmptyMessage(MSG_HIDE_LOADING);

                handler.sendEmptyMessage(MSG_LIST_FAILED);
                break;
            // The network models are turned into editor items here, on the main thread. Any
            // exception thrown by toEditModels or the merge is treated as a list failure.
            case MSG_TEMPLATES_LOADED:
                handler.sendEmptyMessage(MSG_HIDE_LOADING);
                List<TemplateNetModel> models = (List<TemplateNetModel>) msg.obj;
                try {
                    ArrayList<TemplateItem> templates = toEditModels(models);
                    Message.obtain(handler, MSG_LIST_READY, templates).sendToTarget();
                } catch (Exception e) {
                    AppLogger.printThrowable(e);
                    handler.sendEmptyMessage(MSG_LIST_FAILED);
                }
                break;
            // The adapter is filled before selectPendingTemplate runs, because that method reads
            // templateList to find the template to open on its own.
            case MSG_LIST_READY:
                if (null==recyclerView) {
                    return;
                }
                recyclerView.setRefreshing(false);
                templateList = (ArrayList<TemplateItem>) msg.obj;
                templateAdapter.setTemplates(templateList);
                templateAdapter.notifyDataSetChanged();
                handler.sendEmptyMessage(MSG_HIDE_ERROR);
                selectPendingTemplate();
                break;
            case MSG_SHOW_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                break;
            case MSG_HIDE_LOADING:
                loadingView.setVisibility(View.GONE);
                break;
            case MSG_SHOW_ERROR:
                errorView.setVisibility(View.VISIBLE);
                break;
            case MSG_HIDE_ERROR:
                errorView.setVisibility(View.GONE);
                break;
            // Posted when no user is signed in. It empties the works list and shows the tip that
            // starts creating a book.
            case MSG_CLEAR_WORKS:
                recyclerView.setRefreshing(false);
                works.clear();
                worksAdapter.notifyDataSetChanged();
                updateEmptyTip();
                handler.sendEmptyMessage(MSG_HIDE_ERROR);
                break;
            case MSG_DELETE_FAILED:
                if (null!=msg.obj) {
                    showToast("作品删除失败:"+msg.obj);
                } else {
                    showToast("作品删除失败");
                }
                break;
            // msg.obj is the work number sent by deleteBook. The work is removed from the upload
            // service by that number and then from the adapter, without loading the list again.
            case MSG_DELETE_SUCCESS:
                showToast("作品删除成功");
                String workNo = (String) msg.obj;
                if (null!=uploadService && null!=workNo) {
                    uploadService.getService().deleteAppById(workNo);
                }
                if (isCreateMode()) {
                    worksAdapter.removeItem(workNo);
                    updateEmptyTip();
                }
                break;
            // Clearing the global refresh flag here keeps onResume from reloading again. A null or
            // empty page leaves the list empty and turns paging off.
            case MSG_WORKS_REFRESHED:
                BApp.needRefreshWorks = false;
                if (null!=recyclerView) {
                    recyclerView.setRefreshing(false);
                }
                works.clear();
                Object array = msg.obj;
                if (null != array) {
                    ArrayList<WorksItem> list = (ArrayList<WorksItem>) array;
                    if (!list.isEmpty()) {
                        // A full page (20 items) means another page may follow; 19 or fewer ends
                        // paging.
                        if (list.size() >= MSG_WORKS_LIST_SIZE) {
                            hasMore = true;
                        }
                        works.addAll(list);
                    }
                }
                worksAdapter.setItems(works);
                worksAdapter.notifyDataSetChanged();
                if (null != recyclerView) {
                    recyclerView.setHasMore(hasMore);
                }
                updateEmptyTip();
                handler.sendEmptyMessage(MSG_HIDE_ERROR);
                break;
            // Only the spinner that matches the current gesture is stopped. A description in
            // msg.obj is not shown here.
            case MSG_WORKS_LOAD_FAILED:
                if (null != recyclerView && recyclerView.isLoadMore()) {
                    recyclerView.setPullLoadMoreCompleted();
                } else if (null != recyclerView && recyclerView.isRefresh()) {
                    recyclerView.setRefreshing(false);
                }
                showToast("获取失败!");
                break;
            // An empty or short page sets hasMore to false, so the pull-to-load footer stops
            // asking for more.
            case MSG_WORKS_APPENDED:
                if (null != recyclerView) {
                    recyclerView.setPullLoadMoreCompleted();
                }

                Object obj2 = msg.obj;
                if (null!=obj2) {
                    ArrayList<WorksItem> list = (ArrayList<WorksItem>) obj2;
                    if (!list.isEmpty()) {
                        works.addAll(list);
                        worksAdapter.notifyDataSetChanged();
                        if (list.size() >= MSG_WORKS_LIST_SIZE) {
                            hasMore = true;
                        }
                    }
                }

                if (null != recyclerView) {
                    recyclerView.setHasMore(hasMore);
                }
                break;
            // Replaces the gallery contents. Push loading stays on only when a full page arrived;
            // a null list, as sent when the server returns no article, clears the gallery and
            // turns push loading off.
            case MSG_WORKS_LOADED:
                loadingMore = false;
                if (recyclerView.isLoadMore()) {
                    recyclerView.setPullLoadMoreCompleted();
                } else {
                    recyclerView.setRefreshing(false);
                }

                moreWorks.clear();

                List<WorksItem> items = (List<WorksItem>) msg.obj;
                if (items != null) {
                    if (items.size() < MSG_WORKS_LIST_SIZE) {
                        recyclerView.setPushRefreshEnable(false);
                    } else {
                        recyclerView.setPushRefreshEnable(true);
                    }
                    moreWorks.addAll(items);
                } else {
                    recyclerView.setPushRefreshEnable(false);
                }

                moreWorksAdapter.setItems(moreWorks);
                moreWorksAdapter.notifyDataSetChanged();
                break;
            // Appends to the gallery. An empty or null page turns push loading off and leaves the
            // current items as they are.
            case MSG_MORE_WORKS_LOADED:
                loadingMore = false;

                recyclerView.setPullLoadMoreCompleted();

                List<WorksItem> items2 = (List<WorksItem>) msg.obj;
                if (items2 != null && !items2.isEmpty()) {
                    if (items2.size() < MSG_WORKS_LIST_SIZE) {
                        recyclerView.setPushRefreshEnable(false);
                    } else {
                        recyclerView.setPushRefreshEnable(true);
                    }
                    moreWorks.addAll(items2);

                    moreWorksAdapter.setItems(moreWorks);
                    moreWorksAdapter.notifyDataSetChanged();
                } else {
                    recyclerView.setPushRefreshEnable(false);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onEventReceived(@NonNull EventMessage message) {
        // Three events are handled: a local template was removed, a template download made
        // progress, and a book cover changed.
        if ("LocalTemplateUpdated".equals(message.getAction())) {
            AppConstants.logInfo(TAG, "模板已清理：" + message.getData());
            if (null != message.getData()) {
                templateAdapter.removeTemplate(message.getData().toString());
            }
        } else if ("TemplateDownload".equals(message.getAction())) {
            templateAdapter.notifyDataSetChanged();
        } else if ("BookWorksCoverChanged".equals(message.getAction())) {
            if (isCreateMode()) {
                boolean rfsh = false;
                if (!TextUtils.isEmpty(message.getTarget())) {
                    for (WorksItem item : works) {
                        if (message.getTarget().equals(item.getWorkno())) {
                            rfsh = true;
                            break;
                        }
                    }
                } else {
                    rfsh = true;
                }
                if (rfsh) {
                    if (mActive) {
                        loadWorksPage(0);
                    } else {
                        needRefresh = true;
                    }
                }
            }
        }
    }

    /**
     * Starts create mode with NEW_TASK and CLEAR_TOP, so it can be called from a non-activity
     * context and brings an existing instance to the top. When flag is true, onCreate goes
     * straight to the template picker for skuId.
     */
    public static void startCreateMode(Context context,boolean flag,long skuId,String skuPv,int from) {
        Intent intent = new Intent(context,TemplatesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle(6);
        bundle.putInt(KEY_SHOW_TYPE,MODE_CREATE);
        bundle.putBoolean(KEY_GOTO_CREATE,flag);
        bundle.putLong(KEY_SKU_ID,skuId);
        bundle.putString(KEY_SKU_PV,skuPv);
        bundle.putInt("INTENT_FROM", from);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void doNothing(){

    }

    /**
     * Opens the gallery mode. A null context is ignored and nothing else is passed.
     */
    public static void startAlbumBookMode(Context context) {
        if (null==context) {
            return;
        }
        Intent intent = new Intent(context,TemplatesActivity.class);
        Bundle bundle = new Bundle(1);
        bundle.putInt(KEY_SHOW_TYPE,MODE_ALBUM_BOOK);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Turns server template models into editor items tagged as photobook. A null input returns
     * null. The list that mergeTemplates returns is the result, so its contents and order are
     * decided there and not in this loop.
     */
    public static ArrayList<TemplateItem> toEditModels(List<TemplateNetModel> sources) {
        if (null==sources) {
            return null;
        }
        List<TemplateItem> list = new ArrayList<>(sources.size());
        for (TemplateNetModel netModel : sources) {
            list.add(new TemplateItem("photobook","ID_ALBUM_BOOK","照片书",
                    netModel, 2,netModel.getTemplateKey(),netModel.getImageUrl(), netModel.getFileSize())
                    .setTemplateNo(netModel.getTemplateNo()).setTemplateUrl(netModel.getTemplateUrl()));
        }
        return TemplateManager.getInstance().mergeTemplates(list);
    }

    private boolean isAlbumMode(){
        return MODE_ALBUM_BOOK==showType;
    }

    private boolean isTemplateMode(){
        return MODE_TEMPLATE==showType;
    }

    private boolean isCreateMode(){
        return MODE_CREATE==showType;
    }

    /**
     * Used by both the create button and the empty-list tip, so both lead to the product detail
     * page with the same double-click guard.
     */
    private final View.OnClickListener titleClickListener = view -> onCreateClick(view);
    /**
     * Only stores the binder. On disconnect uploadService keeps its last value until onDestroy.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            uploadService = (UploadService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final TemplateManager.DownloadCallback downloadListener = new DownloadListener();
    private final TemplateAdapter.TemplateActionListener templateClickListener =
            new TemplateClickListener();
    private final WorksAdapter.WorksActionListener worksClickListener =
            new WorksClickListener();

    /**
     * Deletion runs only after the user confirms, and it uses userId as it is at that moment.
     */
    private void showDeleteConfirm(WorksItem item) {
        if (null==item) {
            return;
        }
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                deleteBook(userId, item.getWorkno());
            }
        };
        new ConfirmDialog(this,"照片书删除后无法恢复，是否删除?","取消","删除",listener).show();
    }

    /**
     * Shows the tip only in create mode and only when the works list is empty. Tapping the tip
     * starts creating a book, just as the create button does.
     */
    private void updateEmptyTip(){
        if (!isCreateMode()) {
            return;
        }
        TextView tv = findViewById(R.id.txt_no_works_tip);
        if (null==tv) {
            return;
        }
        if (null!=works && !works.isEmpty()) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText("点击创建照片书");
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(titleClickListener);
        }
    }

    /**
     * Returns quietly while any request is running or when the user or work number is empty.
     * Without a network it shows a toast and returns before busy is set.
     */
    private void deleteBook(String userId, String workno) {
        if (busy) {
            return;
        }
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(workno)) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        busy = true;
        // Records an analytics event for the delete before the request is sent.
        MobclickAgent.onEvent(this, "book_delete");

        handler.sendEmptyMessage(MSG_SHOW_LOADING);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.bookmaker.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient()).build();
        ApiService apiService = retrofit.create(ApiService.class);
        // The delete call builds its parameters from the user id, while the list calls use
        // createParams with no argument.
        Map<String, Object> map = DataHelper.createParams(userId);
        map.put("workno", workno);


        // Both callbacks clear busy before anything else, then hide the spinner and post the
        // result. A response that is not a success sends the server's description, which may be
        // null.
        apiService.delwork(map).enqueue(new Callback<BaseResult>() {
            @Override
            public void onFailure(@NonNull Call<BaseResult> call, @NonNull Throwable t) {
                busy = false;
                t.printStackTrace();
                if (null==handler) {
                    return;
                }
                handler.sendEmptyMessage(MSG_HIDE_LOADING);
                handler.sendEmptyMessage(MSG_DELETE_FAILED);
            }

            @Override
            public void onResponse(@NonNull Call<BaseResult> call, @NonNull Response<BaseResult> response) {
                busy = false;
                if (handler == null) {
                    return;
                }
                handler.sendEmptyMessage(MSG_HIDE_LOADING);
                try {
                    BaseResult result = response.body();

                    if (null!=result && result.isSuccess()) {
                        // The work number goes along as the message object so the success handler
                        // knows which item to remove.
                        handler.sendMessage(handler.obtainMessage(MSG_DELETE_SUCCESS, workno));
                    } else {
                        String d = null!=result ? result.getResultDesc() : null;
                        handler.sendMessage(handler.obtainMessage(MSG_DELETE_FAILED, d));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_DELETE_FAILED);
                }
            }
        });

    }

    private void refreshItemProgress(int position,int status,int progress) {
        if (null==recyclerView) {
            return;
        }
        try {
            TemplateAdapter.TemplateViewHolder holder = (TemplateAdapter.TemplateViewHolder)
                    recyclerView.getRecyclerView().findViewHolderForAdapterPosition(position);
            if (null!=holder) {
                templateAdapter.updateProgress(holder,status,progress);
            } else {
                templateAdapter.notifyItemChanged(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
            templateAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Loads one page of the user's works. A sortKey of 0 asks for the first page and replaces the
     * list; any other value is the sort key of the last loaded item and appends the page. Each
     * early return stops whichever spinner is running, so the pull gesture does not hang.
     */
    private void loadWorksPage(long sortKey) {
        if (busy) {
            if (null!=recyclerView && recyclerView.isLoadMore()) {
                recyclerView.setPullLoadMoreCompleted();
            } else if (null!=recyclerView && recyclerView.isRefresh()){
                recyclerView.setRefreshing(false);
            }
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            if (null!=recyclerView && recyclerView.isLoadMore()) {
                recyclerView.setPullLoadMoreCompleted();
            } else if (null!=recyclerView && recyclerView.isRefresh()){
                recyclerView.setRefreshing(false);
            }
            return;
        }

        // userId is read again on every call. With no signed-in user the list is cleared, and
        // nothing is requested.
        userId = Account.getUserId();
        if (TextUtils.isEmpty(userId)) {
            if (null!=recyclerView && recyclerView.isLoadMore()) {
                recyclerView.setPullLoadMoreCompleted();
            } else if (null!=recyclerView && recyclerView.isRefresh()){
                recyclerView.setRefreshing(false);
            }
            Message.obtain(handler,MSG_CLEAR_WORKS).sendToTarget();
            return;
        }

        busy = true;
        // Loads started from code, such as onResume or an event, show the refresh spinner for the
        // first page even when the user did not pull.
        if (0L==sortKey) {
            if (null!=recyclerView && !recyclerView.isRefresh()) {
                recyclerView.setRefreshing(true);
            }
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.bookmaker.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient()).build();
        ApiService apiService = retrofit.create(ApiService.class);
        Map<String, Object> params = DataHelper.createParams();
        params.put("prodtype", "photobook");
        // The works endpoint takes the sort key as "key", while the gallery endpoint takes it as
        // "sortkey".
        params.put("key", sortKey);
        params.put("count", MSG_WORKS_LIST_SIZE);


        // A new holder for this activity receives the callback results, and the same sortKey check
        // picks between REFRESHED and APPENDED.
        final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);
        apiService.getworks(params).enqueue(new Callback<ResultList<WorksItem>>() {
            @Override
            public void onFailure(@NonNull Call<ResultList<WorksItem>> call, @NonNull Throwable t) {
                t.printStackTrace();

                busy = false;

                holder.sendEmptyMessage(MSG_WORKS_LOAD_FAILED);
            }

            @Override
            public void onResponse(@NonNull Call<ResultList<WorksItem>> call, @NonNull Response<ResultList<WorksItem>> response) {
                busy = false;

                try {
                    ResultList<WorksItem> result = response.body();
                    if (null!=result && result.isSuccess() && null!= result.list) {
                        holder.sendMessage(holder.obtainMessage(0L==sortKey ?
                                MSG_WORKS_REFRESHED : MSG_WORKS_APPENDED, result.list));
                        return;
                    }
                    String d = null!=result ? result.getResultDesc() : null;
                    holder.sendMessage(holder.obtainMessage(MSG_WORKS_LOAD_FAILED, d));
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.sendEmptyMessage(MSG_WORKS_LOAD_FAILED);
                }
            }
        });
    }

    /**
     * Paging continues from the last loaded item: if that item's sort key is 1532, the next
     * request asks for up to 20 works after 1532. With no works loaded, paging stops and no
     * request is sent.
     */
    private void loadMoreWorks() {
        if (works.isEmpty()) {
            if (null != recyclerView) {
                recyclerView.setPullLoadMoreCompleted();
                recyclerView.setHasMore(false);
            }
        } else {
            WorksItem currItem = works.get(works.size()-1);
            long sortKey = currItem.getSortkey();
            loadWorksPage(sortKey);
        }
    }


    /**
     * Loads gallery works from the related-articles endpoint. Only the works list of the first
     * article in the response is used. sortKey works as it does in loadWorksPage: 0 replaces the
     * gallery and a positive value appends to it.
     */
    private void loadProductWorks(long sortKey) {
        if (loadingMore) {
            return;
        }

        // Repeats the global product check from onCreate. It stops the footer and returns before
        // loadingMore is set.
        if (0L>=AppConstants.photoBookProductId) {
            MainHelper.requestMainPage(null);
            recyclerView.setPullLoadMoreCompleted();
            showToast("数据错误!");
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            recyclerView.setPullLoadMoreCompleted();
            return;
        }

        loadingMore = true;

        if (0L==sortKey) {
            if (null!=recyclerView && !recyclerView.isRefresh()) {
                recyclerView.setRefreshing(true);
            }
        }

        Map<String, Object> params = DataHelper.createParams();
        params.put("prodtype", "photobook");
        params.put("sortkey", sortKey);
        params.put("count", MSG_WORKS_LIST_SIZE);

        // This builder uses the Gson instance from CmdHelper.buildGson, unlike the other requests,
        // which use the default one.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.bookmaker.example/")
                .addConverterFactory(GsonConverterFactory.create(CmdHelper.buildGson()))
                .client(OkHttpUtil.getClient()).build();
        final ActivityHolder holder = new ActivityHolder(this);
        TemplateApiService apiService = retrofit.create(TemplateApiService.class);
        apiService.getRelatedArticles(params).enqueue(new Callback<ResultList<ArticleInfo>>() {
            @Override
            public void onResponse(@NonNull Call<ResultList<ArticleInfo>> call, @NonNull Response<ResultList<ArticleInfo>> response) {
                try {
                    ResultList<ArticleInfo> result = response.body();
                    if (null!=result && result.isSuccess() && null!= result.list) {
                        // An empty article list posts null, which the handlers treat as the end of
                        // the gallery.
                        if (sortKey>0) {
                            holder.sendMessage(holder.obtainMessage(MSG_MORE_WORKS_LOADED,
                                    result.list.size()>0 ? result.list.get(0).getWorks():null));

                        } else {
                            holder.sendMessage(holder.obtainMessage(MSG_WORKS_LOADED,
                                    result.list.size()>0 ? result.list.get(0).getWorks():null));

                        }
                        return;
                    }
                    String d = null!=result ? result.getResultDesc() : null;
                    holder.sendMessage(holder.obtainMessage(MSG_WORKS_FAILED, d));
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.sendEmptyMessage(MSG_WORKS_FAILED);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultList<ArticleInfo>> call, @NonNull Throwable t) {
                t.printStackTrace();

                holder.sendEmptyMessage(MSG_WORKS_FAILED);
            }
        });
    }

    /**
     * Builds the template API once and keeps it for later calls. The other requests build a new
     * Retrofit instance on each call.
     */
    private TemplateApiService getApi() {
        if (null==api) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.bookmaker.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient()).build();
            api = retrofit.create(TemplateApiService.class);
        }
        return api;
    }

    /**
     * Entry point for loading templates from a pull or from loadData. It shows the refresh
     * spinner, then loads the templates for this activity's product and SKU.
     */
    private void refreshTemplates() {
        if (busy) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            recyclerView.setRefreshing(false);
            return;
        }
        if (!recyclerView.isRefresh()) {
            recyclerView.setRefreshing(true);
        }
        loadSkuTemplates(productId,skuId);
    }

    /**
     * Only prodId is checked here; skuId is sent as it is. A failure while busy is not reported,
     * since the running request will post its own result.
     */
    private void loadSkuTemplates(long prodId,long skuId) {
        if (prodId<=0) {
            showToast("数据错误!");
            handler.sendEmptyMessage(MSG_LIST_FAILED);
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            handler.sendEmptyMessage(MSG_LIST_FAILED);
            return;
        }
        if (busy) {
            return;
        }
        busy = true;
        handler.sendEmptyMessage(MSG_SHOW_LOADING);

        // The result is posted through a new holder: success sends the raw model list for
        // MSG_TEMPLATES_LOADED to convert, and any other outcome posts MSG_TEMPLATES_FAILED.
        final ActivityHolder holder = new ActivityHolder(this);
        Map<String, Object> map = DataHelper.createParams();
        map.put("skuid", skuId);
        map.put("prodtype", "photobook");
        getApi().getTemplateModelList(map).enqueue(new Callback<ResultList<TemplateNetModel>>() {
            @Override
            public void onFailure(@NonNull Call<ResultList<TemplateNetModel>> call, @NonNull Throwable t) {
                busy = false;
                t.printStackTrace();

                holder.sendEmptyMessage(MSG_TEMPLATES_FAILED);
            }

            @Override
            public void onResponse(@NonNull Call<ResultList<TemplateNetModel>> call, @NonNull Response<ResultList<TemplateNetModel>> response) {
                busy = false;

                try {
                    ResultList<TemplateNetModel> result = response.body();
                    if (null!=result && result.isSuccess() && null!= result.list) {
                        holder.sendMessage(holder.obtainMessage(MSG_TEMPLATES_LOADED, result.list));
                        return;
                    }
                    String d = null!=result ? result.getResultDesc() : null;
                    holder.sendMessage(holder.obtainMessage(MSG_TEMPLATES_FAILED, d));
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.sendEmptyMessage(MSG_TEMPLATES_FAILED);
                }
            }
        });
    }

    /**
     * Uses the global photo-book product and SKU ids, not productId and skuId from the launch
     * extras.
     */
    private void openProductDetail() {
        ProductDetailActivity.start(this, "photobook",
                AppConstants.photoBookProductId, AppConstants.photoBookSkuId, "照片书", null, 0);
    }

    private void openWorkDetail(WorksItem item) {
        if (null==item) {
            return;
        }
        WebViewWorksActivity.startWithKey(this,"photobook", item.getWorkno());
    }

    /**
     * Needs a network connection before opening the upload screen for one work.
     */
    private void openUploadingFor(String workno){
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        UploadingActivity.start(this, "photobook", workno, 0L, true, true, false);
    }

    private void downloadTemplate(TemplateItem item) {
        int size = (int) (item.getFileSize() * 2.5 / 1024.0 / 1024.0);
        int space = 30;
        if (space < size) {
            space = size;
        }
        if (checkStorageSpace(space)) {
            TemplateManager.getInstance().startDownload(item.getTemplateId(),downloadListener);
        }
    }

    /**
     * TemplateManager.hasEnoughSpace returns 0 when there is room. 1 and 2 each show a message.
     * Any other value refuses silently.
     */
    private boolean checkStorageSpace(int size) {
        int result = TemplateManager.hasEnoughSpace(size);
        if (result != 0) {
            if (result == 1) {
                showToast("存储空间不足!");
            } else if (result == 2) {
                showToast("找不到存储卡!");
            }
            return false;
        }
        return true;
    }

    /**
     * Opens the editor for a tapped template, or for the pending one chosen in
     * selectPendingTemplate.
     */
    private void openTemplate(TemplateItem item) {
        if (null==item) {
            return;
        }
        // A customProp passed at launch takes precedence over the template's own for the SKU.
        openMouldEditor(item,productId,null!=customProp ? customProp
                : item.getCustomProp(skuId),skuId);
    }

    /**
     * Opens the editor only when the template has an id and a custom prop was found. Otherwise
     * nothing opens and no message is shown.
     */
    private void openMouldEditor(TemplateItem item,long productId,ProductDetail.CustomProp customProp,long skuId) {
        if (null!=item && !TextUtils.isEmpty(item.getTemplateId()) && customProp != null) {
            WebViewMouldActivity.startPhotoBookWithSku(this,
                    item.getTemplateUrl(),item.getTemplateId(),productId,customProp,skuId,showWorksAfterCreate);
        }
    }

    /**
     * A missing key reads as 0, false or null. A null bundle leaves every field at its default, so
     * showType stays 0 and onCreate closes the activity.
     */
    private void readArguments(Bundle arguments) {
        if (null == arguments) {
            return;
        }
        showType = arguments.getInt(KEY_SHOW_TYPE);
        productId = arguments.getLong("KEY_PRODUCT_ID");
        skuId = arguments.getLong(KEY_SKU_ID);
        skuPv = arguments.getString(KEY_SKU_PV);
        customProp = (ProductDetail.CustomProp) arguments.getParcelable(KEY_CUSTOM_PROP);
        gotoCreate = arguments.getBoolean(KEY_GOTO_CREATE);
        jumpToTemplate = arguments.getString(KEY_JUMP_TO_TEMPLATE);
        showWorksAfterCreate = arguments.getBoolean(KEY_SHOW_WORKS_AFTER_CREATE);
    }

    /**
     * Only create mode shows the right-hand button, which opens the gallery mode as a new screen
     * on top of this one.
     */
    private void setupTitleBar() {
        View backButton = findViewById(R.id.btn_titlebar_back);
        TextView titleTextView = findViewById(R.id.tv_titlebar_title);

        backButton.setOnClickListener(view -> onBackClick(view));
        if (isCreateMode()) {
            titleTextView.setText("照片书作品");

            TextView nextButton = findViewById(R.id.btn_titlebar_next);
            nextButton.setText("模板欣赏");
            nextButton.setOnClickListener(view -> onNextClick(view));
            nextButton.setVisibility(View.VISIBLE);
        } else if (isAlbumMode()) {
            titleTextView.setText("模板欣赏");
        } else {
            titleTextView.setText("选择模板");
        }
    }

    /**
     * Create mode adds extra grid spacing and starts with push loading on. The gallery switches
     * push loading on and off later, based on page sizes.
     */
    private void setupList() {
        int column = getResources().getInteger(R.integer.template_column);
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.template_item_divider_span);
        int space = 0;
        if (isCreateMode()) {
            space = getResources().getDimensionPixelSize(R.dimen.grid_create_space);
        }


        recyclerView = findViewById(R.id.data_list_layout);
        recyclerView.getRecyclerView().setHasFixedSize(true);
        recyclerView.setPullRefreshEnable(true);
        recyclerView.setPushRefreshEnable(isCreateMode());
        recyclerView.setGridLayout(column);
        recyclerView.addItemDecoration(new GridSpacingDecoration(column, itemSpacing, true, space));
        recyclerView.setOnPullLoadMoreListener(new RefreshListener());

        loadingView = findViewById(R.id.view_loading);
        errorView = findViewById(R.id.txt_net_error_tip);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        createButton = findViewById(R.id.btn_create);
    }

    /**
     * Sets all item listeners first, then attaches the one adapter for the current mode. The
     * create button is shown only in create mode.
     */
    private void bindListeners() {
        errorView.setOnClickListener(view -> onEmptyRetry(view));
        worksAdapter.setListener(worksClickListener);
        templateAdapter.setListener(templateClickListener);
        disableItemAnimation(recyclerView.getRecyclerView());
        if (isCreateMode()) {
            recyclerView.setAdapter(worksAdapter);
            createButton.setOnClickListener(titleClickListener);
        } else if (isAlbumMode()) {
            moreWorksAdapter.setListener(new MoreWorksClickListener());
            recyclerView.setAdapter(moreWorksAdapter);
            createButton.setVisibility(View.GONE);
        } else if (isTemplateMode()) {
            recyclerView.setAdapter(templateAdapter);
            createButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tapping the error view retries loadData unless there is no network or a request is already
     * running.
     */
    private void onEmptyRetry(View view) {
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        if (busy) {
            return;
        }
        errorView.setVisibility(View.GONE);
        loadData();
    }

    /**
     * Loads the first page for the current mode. Each branch has its own early returns for no
     * network or a request already running.
     */
    private void loadData() {
        if (isCreateMode()) {
            loadWorksPage(0);
        } else if (isAlbumMode()) {
            loadProductWorks(0L);
        } else if (isTemplateMode()) {
            refreshTemplates();
        }
    }

    private void onBackClick(View view) {
        finishWithBack();
    }

    private void onNextClick(View view) {
        startAlbumBookMode(this);
    }

    /**
     * Ignores a quick second tap so the product page is not opened twice.
     */
    private void onCreateClick(View view) {
        if (isDoubleClick()) {
            return;
        }
        openProductDetail();
    }

    /**
     * In create mode, a pull with no signed-in user starts the login screen instead of loading,
     * and the result comes back through onActivityResult. Load-more has no branch for template
     * mode, where push loading is never turned on.
     */
    private class RefreshListener implements PullLoadMoreRecyclerView.PullLoadMoreListener {

        @Override
        public void onRefresh() {
            if (isCreateMode()) {
                userId = Account.getUserId();
                if (TextUtils.isEmpty(userId)) {
                    recyclerView.setRefreshing(false);
                    startLoginForResult(REQUEST_LOGIN);
                    return;
                }
            }
            loadData();
        }

        @Override
        public void onLoadMore() {
            if (isCreateMode()) {
                loadMoreWorks();
            } else if (isAlbumMode()) {
                // With no gallery items yet, load-more loads the first page again instead of
                // paging.
                if (moreWorks.isEmpty()) {
                    loadData();
                    return;
                }
                WorksItem currItem = moreWorks.get(moreWorks.size()-1);
                long sortKey = currItem.getSortkey();
                loadProductWorks(sortKey);
            }
        }
    }

    private class DownloadListener implements TemplateManager.DownloadCallback{
        @Override
        public void onBusy(String type,String tip) {
            showToast(tip);
        }

        @Override
        public void onPrepared(String type) {
            updateTemplateProgress(type,2,0);
        }

        @Override
        public void onProgress(String type, int percent,String templateNo) {
            AppConstants.logVerbose(TAG,"percent:"+percent);
            updateTemplateProgress(type,2,percent);
        }

        @Override
        public void onUnzipped(String type) {

        }

        @Override
        public void onFinished(String type) {
            updateTemplateProgress(type,1,100);
        }

        @Override
        public void onFailed(String type,String tip) {
            updateTemplateProgress(type,0,0);
            if (!TextUtils.isEmpty(tip)) {
                showToast(tip);
            }
        }

        @Override
        public void onFontStatus(String type, String fontName) {

        }

        @Override
        public void onFontDone(String type, String fontName) {

        }

        @Override
        public void onFontFailed(String type, String fontName,String tip) {
            updateTemplateProgress(type,0,0);
            if (!TextUtils.isEmpty(tip)) {
                showToast(tip);
            }
        }
    }

    private void updateTemplateProgress(String type,int status,int progress){
        if (TextUtils.isEmpty(type) || null== templateList) {
            return;
        }
        TemplateItem item = null;
        int index = 0;
        for (int i=0;i<templateList.size();i++) {
            if (type.equals(templateList.get(i).getTemplateId())) {
                item = templateList.get(i);
                index = i;
                break;
            }
        }
        if (null==item) {
            return;
        }
        item.status = status;
        item.progress = progress;
        refreshItemProgress(index,status,progress);
    }

    private class TemplateClickListener implements TemplateAdapter.TemplateActionListener{
        @Override
        public void onTemplateClick(TemplateAdapter.TemplateViewHolder holder) {
            if (isDoubleClick()) {
                return;
            }
            if (null==holder) {
                return;
            }
            openTemplate(holder.item);
        }

        @Override
        public void onTemplateHold(TemplateAdapter.TemplateViewHolder holder) {

        }
    }

    /**
     * Each action ignores a quick second tap. An upload tap is ignored for a null item or one with
     * status 8, which is also the status the update receiver writes through updateItemState.
     */
    private class WorksClickListener implements WorksAdapter.WorksActionListener {
        @Override
        public void onItemClick(View view, WorksItem item) {
            if (isDoubleClick()) {
                return;
            }
            openWorkDetail(item);
        }

        @Override
        public void onUploadClick(View view, WorksItem item) {
            if (isDoubleClick()) {
                return;
            }
            if (null==item || item.getStatus()==8) {
                return;
            }
            openUploadingFor(item.getWorkno());
        }

        @Override
        public void onDeleteClick(View view, WorksItem item) {
            if (isDoubleClick()) {
                return;
            }
            showDeleteConfirm(item);
        }

    }


    /**
     * Opens the editor with the sample work's URL and its template number.
     */
    private class MoreWorksClickListener implements GalleryAdapter.GalleryItemClickListener{
        @Override
        public void onItemClick(View view, WorksItem item) {
            WebViewMouldActivity.startPhotoBook(TemplatesActivity.this,item.getWorkurl(),
                    item.getTemplateNo(),showWorksAfterCreate);
        }
    }

    /**
     * Looks for the pending template in two passes. The first looks for an exact id match. The
     * second compares the text before the first underscore: a pending id "abc_2" gives "abc",
     * which matches a template id "abc_1". A template id with no underscore, or one that starts
     * with an underscore, is compared as a whole. When nothing matches, jumpToTemplate stays set
     * and the next list refresh tries again.
     */
    private void selectPendingTemplate() {
        String jumpTo = jumpToTemplate;
        if (TextUtils.isEmpty(jumpTo)) {
            return;
        }
        ArrayList<TemplateItem> items = templateList;
        if (null==items || items.isEmpty()){
            return;
        }
        //从后台接口下发的SKU模板中精确匹配
        for (TemplateItem item : items) {
            if (jumpTo.equals(item.getTemplateId())) {
                jumpToTemplate = null;
                openTemplate(item);
                return;
            }
        }
        //按"_"之前的前缀寻找类似的模板
        int i = jumpTo.indexOf("_");
        if (i<0) {
            return;
        }
        String prefix = jumpTo.substring(0,i);
        for (TemplateItem item : items) {
            String templateId = item.getTemplateId();
            if (null==templateId){
                continue;
            }
            int j = templateId.indexOf("_");
            if (j>0) {
                templateId = templateId.substring(0,j);
            }
            if (prefix.equals(templateId)){
                jumpToTemplate = null;
                openTemplate(item);
                break;
            }
        }
    }

    /**
     * Gives openMainIfRoot the chance to open the main page before this screen closes.
     */
    private void finishWithBack(){
        openMainIfRoot();
        finish();
    }

    /**
     * Sends the update action inside the app. With an upload id, a create-mode screen first tries
     * to mark that work in place; without one, it reloads the list.
     */
    public static void sendUpdateBroadcast(Context context,String uploadId) {
        Intent mIntent=new Intent();
        mIntent.setAction(ACTION_UPDATE_BOOKS);
        if (null!=uploadId) {
            mIntent.putExtra(KEY_UPDATE_UPLOAD_ID,uploadId);
        }
        BroadcastHelper.sendAction(context,mIntent);
    }

    /**
     * When the work named by the upload id is in the list and updateItemState sets it to status 8,
     * nothing more is done. In every other case the first page is loaded again.
     */
    private void registerUpdateReceiver(){
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isCreateMode()) {
                    if (null != intent) {
                        String uploadId = intent.getStringExtra(KEY_UPDATE_UPLOAD_ID);
                        if (null != uploadId && !works.isEmpty() && worksAdapter.updateItemState(uploadId, 8)) {
                            return;
                        }
                    }
                    if (TextUtils.isEmpty(userId)) {
                        userId = Account.getUserId();
                    }
                    loadWorksPage(0);
                }
            }
        };
        BroadcastHelper.register(this, updateReceiver, ACTION_UPDATE_BOOKS);
    }

}
