/*
 * Shows the user's album works of one product type (showType) in a pull-to-refresh list that pages
 * by the last row's sortkey, and lets the user open, delete or contribute a work to a group.
 * Retrofit replies are not applied directly: they become Messages on worksHandler, and
 * onMessageReceived applies them to worksList, which the adapter shares by reference once the
 * first page arrives. Other screens keep the list current through EventMessage events, a local
 * broadcast and the User event. While the activity is not active, refreshes are deferred through
 * needsRefresh. onCreate must read showType before building views, because the title, empty tip,
 * guide and menus all depend on it.
 */
package com.pririto.custom.album;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.activity.MoreActionDialog;
import com.pririto.custom.activity.NormalActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.config.FeatureFlags;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.define.User;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.main.MainActivity;
import com.pririto.custom.server.AccountApi;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.social.GroupBean;
import com.pririto.custom.social.GroupsSelectFragment;
import com.pririto.custom.social.SocialApiClient;
import com.pririto.custom.upload.UploadService;
import com.pririto.custom.util.BroadcastHelper;
import com.pririto.custom.util.ShareHelper;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.umeng.socialize.bean.SHARE_MEDIA;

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
 * Implements the share dialog, group picker, circle-contribution and confirm-dialog callback
 * interfaces, so each of those components reports its result back to this activity.
 */
public class AlbumWorksActivity extends BaseActivity implements
        MoreActionDialog.ShareActionListener,
        GroupsSelectFragment.GroupSelectListener,
        SocialApiClient.WorkActionCallback,
        CustomDialogFragment.OnDialogButtonListener {

    /**
     * Log tag used when an action names a work that is no longer in worksList.
     */
    private final static String TAG = AlbumWorksActivity.class.getSimpleName();

    // 广播 Action 常量，用于更新作品列表
    private final static String ACTION_UPDATE_ALBUM_WORKS = "UPDATE_ALBUM_WORKS_ACTION";
    // 广播 Extra 常量，成功上传的作品ID
    private final static String EXTRA_UPLOAD_ID = "UPDATE_ALBUM_WORKS_SUCCESS_UPLOAD_ID";
    // Intent Extra 常量，是否跳转到模板页面
    private final static String EXTRA_GOTO_TEMPLATES = "EXTRA_GOTO_TEMPLATES";
    // Intent Extra 常量，作品类型（文字相册/音乐相册等）
    private final static String EXTRA_SHOW_TYPE = "EXTRA_SHOW_TYPE";

    // 每页作品加载数量
    private final static int PAGE_SIZE = 20;
    // 请求码，用于登录请求
    private final static int REQUEST_CODE_LOGIN = 3241;

    // RecyclerView 作品列表适配器
    private final WorksAdapter worksAdapter = new WorksAdapter();

    // 消息常量：显示加载
    private final static int MSG_SHOW_LOADING = 1;

    // 消息常量：隐藏加载
    private final static int MSG_HIDE_LOADING = 2;

    // 消息常量：首页加载完成
    private final static int MSG_FIRST_PAGE_LOADED = 11;

    // 消息常量：下一页加载完成
    private final static int MSG_NEXT_PAGE_LOADED = 12;

    // 消息常量：加载失败
    private final static int MSG_LOAD_FAILED = 13;

    // 消息常量：删除成功
    private final static int MSG_DELETE_SUCCESS = 21;

    // 消息常量：删除失败
    private final static int MSG_DELETE_FAILED = 22;

    // 删除操作标识常量
    private final static String EXTRA_DIALOG_DELETE = "EXTRA_DIALOG_DELETE";

    // 刷新布局
    private SmartRefreshLayout refreshLayout;
    // 数据列表布局
    private RecyclerView recyclerView;
    // 创建作品按钮
    private View createButton;
    // 加载中视图
    private View loadingView;
    // 网络错误提示视图
    private View netErrorView;
    // 无作品提示文本
    private TextView noWorksTip;
    // ---------- INTENT 参数 ----------

    // 是否跳转到模板页面的标识
    private boolean gotoTemplates;

    // 模板ID
    private String templateId;

    /**
     * Product type sent as prodtype in fetchWorks and tested by isTextAlbum, isMvAlbum and
     * isMusicAlbum. It is restored from the launch extras or the saved Bundle and falls back to
     * "musicalbum" when neither holds it.
     */
    private String showType;

    // 状态保存键，作品编号
    private final static String KEY_WORK_NO = "KEY_WORK_NO";

    // ---------- INSTANCE STATE ---------

    // 当前选中的作品编号，支持横竖屏切换
    private String selectedWorkNo;
    // 当前选中作品的投稿状态
    private int selectedWorkType = -1;

    /**
     * Bound in onStart and unbound in onDestroy. Its binder lets a successful delete also be
     * removed from UploadService.
     */
    private ServiceConnection uploadConnection;
    // 上传服务绑定器
    private UploadService.LocalBinder uploadBinder;
    // 标识是否需要刷新作品列表
    private boolean needsRefresh;
    // 用户ID
    private String userId;
    // 委托处理器，处理异步消息
    private final WeakMessageHandler worksHandler = new WeakMessageHandler(this);
    // 作品更新广播接收器
    protected BroadcastReceiver updateReceiver = null;
    // 是否正在加载作品
    private boolean isLoadingWorks = false;

    // 群组选择对话框
    private GroupsSelectFragment groupSelectFragment;
    // 作品列表数据源
    private final ArrayList<WorksItem> worksList = new ArrayList<>();

    // 是否正在提交操作（如删除）
    private boolean isSubmitting;

    // 上传服务连接
    {
        uploadConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // This is the only place uploadBinder gets a value, so it stays null until the
                // bind completes and MSG_DELETE_SUCCESS checks it before use.
                uploadBinder = (UploadService.LocalBinder) service;
            }

            // Nothing is cleared on disconnect; onDestroy sets uploadBinder to null after
            // unbinding.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    /**
     * 设置内容区域，初始化适配器和事件监听。
     */
    private void setupContent() {
        // WorkActionHandler sends a row tap to the work page and a tap on the more icon to the
        // action dialog.
        worksAdapter.setActionListener(new WorkActionHandler());
        BaseActivity.disableItemAnimation(recyclerView);
        // The adapter has no items until the first page is loaded, so the list starts empty rather
        // than failing.
        recyclerView.setAdapter(worksAdapter);
        createButton.setOnClickListener(this::onCreateClick);
        netErrorView.setOnClickListener(this::onNetErrorClick);
        // The tip text is chosen in the same order as the title: text album first, then MV; any
        // other type gets the music album text.
        final String tip;
        if (isTextAlbum()) {
            tip = "点击创建文字相册";
        } else if (isMvAlbum()) {
            tip = "点击创建MV相册";
        } else {
            tip = "点击创建音乐相册";
        }
        noWorksTip.setText(tip);
        // The empty tip and the create button both lead to openTemplates, so an empty list offers
        // a way to make the first work.
        noWorksTip.setOnClickListener(this::onEmptyTipClick);
    }

    /**
     * Reports locally counted successful albums to the server one at a time. Each successful reply
     * decrements the stored count and the account's free-album count, refreshes the account, then
     * calls this method again, so a stored count of 3 leads to up to three requests in sequence.
     * Being offline, or a count of 0 or below, sends nothing. A failed or unsuccessful reply ends
     * the chain and leaves the count as it was.
     */
    private void useFreeAlbumQuota() {
        if (!BApp.isNetworkAvailable()) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int count = TipPreferences.getRecorderSuccessCount(prefs);
        if (count <= 0) {
            return;
        }
        try {
            AccountApi apiService = new Retrofit.Builder().baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient()).build()
                    .create(AccountApi.class);
            Map<String, Object> params = DataHelper.createParams();
            Call<BaseResult> call = apiService.consumeFreeAlbum(params);
            call.enqueue(new Callback<BaseResult>() {
                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    t.printStackTrace();
                }

                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    try {
                        BaseResult result = response.body();
                        if (result != null && result.isSuccess()) {
                            TipPreferences.decrementRecorderSuccessCount(prefs);
                            Account user = AccountManager.getInstance().getUserObject();
                            if (user != null) {
                                // Math.max keeps the local count from going below zero: a count of
                                // 0 stays 0, and a count of 2 becomes 1.
                                user.setFreeAlbumCount(Math.max(user.getFreeAlbumCount() - 1, 0));
                            }
                            AccountManager.getInstance().forceRefresh();
                            useFreeAlbumQuota();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除指定作品。
     * @param workNo 作品编号
     */
    private void deleteWork(String workNo) {
        // All guards run before isSubmitting is set, so returning early leaves no flag to clear.
        // Only the offline case tells the user why nothing happened.
        if (TextUtils.isEmpty(workNo)) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (isSubmitting) {
            return;
        }

        // Blocks a second delete until this request's callback clears the flag, which happens in
        // both onFailure and onResponse.
        isSubmitting = true;

        // The cover shown here is removed by removeCoverOnUi when MSG_DELETE_SUCCESS or
        // MSG_DELETE_FAILED is handled. For that reason every path out of the callback sends one
        // of those two messages.
        showDefaultCover();

        ApiService apiService = new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient()).build()
                .create(ApiService.class);
        Map<String, Object> params = DataHelper.createParams(userId);
        params.put("workno", workNo);
        Call<BaseResult> call = apiService.delwork(params);
        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                isSubmitting = false;
                AppLogger.printThrowable(t);
                Message.obtain(worksHandler, MSG_DELETE_FAILED).sendToTarget();
            }

            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                isSubmitting = false;
                try {
                    BaseResult result = response.body();
                    if (result != null && result.isSuccess()) {
                        // The work number travels as msg.obj, so the handler removes the row that
                        // was deleted even if the selection has changed since.
                        Message.obtain(worksHandler, MSG_DELETE_SUCCESS, workNo).sendToTarget();
                    } else {
                        String err = result != null ? result.getResultDesc() : null;
                        Message.obtain(worksHandler, MSG_DELETE_FAILED, err).sendToTarget();
                    }
                } catch (Exception e) {
                    AppLogger.printThrowable(e);
                    Message.obtain(worksHandler, MSG_DELETE_FAILED).sendToTarget();
                }
            }
        });
    }

    /**
     * 投稿作品到群组。
     * @param userId 用户ID
     * @param groupId 群组ID
     * @param workNo 作品编号
     */
    private void contributeWork(String userId, long groupId, @NonNull String workNo) {
        // The result arrives through this activity's WorkActionCallback methods:
        // onAddToCircleStart, then either onAddToCircleSuccess or onAddToCircleError.
        SocialApiClient.addWorkToCircle(userId, groupId, workNo, this);
    }

    /**
     * 获取相册下的作品列表。
     * @param sortkey 排序键
     */
    private void fetchWorks(long sortkey) {
        // Only one list request runs at a time; a call made while one is pending returns at once.
        if (isLoadingWorks) {
            return;
        }
        // Without a user no request is made, but the spinner that started this call is still
        // closed. A sortkey above 0 closes load-more; 0 closes refresh. The empty tip is then
        // shown.
        if (TextUtils.isEmpty(userId)) {
            if (refreshLayout != null) {
                if (sortkey > 0) {
                    refreshLayout.finishLoadMore();
                } else {
                    refreshLayout.finishRefresh();
                }
            }
            updateEmptyTip();
            return;
        }
        // When offline, the error view appears only if nothing is listed, so rows already on
        // screen stay visible after a failed pull.
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            if (worksList.isEmpty()) {
                netErrorView.setVisibility(View.VISIBLE);
            }
            if (refreshLayout != null) {
                if (sortkey > 0) {
                    refreshLayout.finishLoadMore();
                } else {
                    refreshLayout.finishRefresh();
                }
            }
            return;
        }
        // Set before the request is queued and cleared first in both callbacks, so a thrown parse
        // error does not leave the list stuck in the loading state.
        isLoadingWorks = true;

        noWorksTip.setVisibility(View.GONE);
        netErrorView.setVisibility(View.GONE);

        ApiService apiService = new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient()).build()
                .create(ApiService.class);
        Map<String, Object> params = DataHelper.createParams();
        // The request carries prodtype, count and key. key is 0 for the first page and otherwise
        // the last listed row's sortkey.
        params.put("prodtype",showType);
        params.put("count", PAGE_SIZE);
        params.put("key", sortkey);
        Call<ResultList<WorksItem>> call = apiService.getworks(params);
        call.enqueue(new Callback<ResultList<WorksItem>>() {
            @Override
            public void onFailure(Call<ResultList<WorksItem>> call, Throwable t) {
                AppLogger.printThrowable(t);
                isLoadingWorks = false;
                // arg1 tells the handler which spinner to close: sortkey 0 gives arg1 0 and
                // finishRefresh; any sortkey above 0 gives arg1 1 and finishLoadMore.
                Message.obtain(worksHandler, MSG_LOAD_FAILED, sortkey > 0 ? 1 : 0, 0).sendToTarget();
            }

            @Override
            public void onResponse(Call<ResultList<WorksItem>> call, Response<ResultList<WorksItem>> response) {
                isLoadingWorks = false;
                try {
                    ResultList<WorksItem> result = response.body();
                    // A successful reply whose list is null is treated as a failure. A successful
                    // empty list is a success that ends paging.
                    if (result != null && result.isSuccess() && result.list != null) {
                        // A key of 0 selects MSG_FIRST_PAGE_LOADED, which replaces the list; any
                        // other key selects MSG_NEXT_PAGE_LOADED, which appends to it.
                        worksHandler.sendMessage(worksHandler.obtainMessage(0 == sortkey ? MSG_FIRST_PAGE_LOADED : MSG_NEXT_PAGE_LOADED, result.list));
                    } else {
                        String err = result != null ? result.getResultDesc() : null;
                        Message.obtain(worksHandler, MSG_LOAD_FAILED, sortkey > 0 ? 1 : 0, 0, err).sendToTarget();
                    }
                } catch (Exception e) {
                    AppLogger.printThrowable(e);
                    Message.obtain(worksHandler, MSG_LOAD_FAILED, sortkey > 0 ? 1 : 0, 0).sendToTarget();
                }
            }
        });
    }

    /**
     * 加载更多作品。
     */
    private void loadMoreWorks() {
        // With nothing listed there is no cursor to page from, so load-more is closed as having no
        // more data.
        if (worksList.isEmpty()) {
            if (refreshLayout != null) {
                refreshLayout.finishLoadMoreWithNoMoreData();
            }
            return;
        }
        // The last row's sortkey is the cursor for the next page. This relies on worksList keeping
        // the order the server returned.
        long sortkey = worksList.get(worksList.size()-1).getSortkey();
        fetchWorks(sortkey);
    }

    /**
     * 刷新作品列表。
     */
    private void refreshWorks() {
        // autoRefresh fires the onRefresh listener set in setupViews, which either fetches page 0
        // or asks for login. Without the layout, the first page is fetched directly.
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        } else {
            fetchWorks(0);
        }
    }

    /**
     * 根据作品编号查找作品。
     * @param workNo 作品编号
     * @return 作品对象，未找到返回null
     */
    private WorksItem findWorkById(String workNo) {
        // Returns the first row whose workno equals workNo, or null when none matches or workNo is
        // empty.
        if (TextUtils.isEmpty(workNo)) {
            return null;
        }
        WorksItem item = null;
        for (int i = 0; i < worksList.size(); ++i) {
            if (workNo.equals(worksList.get(i).getWorkno())) {
                item = worksList.get(i);
                break;
            }
        }
        return item;
    }

    /**
     * 处理作品投稿逻辑。
     * @param item 作品对象
     */
    private void handlePublish(WorksItem item) {
        if (item == null) {
            return;
        }
        // Social states 0, 2 and 3 stop a second contribution with a toast. Any other state opens
        // the group picker, whose choice returns in onGroupSelected using the selectedWorkNo that
        // onActionClick set.
        int socialState = item.getSocialState();
        if (0 == socialState || 2 == socialState || 3 == socialState) {
            showToast("该作品已投稿");
            return;
        }
        showGroupsSelect();
    }

    /**
     * 跳转到模板列表页面。
     */
    private void openTemplates() {
        // MV types go to NormalActivity with type 3. Every other type goes to
        // AlbumTemplatesActivity, which receives showType.
        if (isMvAlbum()) {
            NormalActivity.startByType(this, 3);
        } else {
            AlbumTemplatesActivity.launch(this,showType,false);
        }
    }

    /**
     * 打开作品详情页面。
     * @param item 作品对象
     * @param action 动作配置
     */
    private void openWorkPage(WorksItem item,MoreActionDialog.Action action) {
        // action is null for a plain row tap and a named Action when the request comes from the
        // more dialog.
        WebViewWorksActivity.start(this,item,action);
    }

    /**
     * 打开相册视频列表。
     */
    private void openAlbumVideos() {
        AlbumVideosActivity.launch(this);
    }

    /**
     * 隐藏群组选择对话框。
     */
    private void hideGroupsFragment() {
        // Skipped when isActiveForUi() is false. The fragment is hidden rather than removed, so
        // showGroupsSelect can show the same instance again by finding it through its tag.
        if (!isActiveForUi()) {
            return;
        }
        if (groupSelectFragment != null && groupSelectFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction()
                    .hide(groupSelectFragment)
                    .commit();
        }
    }

    /**
     * 恢复页面状态。
     * @param savedInstanceState 保存的状态
     */
    private void restoreState(Bundle savedInstanceState) {
        // On first creation this receives the launch extras and after recreation the saved Bundle,
        // so both must use the same keys.
        if (savedInstanceState == null) {
            return;
        }
        // 从Bundle中恢复页面状态
        gotoTemplates = savedInstanceState.getBoolean(EXTRA_GOTO_TEMPLATES);
        showType = savedInstanceState.getString(EXTRA_SHOW_TYPE, "musicalbum");
        // These literal keys match the ones written in onSaveInstanceState: KEY_WORK_NO holds the
        // same text, and "TEMPLATE_ID" is written there too.
        selectedWorkNo = savedInstanceState.getString("KEY_WORK_NO");
        templateId = savedInstanceState.getString("TEMPLATE_ID");
    }

    /**
     * 初始化标题栏。
     */
    private void setupTitleBar() {
        View backBtn = findViewById(R.id.btn_titlebar_back);
        TextView titleText = findViewById(R.id.tv_titlebar_title);
        TextView nextBtn = findViewById(R.id.btn_titlebar_next);

        backBtn.setOnClickListener(this::onBackClick);

        // The title uses the same type order as the empty tip: text, then MV, then music for
        // anything else.
        titleText.setText((isTextAlbum()) ? "文字相册作品" : (isMvAlbum() ? "MV相册作品" : "音乐相册作品"));
        nextBtn.setText("我的视频");
        nextBtn.setVisibility(View.VISIBLE);
        nextBtn.setOnClickListener(this::onNextClick);
    }

    /**
     * 设置列表和刷新布局。
     */
    private void setupViews() {
        int spacing = getResources().getDimensionPixelSize(R.dimen.space_10);
        int createSpace = getResources().getDimensionPixelSize(R.dimen.grid_create_space);
        refreshLayout = findViewById(R.id.refreshLayout);
        // Load-more is enabled from the start; each finish call made by the handler decides
        // whether further paging is allowed.
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnRefreshLoadMoreListener(new com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull com.scwang.smart.refresh.layout.api.RefreshLayout layout) {
                loadMoreWorks();
            }

            @Override
            public void onRefresh(@NonNull com.scwang.smart.refresh.layout.api.RefreshLayout layout) {
                // Without a user, the refresh is closed as having no more data and login is
                // requested. userId is read again in onResume and onUserChanged.
                if (TextUtils.isEmpty(userId)) {
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshWithNoMoreData();
                    }
                    // 未登录时请求登录
                    startLoginForResult(REQUEST_CODE_LOGIN);
                } else {
                    fetchWorks(0);
                }
            }
        });

        recyclerView = findViewById(R.id.data_list_layout);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        // Rows get spacing-sized dividers, plus a footer of grid_create_space below the last row.
        recyclerView.addItemDecoration(new ColorDividerDecoration(spacing,false,false,false,true)
                .setFooterSize(createSpace));
        createButton = findViewById(R.id.btn_create);
        loadingView = findViewById(R.id.view_loading);
        netErrorView = findViewById(R.id.txt_net_error_tip);
        noWorksTip = findViewById(R.id.txt_no_works_tip);
    }

    /**
     * 判断是否为音乐相册模板。
     */
    private boolean isMusicAlbum() {
        return AppConstants.isMusicAlbumType(showType);
    }


    /**
     * 判断是否为MV相册模板。
     */
    private boolean isMvAlbum() {
        return AppConstants.isMvAlbumType(showType);
    }

    /**
     * 判断是否为文字相册模板。
     */
    private boolean isTextAlbum() {
        return AppConstants.isTextAlbumType(showType);
    }

    private void onCreateClick(View v) {
        openTemplates();
    }

    private void onNetErrorClick(View v) {
        // Taps are ignored while a request is pending, so several taps on the error view start
        // only one load.
        if (!isLoadingWorks) {
            refreshWorks();
        }
    }

    private void onEmptyTipClick(View v) {
        openTemplates();
    }

    private void onBackClick(View v) {
        // Taps that isDoubleClick() rejects do nothing.
        if (isDoubleClick()) {
            return;
        }
        handleBackPressed();
    }

    private void onNextClick(View v) {
        if (isDoubleClick()) {
            return;
        }
        openAlbumVideos();
    }

    /**
     * 显示完成提示。
     * @param title 提示标题
     */
    private void showCompleteToast(String title) {
        showToastLong("完成：" + title);
    }

    /**
     * UI线程显示完成提示。
     * @param title 提示标题
     */
    private void postCompleteToast(final String title) {
        AlbumWorksActivity currentActivity = AlbumWorksActivity.this;
        // Runs the toast on the UI thread, so this can be called from a background callback.
        runOnUiThread(() -> currentActivity.showCompleteToast(title));
    }

    /**
     * 显示文本完成提示。
     * @param text 提示文本
     */
    private void showCompleteToastText(String text) {
        showToastLong("完成：" + text);
    }

    /**
     * UI线程显示文本完成提示。
     * @param text 提示文本
     */
    private void postCompleteToastText(final String text) {
        AlbumWorksActivity currentActivity = AlbumWorksActivity.this;
        // Posts to the UI thread in the same way as postCompleteToast, but for a plain text.
        runOnUiThread(() -> currentActivity.showCompleteToastText(text));
    }

    /**
     * 处理返回按键。
     */
    private void handleBackPressed() {
        // A back press first closes an open group picker; only the next back press leaves the
        // screen.
        if (groupSelectFragment != null && groupSelectFragment.isVisible()) {
            hideGroupsFragment();
        } else {
            openMainIfRoot();
            finish();
        }
    }

    /**
     * 发送本地广播通知作品列表更新。
     * @param context 上下文
     * @param uploadId 上传ID
     */
    public static void sendUpdateBroadcast(Context context,String uploadId) {
        // Static, so upload code can notify this screen without holding a reference to it. An
        // empty uploadId sends no extra, which makes the receiver refetch the first page.
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_ALBUM_WORKS);
        if (!TextUtils.isEmpty(uploadId)) {
            intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        }
        BroadcastHelper.sendAction(context, intent);
    }

    /**
     * 注册作品更新广播接收器。
     */
    private void registerUpdateReceiver() {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = null;
                boolean found = false;
                if (intent != null) {
                    id = intent.getStringExtra(EXTRA_UPLOAD_ID);
                    if (!TextUtils.isEmpty(id)) {
                        // Example: an id that matches a listed work with a cover sets that row's
                        // status to 8 in place and makes no request. An unknown id, or a row
                        // without a cover, returns false and leads to fetchWorks(0).
                        found = worksAdapter.updateWorkState(id, 8);
                    }
                }
                if (!found) {
                    fetchWorks(0);
                }
            }
        };
        // Registered in onCreate and unregistered in onDestroy, so updates are received for the
        // whole life of the activity.
        BroadcastHelper.register(this, updateReceiver, ACTION_UPDATE_ALBUM_WORKS);
    }

    /**
     * 确认投稿操作对话框。
     * @param permissionLabel 权限标签
     * @param userId 用户ID
     * @param groupId 群组ID
     * @param workNo 作品编号
     */
    private void confirmPublish(String permissionLabel,final String userId, final long groupId, @NonNull final String workNo) {
        // This dialog has its own listener, so OK goes straight to contributeWork and never
        // reaches this activity's onOkClicked.
        CustomDialogFragment.showWithDefaultListener(this.getSupportFragmentManager(), "当前作品的查看权限为" + permissionLabel + "，是否将作品的查看权限设为公开并投稿？",
                "取消", "投稿", new CustomDialogFragment.OnDialogButtonListener() {
                    @Override
                    public void onOkClicked(String param1, String param2) {
                        contributeWork(userId,groupId,workNo);
                    }

                    @Override
                    public void onCancelClicked(String param1, String param2) {

                    }
                });
    }

    private void confirmDelete(WorksItem item) {
        if (item == null || TextUtils.isEmpty(item.getWorkno())) {
            return;
        }
        // Stored so onOkClicked can fall back to it when the dialog returns no target; it is also
        // saved in onSaveInstanceState.
        selectedWorkNo = item.getWorkno();
        // The tag and work number passed as extras come back as dialogTypeTag and targetId in
        // onOkClicked.
        CustomDialogFragment.showWithExtras(this.getSupportFragmentManager(), "删除后分享链接也将失效，是否删除?",
                "取消", "删除", EXTRA_DIALOG_DELETE, item.getWorkno());
    }

    /**
     * 显示群组选择对话框。
     */
    private void showGroupsSelect() {
        if (!isActiveForUi()) {
            return;
        }

        String name = GroupsSelectFragment.class.getName();
        FragmentManager manager = getSupportFragmentManager();
        // Committing a fragment transaction after the state has been saved throws
        // IllegalStateException, so the picker is not shown then.
        if (manager.isStateSaved()) {
            return;
        }
        // Looking the fragment up by its class-name tag reuses an instance left hidden or restored
        // after recreation, instead of stacking a second one.
        groupSelectFragment = (GroupsSelectFragment) manager.findFragmentByTag(name);
        if (null != groupSelectFragment) {
            manager.beginTransaction().show(groupSelectFragment)
                    .commit();
        } else {
            groupSelectFragment = GroupsSelectFragment.newInstance(0L);
            manager.beginTransaction().replace(R.id.fragment_groups_select, groupSelectFragment, name)
                    .commit();
        }
    }

    /**
     * 配置分享对话框内容。
     * @param item 作品对象
     */
    private void showMoreDialog(WorksItem item) {
        // A null item clears the selection, so getActions builds the menu with no work chosen.
        if (item == null) {
            selectedWorkNo = null;
            selectedWorkType = -1;
            return;
        } else {
            selectedWorkNo = item.getWorkno();
            // The social state is kept so getActions can decide whether to offer the publish
            // entry.
            selectedWorkType = item.getSocialState();
        }

        ShareHelper.WebContent wc = new ShareHelper.WebContent(item);
        // The dialog calls back into getActions for its menu and into onActionClick for the chosen
        // entry.
        MoreActionDialog.showWorksShare(getSupportFragmentManager(), wc, showType, item);
    }

    /**
     * 启动相册作品页面。
     * @param context 上下文
     */
    public static void start(Context context,String showType, boolean gotoTemplates) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, AlbumWorksActivity.class);
        // NEW_TASK lets a non-activity Context start this screen. CLEAR_TOP removes screens
        // stacked above an existing instance in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle(2);
        extras.putBoolean(EXTRA_GOTO_TEMPLATES, gotoTemplates);
        extras.putString(EXTRA_SHOW_TYPE,showType);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * 根据作品数量更新空提示视图。
     */
    private void updateEmptyTip() {
        // The error view is hidden here. The tip is shown when there is no user or nothing is
        // listed, and hidden otherwise.
        netErrorView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(userId)) {
            noWorksTip.setVisibility(View.VISIBLE);
        } else if (worksList.isEmpty()) {
            noWorksTip.setVisibility(View.VISIBLE);
        } else {
            noWorksTip.setVisibility(View.GONE);
        }
    }

    /**
     * 实现分享弹窗动作
     * @param action 动作类型
     * @param workNo 动作参数
     */
    @Override
    public void onActionClick(String action, String workNo) {
        // Set before validation, so a later group choice in onGroupSelected refers to this work.
        selectedWorkNo = workNo;
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(workNo)) {
            return;
        }
        // The work may have left worksList since the dialog opened, for example after a delete
        // event; in that case the user sees an error toast.
        WorksItem item = findWorkById(workNo);
        if (null == item) {
            AppLogger.logWarn(TAG,"未找到作品!"+workNo);
            showToast("数据出错!");
            return;
        }
        // Action names not listed in ActionDef fall through and do nothing.
        switch (action) {
            case ActionDef.more:
                openWorkPage(item,new MoreActionDialog.Action("moreaction"));
                break;
            case ActionDef.changeTemplate:
                openWorkPage(item,new MoreActionDialog.Action("changetemplate"));
                break;
            case ActionDef.delete:
                confirmDelete(item);
                break;
            case ActionDef.publish:
                handlePublish(item);
                break;
        }
    }

    /**
     * 是否隐藏分享按钮。
     * @param type 分享类型
     * @return 是否隐藏
     */
    @Override
    public boolean isShareHidden(String type) {
        // No share type is hidden for works in this list.
        return false;
    }

    /**
     * 分享结果回调。
     * @param platform 分享平台
     */
    @Override
    public void onShareResult(SHARE_MEDIA platform) {
        showToast("分享成功");
    }

    /**
     * 分享取消回调。
     * @param platform 分享平台
     */
    @Override
    public void onShareCancel(SHARE_MEDIA platform) {

    }

    /**
     * 分享错误回调。
     * @param platform 分享平台
     */
    @Override
    public void onShareError(SHARE_MEDIA platform) {

    }

    /**
     * GroupSelectListener implementation
     */
    @Override
    public void onGroupSelected(GroupBean groupBean) {
        // A null group closes the picker and reports an error without contributing.
        if (null == groupBean) {
            hideGroupsFragment();
            showToast("出错了");
            return;
        }
        if (TextUtils.isEmpty(selectedWorkNo)) {
            return;
        }
        WorksItem item = null;
        for (WorksItem data : worksList) {
            if (selectedWorkNo.equals(data.getWorkno())) {
                item = data;
                break;
            }
        }
        if (null == item) {
            return;
        }
        // Any permission other than 4 goes through confirmPublish, whose text asks to set the
        // viewing permission to public first. Permission 4 contributes directly. ContributeSuccess
        // later writes 4 into the row.
        if (4 != item.getPermission()) {
            confirmPublish(item.getPermissionLabel(), userId, groupBean.getId(), item.getWorkno());
            return;
        }
        contributeWork(userId, groupBean.getId(), item.getWorkno());
    }

    @Override
    public void onCancelClick() {
    }

    /**
     * BaseActivity overrides
     */
    @Override
    protected void onEventReceived(@NonNull EventMessage msg) {
        // Events without an action are ignored. Create events refresh the list; update events
        // patch one row when they carry a WorksItem and refresh otherwise; delete events remove a
        // row by target.
        if (TextUtils.isEmpty(msg.getAction())) {
            return;
        }
        switch (msg.getAction()) {
            case "TextAlbumCreated":
            case "MvAlbumCreated":
            case "AlbumWorksCreate": {
                // Refreshes at once if the activity is active; otherwise needsRefresh defers the
                // refresh to onResume.
                if (mActive) {
                    refreshWorks();
                } else {
                    needsRefresh = true;
                }
                // 刷新作品列表
            }
            break;
            case "TextAlbumUpdated":
            case "MvAlbumUpdated":
            case "AlbumWorksUpdated":
            case "TextAlbumWorksSettingChanged":
            case "MvAlbumWorksSettingChanged":
            case "AlbumWorksSettingChanged": {
                // Rows are matched by workno and patched in place, and the change is shown with
                // notifyItemChanged, so the scroll position is kept and no request is made.
                if (msg.getData() instanceof WorksItem) {
                    WorksItem itemData = (WorksItem) msg.getData();
                    if (!TextUtils.isEmpty(itemData.getWorkno())) {
                        for (int i = 0; i < worksList.size(); ++i) {
                            WorksItem item = worksList.get(i);
                            if (itemData.getWorkno().equals(item.getWorkno())) {
                                // A WorksItem flagged as deleted removes the matching row instead
                                // of updating it.
                                if (itemData.isDeleted()) {
                                    worksList.remove(i);
                                    worksAdapter.notifyItemRemoved(i);
                                } else {
                                    // update
                                    item.setPermission(itemData.getPermission());
                                    item.setSocialState(itemData.getSocialState());
                                    // 名称和封面可能变化
                                    item.setTitle(itemData.getTitle());
                                    item.setSharetitle(itemData.getSharetitle());
                                    item.setSharecontent(itemData.getSharecontent());
                                    item.setSharepic(itemData.getSharepic());
                                    item.setShareurl(itemData.getShareurl());
                                    item.setSocialUrl(itemData.getSocialUrl());
                                    item.setSharePicMini(itemData.getSharePicMini());
                                    item.setShareUrlMini(itemData.getShareUrlMini());
                                    worksAdapter.notifyItemChanged(i);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // 刷新作品列表
                    if (mActive) {
                        refreshWorks();
                    } else {
                        needsRefresh = true;
                    }
                }
            }
            break;
            case "TextAlbumDeleted":
            case "MvAlbumDeleted":
            case "AlbumWorksDeleted": {
                // With no target the whole list is refetched. With a target, only the first row
                // with that workno is removed.
                if (TextUtils.isEmpty(msg.getTarget())) {
                    // 刷新作品列表
                    if (mActive) {
                        refreshWorks();
                    } else {
                        needsRefresh = true;
                    }
                } else {
                    for (int i = 0; i < worksList.size(); ++i) {
                        WorksItem item = worksList.get(i);
                        if (msg.getTarget().equals(item.getWorkno())) {
                            worksList.remove(i);
                            worksAdapter.notifyItemRemoved(i);
                            break;
                        }
                    }
                }
            }
            break;
            case "ContributeSuccess":
                // The matched row gets permission 4 and social state 2. From then on,
                // handlePublish refuses it, and getActions omits publish, because 2 is neither -1
                // nor 1.
                String workNo = msg.getTarget();
                if (!TextUtils.isEmpty(workNo)) {
                    int dataIndex = -1;
                    WorksItem item = null;
                    for (int i = 0; i < worksList.size(); ++i) {
                        WorksItem data = worksList.get(i);
                        if (workNo.equals(data.getWorkno())) {
                            item = data;
                            dataIndex = i;
                            break;
                        }
                    }
                    if (item != null) {
                        item.setPermission(4);
                        item.setSocialState(2);
                        worksAdapter.notifyItemChanged(dataIndex);
                    }
                }
                break;
        }
    }

    /**
     * 使用Handler处理异步消息，防止内存泄漏。
     * @param msg 消息
     */
    @Override
    public void onMessageReceived(Message msg) {
        // Messages sent to worksHandler by the Retrofit callbacks arrive here, and this is the
        // only place their results change worksList and the views.
        if (msg == null) {
            return;
        }
        switch (msg.what) {
            case MSG_SHOW_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                break;
            case MSG_HIDE_LOADING:
                loadingView.setVisibility(View.GONE);
                break;
            case MSG_DELETE_SUCCESS:
                // removeCoverOnUi pairs with the showDefaultCover call in deleteWork.
                removeCoverOnUi();
                showToastLong("删除成功");
                String workNo = (String)msg.obj;
                if (!TextUtils.isEmpty(workNo)) {
                    for (int i = 0; i < worksList.size(); ++i) {
                        WorksItem item = worksList.get(i);
                        if (workNo.equals(item.getWorkno())) {
                            worksList.remove(i);
                            worksAdapter.notifyItemRemoved(i);
                            break;
                        }
                    }
                }
                // The same work number is passed to UploadService, so the deleted work is also
                // removed there once the service is bound.
                if (!TextUtils.isEmpty(workNo) && uploadBinder != null) {
                    uploadBinder.getService().deleteAppById(workNo);
                }
                break;
            case MSG_FIRST_PAGE_LOADED:
            case MSG_NEXT_PAGE_LOADED:
                // INVISIBLE rather than GONE keeps the loading view's space in the layout.
                if (loadingView != null && loadingView.getVisibility() != View.INVISIBLE) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                List<WorksItem> list = (List<WorksItem>)msg.obj;
                // A non-empty page means there may be more. It is then downgraded when the page is
                // short: with PAGE_SIZE 20, a 20-item page keeps paging open, while a 7-item page
                // or an empty page closes it with no more data.
                boolean hasMore = (list != null && !list.isEmpty());
                if (MSG_FIRST_PAGE_LOADED == msg.what) {
                    // The first page clears worksList and hands that same list to the adapter.
                    // From then on, list edits made here and in onEventReceived are what the
                    // adapter shows.
                    worksList.clear();
                    worksAdapter.setItems(worksList);
                    worksAdapter.notifyDataSetChanged();
                }
                if (hasMore) {
                    worksList.addAll(list);
                    worksAdapter.notifyDataSetChanged();
                    if (list.size() < PAGE_SIZE) {
                        hasMore = false;
                    }
                }
                // 上拉加载
                if (refreshLayout != null) {
                    if (hasMore) {
                        if (MSG_FIRST_PAGE_LOADED == msg.what) {
                            refreshLayout.finishRefresh();
                        } else {
                            refreshLayout.finishLoadMore();
                        }
                    } else {
                        if (MSG_FIRST_PAGE_LOADED == msg.what) {
                            refreshLayout.finishRefreshWithNoMoreData();
                        } else {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                        }
                    }
                }
                // The empty tip is re-evaluated only after a first page, since appending can never
                // make the list empty.
                if (MSG_FIRST_PAGE_LOADED == msg.what) {
                    updateEmptyTip();
                }
                break;
            case MSG_LOAD_FAILED:
                if (loadingView != null && loadingView.getVisibility() != View.INVISIBLE) {
                    loadingView.setVisibility(View.INVISIBLE);
                }
                showToastLong("获取数据失败");
                // 上拉加载
                if (refreshLayout != null) {
                    // arg1 was set from the sortkey in fetchWorks: 1 closes load-more, 0 closes
                    // refresh.
                    if (msg.arg1 > 0) {
                        refreshLayout.finishLoadMore();
                    } else {
                        refreshLayout.finishRefresh();
                    }
                }
                // The error view replaces the empty tip only when nothing is listed, so a failed
                // load-more leaves existing rows on screen.
                if (worksList.isEmpty()) {
                    if (netErrorView != null) {
                        netErrorView.setVisibility(View.VISIBLE);
                        noWorksTip.setVisibility(View.GONE);
                    }
                }
                break;
            case MSG_DELETE_FAILED:
                removeCoverOnUi();
                showToastLong("删除失败");
                break;
            default:
                break;
        }
    }

    @Override
    public void onAddToCircleStart(long id, String param) {
        // The cover stays until onAddToCircleSuccess or onAddToCircleError calls removeCoverOnUi.
        showDefaultCover();
    }

    @Override
    public void onSelectBack() {
        hideGroupsFragment();
    }

    @Override
    public void onAddToCircleSuccess(long id, String type) {
        // A reply that arrives after the activity starts finishing is dropped, so it does not
        // touch the cover or fragments.
        if (isFinishing()) {
            return;
        }
        removeCoverOnUi();
        if (isActiveForUi()) {
            hideGroupsFragment();
        }
        // The event makes onEventReceived mark the contributed row and update its menu state.
        EventMessage.postEvent(new EventMessage("ContributeSuccess",type,id));
        showToastLong("投稿成功");
    }

    @Override
    public void onAddToCircleError(long id, String type, int errorCode, String errorMessage) {
        if (isFinishing()) {
            return;
        }
        removeCoverOnUi();
        showToast(errorMessage == null ? "出错了!" : errorMessage);
    }

    // CustomDialogFragment.OnDialogButtonListener

    @Override
    public void onOkClicked(String dialogTypeTag, String targetId) {
        // Only the delete dialog is handled here. An empty target falls back to selectedWorkNo,
        // which confirmDelete stored and onSaveInstanceState keeps.
        if (EXTRA_DIALOG_DELETE.equals(dialogTypeTag)) {
            deleteWork(TextUtils.isEmpty(targetId) ? selectedWorkNo : targetId);
        }
    }

    @Override
    public void onCancelClicked(String dialogTypeTag, String targetId) {

    }

    /**
     * Activity lifecycle overrides
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first launch the intent extras supply gotoTemplates and showType; after recreation
        // the saved Bundle replaces them.
        restoreState(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);

        // Leaves before setContentView, so no later code touches views that were never created.
        if (AppConstants.musicAlbumProductId <= 0) {
            // 状态无效时返回首页
            MainActivity.start(this);
            finish();
            return;
        }

        setContentView(R.layout.activity_album_works);

        // Read before setup, because updateEmptyTip and fetchWorks both depend on it.
        userId = Account.getUserId();

        registerUpdateReceiver();
        // Order matters: setupViews finds the views that setupContent then configures, and both
        // run after restoreState has set showType.
        setupTitleBar();
        setupViews();
        setupContent();

        if (isTextAlbum()) {
            // Each album type has its own guide key, so the create-button guide is tracked
            // separately per type.
            TipPreferences.showGuideDefaultSpacing(this, PreferenceManager.getDefaultSharedPreferences(this), createButton, "CREATE_TEXT_ALBUM_TIP_VERSION", 1);
        } else if (isMvAlbum()) {
            TipPreferences.showGuideDefaultSpacing(this, PreferenceManager.getDefaultSharedPreferences(this), createButton, "CREATE_MV_ALBUM_TIP_VERSION", 1);
        } else {
            TipPreferences.showGuideDefaultSpacing(this, PreferenceManager.getDefaultSharedPreferences(this), createButton, "CREATE_ALBUM_TIP_VERSION", 1);
        }

        // The flag is cleared before templates open, so a saved state holds false and recreation
        // does not open templates a second time.
        boolean oldValue = gotoTemplates;
        if (oldValue) {
            gotoTemplates = false;
            openTemplates();
        }

        useFreeAlbumQuota();

        if (!TextUtils.isEmpty(userId)) {
            // Plays only the refresh animation; the first page is fetched directly on the next
            // line, and the handler closes the animation.
            refreshLayout.autoRefreshAnimationOnly();
            fetchWorks(0);
        } else {
            // Without a user, no request is made and the empty tip is shown.
            updateEmptyTip();
        }
    }

    /**
     * Action defines for ActionListener
     */
    public static class ActionDef {
        /**
         * These names are the action values set in the menu configs by getActions and matched in
         * onActionClick.
         */
        public final static String more = "ActionMore";
        public final static String changeTemplate = "ActionChangeTemplate";
        public final static String publish = "ActionPublish";
        public final static String delete = "ActionDelete";
    }

    @Override
    public ArrayList<MoreActionDialog.ActionConfig> getActions() {
        // With no selected work, the social state is passed as -1 so the menu is built for no work
        // chosen.
        return getActions(showType, selectedWorkNo == null ? -1 : selectedWorkType);
    }

    /**
     * 获取作品操作菜单，作品预览-更多: for a work of this type and social state (-1 for no work
     * chosen); the works list and the opened work (WebViewWorksActivity) show the same.
     */
    public static ArrayList<MoreActionDialog.ActionConfig> getActions(String type, int socialState) {
        // Example: an MV type with social state 2 gives operate, change template and delete. A
        // music type with state -1 also gets publish when login is required.
        ArrayList<MoreActionDialog.ActionConfig> menuData = new ArrayList<>();
        menuData.add(new MoreActionDialog.ActionConfig("操作", ActionDef.more));

        if (AppConstants.isMvAlbumType(type) || AppConstants.isMusicAlbumType(type)) {
            menuData.add(new MoreActionDialog.ActionConfig("换模板", ActionDef.changeTemplate));
        }
        // Publish is offered only when login is required and the state is -1 (no work chosen) or
        // 1.
        if (AppConstants.isLoginRequired() && (-1 == socialState || 1 == socialState)) {
            menuData.add(new MoreActionDialog.ActionConfig("投稿", ActionDef.publish));
        }
        menuData.add(new MoreActionDialog.ActionConfig("删除", ActionDef.delete));
        return menuData;
    }

    /**
     * 实现作品列表适配器，绑定和点击事件处理
     */
    private static class WorksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Caches the row's child views once at creation, so binding does not repeat the
         * findViewById lookups.
         */
        static class WorksViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView iconView;
            TextView scanView;
            TextView likeView;
            TextView commentView;
            TextView socialView;
            TextView permissionView;
            TextView timeView;
            View moreView;

            WorksViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.txt_title);
                iconView = itemView.findViewById(R.id.img_icon);
                scanView = itemView.findViewById(R.id.txt_scan);
                likeView = itemView.findViewById(R.id.txt_like);
                commentView = itemView.findViewById(R.id.txt_comment);
                socialView = itemView.findViewById(R.id.txt_social);
                permissionView = itemView.findViewById(R.id.txt_permission);
                timeView = itemView.findViewById(R.id.txt_time);
                moreView = itemView.findViewById(R.id.img_more);
            }
        }

        interface OnWorkActionListener {
            void onWorkClick(WorksItem item);
            void onWorkMoreClick(WorksItem item);
        }

        /**
         * null until setItems is called; afterwards it is the activity's worksList itself.
         */
        private List<WorksItem> items;
        /**
         * Loading, empty and failed covers all show the same loading drawable. RGB_565 stores two
         * bytes per pixel instead of four, halving the memory used for cover bitmaps.
         */
        private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loading)
                .showImageForEmptyUri(R.drawable.ic_loading)
                .showImageOnFail(R.drawable.ic_loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        private OnWorkActionListener actionListener;

        WorksAdapter() {

        }

        void setItems(List<WorksItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return (null == items ? 0 : items.size());
        }

        public void setActionListener(OnWorkActionListener actionListener) {
            this.actionListener = actionListener;
        }

        private void onItemClick(WorksItem item,View v) {
            if (null != actionListener) {
                actionListener.onWorkClick(item);
            }
        }

        private void onItemMoreClick(WorksItem item,View v) {
            if (null != actionListener) {
                actionListener.onWorkMoreClick(item);
            }
        }

        /**
         * Matches the upload id against workno and updates that row's status. A work that has no
         * cover yet returns false, so the caller refetches the list instead.
         */
        boolean updateWorkState(String uploadId, int state) {
            if (null != items && !TextUtils.isEmpty(uploadId)) {
                int i = 0;
                for (WorksItem item : items) {
                    if (uploadId.equals(item.getWorkno())) {
                        if (TextUtils.isEmpty(item.getCoverpic())) {
                            return false;
                        }
                        item.setStatus(state);
                        notifyItemChanged(i);
                        return true;
                    }
                    // The counter follows the loop position, so notifyItemChanged refreshes the
                    // right row.
                    ++i;
                }
            }
            return false;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            WorksViewHolder vh = (WorksViewHolder)holder;
            final WorksItem item = items.get(position);
            if (item == null) {
                return;
            }
            // Listeners are set again on each bind because holders are recycled and must capture
            // the item currently at this position.
            vh.itemView.setOnClickListener(v -> onItemClick(item,v));
            vh.moreView.setOnClickListener(v -> onItemMoreClick(item,v));

            String coverUrl = item.getCoverpic();
            ImageLoader.getInstance().displayImage(coverUrl, vh.iconView, imageOptions);

            BaseActivity.setTextSafe(vh.titleView, item.getTitle());
            vh.scanView.setText(StringUtils.formatCount(item.getViewcount())+"浏览");
            vh.likeView.setText(StringUtils.formatCount(item.getLikesCount())+ "点赞");
            vh.commentView.setText(StringUtils.formatCount(item.getCommentsCount())+"评论");

            // In review mode the social and permission labels are hidden.
            if (FeatureFlags.isReviewMode()) {
                vh.socialView.setVisibility(View.GONE);
                vh.permissionView.setVisibility(View.GONE);
            } else {
                String label = item.getSocialLabel();
                if (! TextUtils.isEmpty(label)) {
                    vh.socialView.setText(label);
                    vh.socialView.setVisibility(View.VISIBLE);
                } else {
                    vh.socialView.setText("");
                    // INVISIBLE rather than GONE keeps the row layout the same whether or not
                    // there is a label.
                    vh.socialView.setVisibility(View.INVISIBLE);
                }
                vh.permissionView.setVisibility(View.VISIBLE);
                vh.permissionView.setText(WorksItem.permissionLabel(item.getPermission()));
            }
            // Shows the first 10 characters of createtime: a 19-character value shows its first
            // 10, while a null value or one shorter than 10 shows blank.
            if (item.getCreatetime() == null || item.getCreatetime().length() < 10) {
                vh.timeView.setText("");
            } else if (item.getCreatetime().length() >= 10) {
                vh.timeView.setText(item.getCreatetime().substring(0, 10));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
            return new WorksViewHolder(itemView);
        }

    }

    /**
     * A non-static inner class, so it can call this activity's openWorkPage and showMoreDialog.
     */
    private class WorkActionHandler implements WorksAdapter.OnWorkActionListener {

        @Override
        public void onWorkClick(WorksItem item) {
            openWorkPage(item,null);
        }

        @Override
        public void onWorkMoreClick(WorksItem item) {
            showMoreDialog(item);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User user) {
        // userId is read again first, so the refresh, or a refresh deferred to onResume, uses the
        // new account.
        userId = Account.getUserId();
        if (mActive) {
            refreshWorks();// 刷新作品列表
        } else {
            needsRefresh = true;
        }
    }

    // Activity lifecycle overrides

    /**
     * 处理返回按键事件。
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // conf captures mBackPressed and clears it, so a back key-up acts only when the flag was
        // already set.
        boolean conf = mBackPressed;
        mBackPressed = false;
        if (isDoubleClick()) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (conf) {
                    handleBackPressed();
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 恢复时更新用户并按需刷新列表。
     */
    @Override
    public void onResume() {
        // userId is updated before any deferred refresh, so the request uses the current account.
        userId = Account.getUserId();
        if (needsRefresh) {
            refreshWorks();
        }
        super.onResume();
    }

    /**
     * 保存实例状态，支持横竖屏切换。
     * @param outState 保存状态
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 保存页面状态
        outState.putBoolean(EXTRA_GOTO_TEMPLATES,gotoTemplates);
        outState.putString(EXTRA_SHOW_TYPE,showType);
        outState.putString(KEY_WORK_NO,selectedWorkNo);
        outState.putString("TEMPLATE_ID",templateId);

        super.onSaveInstanceState(outState);
    }

    /**
     * 清理资源，注销广播和服务。
     */
    @Override
    protected void onDestroy() {
        // Unregisters the receiver that registerUpdateReceiver added in onCreate, then unbinds the
        // service bound in onStart and drops the binder.
        BroadcastHelper.unregister(this,updateReceiver);

        unbindUploadService(uploadConnection);
        uploadBinder = null;

        super.onDestroy();
    }

    /**
     * 启动时绑定上传服务。
     */
    @Override
    public void onStart() {
        super.onStart();

        // Binding here gives uploadBinder a value once UploadService connects; it is released in
        // onDestroy.
        bindUploadService(uploadConnection);
    }
}
