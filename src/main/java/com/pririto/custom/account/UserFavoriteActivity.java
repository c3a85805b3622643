/*
 * Lists the signed-in user's favorited works with pull-to-refresh and paged load-more, and lets
 * the user toggle a like on each item. Page requests run through Retrofit and like toggles through
 * SocialApiClient. Their callbacks change no views; they post messages to a WeakMessageHandler,
 * and onMessageReceived then updates favoriteWorks, the adapter and the refresh layout. The
 * loading flag allows one page request at a time and the toggling flag one like request at a time.
 * Paging uses the favorite id of the last loaded item as a cursor, and a "FavoriteWorks" event
 * reloads the first page at once or on the next onResume.
 */
package com.pririto.custom.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.User;
import com.pririto.custom.feed.LikeResult;
import com.pririto.custom.main.WorksAdapter;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.social.GroupActivity;
import com.pririto.custom.social.SocialApiClient;
import com.pririto.custom.social.SocialWorksMode;
import com.pririto.custom.social.UserActivity;
import com.pririto.custom.social.WorksDetailActivity;
import com.pririto.photoprint.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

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

/**
 * 我的收藏
 */
public class UserFavoriteActivity extends BaseActivity {
    private static final String TAG = "UserFavoriteActivity";

    private static final int MSG_CODE_11 = 11;
    private static final int MSG_CODE_12 = 12;

    /**
     * Page results posted by loadWorks; each of these three cases clears loading in
     * onMessageReceived.
     */
    private static final int MSG_LOAD_FIRST_OK = 41;
    private static final int MSG_LOAD_MORE_OK = 42;
    private static final int MSG_LOAD_FAILED = 43;

    private static final int MSG_CODE_51 = 51;
    private static final int MSG_CODE_52 = 52;
    /**
     * Sent as the page size; a page with fewer items than this marks the end, so 13 items after a
     * full page of 20 turns off further load-more.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Like-toggle stages posted from toggleFavorite's callback: START shows the cover, and DONE or
     * FAILED removes it.
     */
    private static final int MSG_TOGGLE_START = 71;
    private static final int MSG_TOGGLE_DONE = 72;
    private static final int MSG_TOGGLE_FAILED = 73;

    TextView titleView;
    RecyclerView listView;               //列表
    SmartRefreshLayout refreshLayout;   //下拉刷新
    /**
     * Set just before a request goes out; while it is true, loadWorks ignores calls, so a refresh
     * and a load-more can't overlap.
     */
    private boolean loading;            //加载中

    /**
     * Holds the rows in server order. A first page hands this list to the adapter through setData,
     * and later pages are appended to the same list followed only by notifyItemRangeInserted.
     */
    private final List<SocialWorksMode> favoriteWorks = new ArrayList<>();
    private final WorksAdapter adapter = new WorksAdapter(true);

    /**
     * Set when a FavoriteWorks event arrives while mActive is false, and consumed by the next
     * onResume.
     */
    private boolean resumeRefresh;
    /**
     * Set before the like request and cleared in onSuccess or onError; while it is true, further
     * like taps are ignored.
     */
    private boolean toggling;

    private final WeakMessageHandler handler = new WeakMessageHandler(this);

    private void toggleFavorite(SocialWorksMode works) {
        // The guards run in this order: null item, request already in flight, no network with a
        // toast, no signed-in user leading to goLogin; only after all of them is toggling set and
        // the request sent.
        if (works == null) {
            return;
        }
        if (toggling) {
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        final String userNo = com.pririto.custom.account.Account.getUserId();
        if (TextUtils.isEmpty(userNo)) {
            goLogin();
            return;
        }

        toggling = true;
        final WeakMessageHandler toggleHandler = new WeakMessageHandler(this);
        // Asks for the opposite of the current state: a liked work sends false and an unliked one
        // sends true.
        SocialApiClient.setWorkLike(userNo, works.getWorkNo(), !works.isLiked(),
                new SocialApiClient.LikeCallback() {
                    @Override
                    public void onStart() {
                        toggling = true;
                        toggleHandler.sendEmptyMessage(MSG_TOGGLE_START);
                    }

                    @Override
                    public void onSuccess(LikeResult result) {
                        toggling = false;
                        // Copies the server's state and count into the same object the adapter
                        // passed in, then posts that object so refreshWorks can find it by work
                        // number.
                        works.setLikeState(result.getLikeState());
                        works.setLikeCount(result.getLikeCount());
                        Message.obtain(toggleHandler, MSG_TOGGLE_DONE, works).sendToTarget();
                    }

                    @Override
                    public void onError(int code, String errmsg) {
                        toggling = false;
                        // errmsg becomes the toast text; a null message falls back to the generic
                        // text in onMessageReceived.
                        Message msg = Message.obtain(toggleHandler, MSG_TOGGLE_FAILED, errmsg);
                        msg.sendToTarget();
                    }
                });
    }

    /**
     * A lastWorksId of 0 loads the first page and replaces the list; a value above 0 is a cursor
     * and the page is appended. A missing user number finishes the page. No network posts
     * MSG_LOAD_FAILED and returns.
     */
    private void loadWorks(final long lastWorksId) {
        if (loading) {
            return;
        }
        // Without a signed-in user the page toasts and closes without touching loading.
        if (TextUtils.isEmpty(Account.getUserId())) {
            showToast("请登录!");
            finish();
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            return;
        }
        // Set only after every early return, so a failed guard never leaves loading stuck at true.
        loading = true;
        Map<String, Object> params = DataHelper.createParams();
        params.put("cattype", "work");//查询作品收藏
        // The cursor goes out as key: 0 for the first page, otherwise the favorite id of the last
        // loaded item.
        params.put("key", lastWorksId);//LongValue
        params.put("count", PAGE_SIZE);

        // A new Retrofit instance is built for each request, using the shared client from
        // OkHttpUtil.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        ApiService apiService = retrofit.create(ApiService.class);
        Call<ResultList<SocialWorksMode>> call = apiService.queryStowedWorks(params);
        call.enqueue(new Callback<ResultList<SocialWorksMode>>() {
            @Override
            public void onFailure(Call<ResultList<SocialWorksMode>> call, Throwable t) {
                AppLogger.logThrowable(TAG, t);
                handler.sendEmptyMessage(MSG_LOAD_FAILED);
            }

            @Override
            public void onResponse(Call<ResultList<SocialWorksMode>> call, Response<ResultList<SocialWorksMode>> response) {
                try {
                    ResultList<SocialWorksMode> result = response.body();
                    // Retrofit gives a null body for a non-success HTTP status, so such replies
                    // take the failure branch with a null message and show the generic toast.
                    if (result != null && result.isSuccess() && result.list != null) {
                        if (lastWorksId > 0) {
                            handler.sendMessage(handler.obtainMessage(MSG_LOAD_MORE_OK, result.list));
                        } else {
                            handler.sendMessage(handler.obtainMessage(MSG_LOAD_FIRST_OK, result.list));
                        }
                    } else {
                        String msg = result != null ? result.getResultDesc() : null;
                        handler.sendMessage(handler.obtainMessage(MSG_LOAD_FAILED, msg));
                    }
                } catch (Exception e) {
                    AppLogger.logThrowable(TAG, e);
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
            }
        });
    }

    private void openGroup(SocialWorksMode work) {
        // Items without a group or an author are ignored instead of opening a page.
        if (work != null && work.getGroup() != null) {
            GroupActivity.start(this, work.getGroup().getId(), null);
        }
    }

    private void openUser(SocialWorksMode work) {
        if (work != null && work.getAuthor() != null) {
            UserActivity.start(this, work.getAuthor());
        }
    }

    //--------------------------------------------------------------------------------------------
    // ### 初始化相关 ###
    //初始化布局
    private void initViews() {
        titleView = findViewById(R.id.tv_titlebar_title);
        listView = findViewById(R.id.data_list_layout);
        refreshLayout = findViewById(R.id.refreshLayout);

        // The back button goes through onViewClicked and its double-click guard.
        findViewById(R.id.btn_titlebar_back).setOnClickListener(this::onViewClicked);

    }

    //从参数获取数据
    private void readArguments(Bundle bundle) {
    }

    //设置列表
    private void setupList() {
        titleView.setText("我的收藏");
        // Pull-down calls loadFirstPage and pull-up calls loadNextPage; both go through loadWorks,
        // whose loading flag drops a second request while one is running.
        refreshLayout.setOnRefreshLoadMoreListener(new com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull com.scwang.smart.refresh.layout.api.RefreshLayout refreshlayout) {
                loadNextPage();
            }

            @Override
            public void onRefresh(@NonNull com.scwang.smart.refresh.layout.api.RefreshLayout refreshlayout) {
                loadFirstPage();
            }
        });

        // The dividers are transparent, so the decoration only adds space_9 pixels of spacing
        // between items.
        int dividerWidth = getResources().getDimensionPixelSize(R.dimen.space_9);
        ColorDividerDecoration divider = new ColorDividerDecoration(0, false)
                .setDividerColor(Color.TRANSPARENT).setDividerSize(dividerWidth);
        this.listView.addItemDecoration(divider);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.listView.setLayoutManager(layoutManager);
        this.listView.setAdapter(adapter);

        // The like button goes to toggleFavorite; the other taps open the group, the works detail
        // by work number, or the author page.
        adapter.setListener(new WorksAdapter.WorksAdapterListener() {
            @Override
            public void onLikeClick(SocialWorksMode mode) {
                toggleFavorite(mode);
            }

            @Override
            public void onGroupClick(SocialWorksMode mode) {
                openGroup(mode);
            }

            @Override
            public void onWorksClick(SocialWorksMode mode) {
                if (mode == null) {
                    return;
                }
                WorksDetailActivity.launchByNo(UserFavoriteActivity.this, mode.getWorkNo());
            }

            @Override
            public void onUserClick(SocialWorksMode mode) {
                openUser(mode);
            }
        });
    }

    /** 自动刷新 */
    private void autoRefresh() {
        // autoRefresh puts the layout into its pull-down state, which fires onRefresh and so
        // loadFirstPage.
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    private void loadNextPage() {
        // With nothing loaded there is no cursor, so a load-more falls back to the first page.
        // Otherwise the last item's favorite id, not its work number, is the cursor: a last item
        // with favorite id 1234 sends key 1234.
        if (favoriteWorks.isEmpty()) {
            loadFirstPage();
        } else {
            loadWorks(favoriteWorks.get(favoriteWorks.size() - 1).getFavoriteId());
        }
    }

    //--------------------------------------------------------------------------------------------
    // ### 点击事件相关 ###
    //返回
    private void finishWithBack() {
        // openMainIfRoot runs before finish.
        openMainIfRoot();
        finish();
    }

    private void loadFirstPage() {
        loadWorks(0);
    }

    //--------------------------------------------------------------------------------------------
    // ### 全局监听相关 ###

    public static void startPage(Context context) {
        // A null context is ignored instead of throwing.
        if (context == null) return;
        context.startActivity(new Intent(context, UserFavoriteActivity.class));
    }

    private void onViewClicked(View view) {
        // A click counted by isDoubleClick is dropped.
        if (isDoubleClick()) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.btn_titlebar_back) {
            finishWithBack();
        }
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage eventMsg) {
        String action = eventMsg.getAction();
        if ("FavoriteWorks".equals(action)){
            // While mActive is true the reload starts now, preferring the layout so that the
            // refresh indicator shows; otherwise the reload waits for onResume.
            if (mActive) {
                if (refreshLayout != null) {
                    refreshLayout.autoRefresh();
                } else {
                    loadFirstPage();
                }
            } else {
                resumeRefresh = true;
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // ### Activity生命周期相关 ###

    //Handler回调
    @Override
    public void onMessageReceived(Message msg) {
        // Messages that arrive while the activity is finishing are dropped, so late replies don't
        // update a closing page.
        if (msg == null || isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_LOAD_FIRST_OK: {
                loading = false;
                List<SocialWorksMode> workslist = (List<SocialWorksMode>) msg.obj;
                if (refreshLayout != null) {
                    if (workslist != null) {
                        // A full page leaves load-more enabled; a short one signals that no more
                        // data exists.
                        if (workslist.size() < PAGE_SIZE) {
                            refreshLayout.finishRefreshWithNoMoreData();
                        } else {
                            refreshLayout.finishRefresh();
                        }
                    } else {
                        refreshLayout.finishRefresh();
                    }
                }
                // The list is cleared even when the result is null, so a successful empty reply
                // shows an empty list.
                favoriteWorks.clear();
                if (workslist != null) {
                    this.favoriteWorks.addAll(workslist);
                }
                adapter.setData(favoriteWorks);
                adapter.setDataLoaded(true);
                adapter.notifyDataSetChanged();
                break;
            }
            case MSG_LOAD_MORE_OK: {
                loading = false;
                List<SocialWorksMode> moreList = (List<SocialWorksMode>) msg.obj;
                int oldCount = favoriteWorks.size();
                // An empty further page only ends load-more, and the list is left unchanged.
                if (moreList != null && !moreList.isEmpty()) {
                    if (refreshLayout != null) {
                        if (moreList.size() < PAGE_SIZE) {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                        } else {
                            refreshLayout.finishLoadMore();
                        }
                    }
                    this.favoriteWorks.addAll(moreList);
                    adapter.notifyItemRangeInserted(oldCount, moreList.size());
                } else {
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    }
                }
                break;
            }
            case MSG_LOAD_FAILED: {
                loading = false;
                if (refreshLayout != null) {
                    // The finish call depends on the layout's state: a failure during pull-down
                    // ends the refresh, one during load-more ends the load-more, and in any other
                    // state only the toast is shown.
                    RefreshState refreshState = refreshLayout.getState();
                    if (RefreshState.Refreshing == refreshState) {
                        refreshLayout.finishRefresh();
                    } else if (RefreshState.Loading == refreshState) {
                        refreshLayout.finishLoadMore();
                    }
                }
                showToast(msg.obj != null ? msg.obj.toString() : "出错了");
                break;
            }
            case MSG_TOGGLE_START: {
                showDefaultCover();
                break;
            }
            case MSG_TOGGLE_DONE: {
                // DONE and FAILED both remove the cover that START showed.
                removeCoverOnUi();
                SocialWorksMode worksMsg = (SocialWorksMode) msg.obj;
                if (worksMsg != null && !TextUtils.isEmpty(worksMsg.getWorkNo())) {
                    adapter.refreshWorks(worksMsg.getWorkNo());
                }
                break;
            }
            case MSG_TOGGLE_FAILED: {
                removeCoverOnUi();
                showToast(msg.obj != null ? msg.obj.toString() : "出错了");
                break;
            }
            default: {
                break;
            }
        }

    }

    //--------------------------------------------------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User u) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readArguments(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);

        // Checked before setContentView, so without a signed-in user the views are never created
        // and the early return keeps setupList away from null views.
        if (TextUtils.isEmpty(com.pririto.custom.account.Account.getUserId())) {
            showToast("请登录!");
            finishWithBack();
            return;
        }

        setContentView(R.layout.activity_user_favorite);
        initViews();
        setupList();

        // The first load starts 100 ms later through the handler, using the same autoRefresh path
        // as a manual pull-down.
        handler.postDelayed(this::autoRefresh, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every back key-up is consumed, but the page closes only when mBackPressed was set; the
        // flag is reset on every key-up.
        boolean isBackKey = mBackPressed;
        mBackPressed = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isBackKey) {
                finishWithBack();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumeRefresh) {
            // The flag is cleared before reloading, so one missed event leads to exactly one
            // reload.
            resumeRefresh = false;
            if (refreshLayout != null) {
                refreshLayout.autoRefresh();
            } else {
                loadFirstPage();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
