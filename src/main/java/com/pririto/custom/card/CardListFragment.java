/*
 * Shows the signed-in user's business-card works in a staggered grid with pull-to-refresh, and
 * lets the user open, upload, delete or create cards. Network calls go through Retrofit, and their
 * callbacks never touch views: they post message codes that onMessageReceived turns into view and
 * adapter changes and that clear the shared loading flag. That flag keeps a list load and a delete
 * from running at the same time, so each request has to end in a message that resets it. The list
 * reloads on view creation, on resume while BApp.needRefreshWorks is set, on a user-change event,
 * on pull-to-refresh and through refreshData.
 */
package com.pririto.custom.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.ServiceActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.User;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.define.GridSpacingDecoration;
import com.pririto.custom.main.MainCallback;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.upload.UploadService;
import com.pririto.custom.upload.UploadingActivity;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.pririto.custom.config.FeatureFlags;

/**
 * 名片印刷列表
 */

public class CardListFragment extends BaseFragment {

    /**
     * Message codes posted to the handler and switched on in onMessageReceived. The load and
     * delete results carry their payload in msg.obj.
     */
    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;
    private static final int MSG_SHOW_ERROR = 3;
    private static final int MSG_HIDE_ERROR = 4;
    private static final int MSG_LOAD_OK = 12;
    private static final int MSG_LOAD_FAILED = 13;
    private static final int MSG_LOAD_EMPTY = 14;
    private static final int MSG_DELETE_FAILED = 21;
    private static final int MSG_DELETE_OK = 22;


    private static final String TAG = "k0";
    /**
     * 显示模式
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ALT = 1;

    /**
     * 参数: 显示模式
     */
    private static final String ARG_SHOW_MODEL = "ARG_SHOW_MODEL";

    /**
     * 显示模式
     */
    private int showModel;
    /**
     * 网络请求状态
     */
    private boolean loading;
    /**
     * 宿主Activity
     */
    private CardsHost host;
    /**
     * 数据源
     */
    private ArrayList<WorksItem> works;

    /**
     * 名片适配器
     */
    private final CardListAdapter adapter = new CardListAdapter();
    /**
     * 加载中提示
     */
    private View loadingView;
    /**
     * 网络错误提示
     */
    private View netErrorView;

    /**
     * 空内容提示
     */
    private TextView noWorksTip;

    /**
     * 列表相关
     */
    private PullLoadMoreRecyclerView recyclerList;
    /**
     * Pixel gap between grid items, read from resources in initViews and passed to the spacing
     * decoration.
     */
    private int itemSpace;


    /**
     * UI消息处理
     */
    private Handler handler = new WeakMessageHandler(this);
    /**
     * User id used for loading and deleting. It is read again in onCreate, onResume and
     * onUserChanged, so a change of login is seen before the next request.
     */
    private String accountId;
    private View createCardView;

    /**
     * 列表项点击事件
     */
    private CardListAdapter.CardItemListener itemListener = new ItemActionListener();

    /**
     * The host activity must implement this to receive `host`. It also supplies the upload service
     * used after a delete, and the account id checked on pull-to-refresh.
     */
    public interface CardsHost extends MainCallback, UploadService.ServiceAccessor {
    }


    /**
     * Runs every UI change that follows a network result. Each of the load and delete outcomes
     * clears `loading`, so a new load or delete can start afterwards.
     */
    @Override
    public void onMessageReceived(Message msg) {
        if(msg == null)return;

        switch (msg.what) {
            case MSG_SHOW_LOADING: {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case MSG_HIDE_LOADING: {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                break;
            }
            case MSG_SHOW_ERROR: {
                if (netErrorView != null) {
                    netErrorView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case MSG_HIDE_ERROR: {
                if (netErrorView != null) {
                    netErrorView.setVisibility(View.GONE);
                }
                break;
            }
            // Only a successful list load clears the global refresh flag. After a failed load,
            // onResume will try again.
            case MSG_LOAD_OK: {
                loading = false;
                //已刷新，清除刷新标记
                BApp.needRefreshWorks = false;

                if (recyclerList != null) {
                    recyclerList.setRefreshing(false);
                }
                // msg.obj is the response list with each item already tagged as "namecard". It
                // replaces the whole data source rather than merging into it.
                works = (ArrayList<WorksItem>) msg.obj;
                adapter.setItems(works);
                adapter.notifyDataSetChanged();
                updateEmptyTip();
                handler.sendEmptyMessage(MSG_HIDE_ERROR);
                break;
            }

            // Sent when no user is signed in. It clears both the data source and the adapter so
            // the "create" tip shows.
            case MSG_LOAD_EMPTY: {
                loading = false;

                if (recyclerList != null) {
                    recyclerList.setRefreshing(false);
                }
                works = null;
                adapter.setItems(null);
                adapter.notifyDataSetChanged();
                updateEmptyTip();
                handler.sendEmptyMessage(MSG_HIDE_ERROR);
                break;
            }

            // The server's description is sent in msg.obj but not shown. The user sees only a
            // generic toast, and the current list stays as it was.
            case MSG_LOAD_FAILED: {
                loading = false;

                if (recyclerList != null) {
                    recyclerList.setRefreshing(false);
                }
                showShortToast("获取失败!");
                break;
            }
            // msg.obj holds the server's result description when the response carried one. It is
            // null after an exception or a transport failure, and then the shorter text is shown.
            case MSG_DELETE_FAILED: {
                loading = false;

                if (msg.obj != null) {
                    showShortToast("作品删除失败:" + msg.obj);
                } else {
                    showShortToast("作品删除失败");
                }
                break;
            }

            case MSG_DELETE_OK: {
                loading = false;

                showShortToast("作品删除成功");

                // msg.obj is the work number that deleteWork captured when the request was made.
                // It is used both to drop the matching upload-service entry and to remove the row
                // from the adapter.
                String workNo = (String) msg.obj;
                if (host != null && workNo != null && host.getService() != null) {
                    host.getService().deleteAppById(workNo);
                }

                //界面更新
                adapter.removeItem(workNo);
                updateEmptyTip();

                break;
            }
        }
    }


    /**
     * UI恢复，按需刷新数据
     */

    @Override
    public void onResume() {
        // A reload happens here only when BApp.needRefreshWorks is set. If the id is empty, the
        // adapter is emptied without any network call.
        super.onResume();

        //需要刷新时重新加载数据
        if (BApp.needRefreshWorks) {
            accountId = Account.getUserId();
            if (TextUtils.isEmpty(accountId)) {
                adapter.setItems(null);
                adapter.notifyDataSetChanged();
            } else {
                //刷新数据
                loadWorks();
            }
        }
    }


    /**
     * 用户切换事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User loginInfoEvent) {
        // Called for a login or logout event on the main thread. An empty id clears the adapter;
        // any other id starts a fresh load, unless a request is already running.
        accountId = Account.getUserId();
        if (TextUtils.isEmpty(accountId)) {
            adapter.setItems(null);
            adapter.notifyDataSetChanged();
        } else {
            //刷新数据
            loadWorks();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement CardsHost leaves `host` null. Every use of it is
        // null-checked, and onDetach clears it again.
        if (context instanceof CardsHost) {
            host = (CardsHost) context;
        } else {
            host = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        host = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The display mode is stored in showModel, which no member here reads.
        if (getArguments() != null) {
            showModel = getArguments().getInt(ARG_SHOW_MODEL);
        }

        // Read this early so that the loadWorks call in onCreateView already has the user id.
        accountId = Account.getUserId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cards, container, false);
        initTitleBar(view);
        initViews(view);
        initListeners();

        // The first load runs after initViews and initListeners. loadWorks touches recyclerList,
        // and its result goes to an adapter that already has a listener.
        loadWorks();
        return view;
    }


    private void initViews(View view) {
        // Column count and spacing come from resources, so the layout can differ by screen
        // configuration. The same column count drives both the staggered grid and the spacing
        // decoration.
        int columns = getResources().getInteger(R.integer.card_item_column);
        itemSpace = getResources().getDimensionPixelSize(R.dimen.template_item_divider_span);
        int createHeight = getResources().getDimensionPixelSize(R.dimen.grid_create_space);

        //自由瀑布
        recyclerList = (PullLoadMoreRecyclerView) view.findViewById(R.id.data_list_layout);
        recyclerList.getRecyclerView().setHasFixedSize(true);
        recyclerList.setPullRefreshEnable(true);
        // Only pull-down refresh is enabled. The whole list arrives in one response, which is why
        // RefreshListener.onLoadMore does nothing.
        recyclerList.setPushRefreshEnable(false);
        recyclerList.setStaggeredGridLayout(columns);
        recyclerList.addItemDecoration(new GridSpacingDecoration(columns, itemSpace, true, createHeight));
        recyclerList.setOnPullLoadMoreListener(new RefreshListener());


        loadingView = view.findViewById(R.id.view_loading);
        netErrorView = view.findViewById(R.id.txt_net_error_tip);

        // Both overlays start hidden. The loading overlay is shown only while a delete runs; list
        // loads show the pull-to-refresh spinner instead.
        loadingView.setVisibility(View.GONE);
        netErrorView.setVisibility(View.GONE);

        noWorksTip = (TextView) view.findViewById(R.id.txt_no_works_tip);
        Drawable topDrawable = getResources().getDrawable(R.drawable.tip_no_cards);
        noWorksTip.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);

        //创建区域
        createCardView = view.findViewById(R.id.cardCreateView);
    }

    /**
     * Retry handler for the network-error tip. It does nothing while a request is running, and it
     * hides the tip before calling loadWorks.
     */
    private void retryLoad(View view) {
        //判断网络是否可用
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        if (loading) return;
        netErrorView.setVisibility(View.GONE);
        loadWorks();
    }

    private void onEmptyTipClick(View view) {
        openCreateCard();
    }

    private void onCreateViewClick(View view) {
        openCreateCard();
    }


    private void initListeners() {
        // When FeatureFlags.isEnabled() returns false, the create area is made INVISIBLE rather
        // than GONE, so its space in the layout is kept.
        if (!FeatureFlags.isEnabled()) {
            createCardView.setVisibility(View.INVISIBLE);
        }

        //网络错误提示重新加载
        netErrorView.setOnClickListener(CardListFragment.this::retryLoad);

        //列表项点击事件
        adapter.setListener(itemListener);

        //禁止刷新动画
        BaseActivity.disableItemAnimation(recyclerList.getRecyclerView());
        // Item animations are turned off before the adapter is attached. Every load replaces the
        // items with notifyDataSetChanged.
        recyclerList.setAdapter(adapter);

        //空视图提示
        noWorksTip.setText("点击创建名片");
        noWorksTip.setOnClickListener(CardListFragment.this::onEmptyTipClick);

        //创建按钮
        createCardView.setOnClickListener(this::onCreateViewClick);

    }

    /**
     * 删除作品
     *
     * @param userID 用户ID
     * @param worksId 作品ID
     */
    private void deleteWork(final String userID, final String worksId) {
        //网络请求中.....
        if (loading) return;
        // An empty user id or work id ends the call before the network check and before `loading`
        // is set. A stale confirm dialog therefore cannot lock the list.
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(worksId)) return;

        //判断网络是否可用
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        //加载中...
        loading = true;

        //统计
        MobclickAgent.onEvent(getContext(), "card_delete");

        //显示加载中
        handler.sendEmptyMessage(MSG_SHOW_LOADING);

        //网络请求
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")//设置Post请求的地址
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        // The product id for business cards is sent along with the work number, so the server
        // deletes within that product.
        ApiService service = retrofit.create(ApiService.class);
        long prodType = AppConstants.nameCardProductId;
        Map<String, Object> options = DataHelper.createParams(userID);
        options.put("workno", worksId);
        options.put("productid", prodType);

        Call<BaseResult> call = service.delwork(options);
        // The callbacks only post messages. HIDE_LOADING is sent before the result message, so the
        // overlay is gone before the toast appears.
        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                // The loading overlay and the `loading` flag are both reset only by the messages
                // below. A null handler here would leave `loading` set.
                if (handler == null) return;
                handler.sendEmptyMessage(MSG_HIDE_LOADING);
                try {
                    BaseResult res = response.body();
                    if (res != null && res.isSuccess()) {
                        // The captured worksId travels in the message, so MSG_DELETE_OK removes
                        // the exact row the user confirmed.
                        handler.sendMessage(handler.obtainMessage(MSG_DELETE_OK, worksId));
                    } else {
                        String desc = res != null ? res.getResultDesc() : null;
                        handler.sendMessage(handler.obtainMessage(MSG_DELETE_FAILED, desc));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception while reading the body posts the failure with no description,
                    // and the toast then has no detail.
                    handler.sendEmptyMessage(MSG_DELETE_FAILED);
                }

            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                t.printStackTrace();
                if (handler == null) return;
                handler.sendEmptyMessage(MSG_HIDE_LOADING);
                handler.sendEmptyMessage(MSG_DELETE_FAILED);
            }
        });
    }

    /**
     * 作品列表加载
     */
    private void loadWorks() {
        //网络请求中.....
        if (loading) return;
        //判断网络是否可用
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            if (recyclerList != null) {
                recyclerList.setRefreshing(false);
            }
            return;
        }

        //用户未登录 不显示作品列表
        if (TextUtils.isEmpty(accountId)) {
            Message.obtain(handler, MSG_LOAD_EMPTY).sendToTarget();
            return;
        }
        //加载中...
        loading = true;

        // The spinner is turned on only when pull-to-refresh has not already shown it, as with a
        // load started on resume or by a user change.
        if (recyclerList != null && !recyclerList.isRefresh()) {
            recyclerList.setRefreshing(true);
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")//设置Post请求的地址
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        Map<String, Object> options = DataHelper.createParams(accountId);
        // The list is filtered by the "namecard" product type, which differs from the numeric
        // product id that deleteWork sends.
        options.put("prodtype", "namecard");
        // This local handler shadows the field. The callbacks below post their results through it,
        // rather than through the field that the null checks in deleteWork use.
        final Handler handler = new WeakMessageHandler(this);
        Call<ResultList<WorksItem>> call = service.getworks(options);

        call.enqueue(new Callback<ResultList<WorksItem>>() {

            @Override
            public void onResponse(Call<ResultList<WorksItem>> call, Response<ResultList<WorksItem>> response) {
                try {
                    ResultList<WorksItem> res = response.body();
                    // A response is treated as loaded only when the body is non-null, reports
                    // success and has a non-null list. An empty list still counts as success, and
                    // then the "create" tip shows.
                    if (res != null && res.isSuccess() && res.list != null) {
                        // Each item is tagged "namecard" before it reaches the UI, so later
                        // screens and uploads see the product type.
                        for (WorksItem item : res.list) {
                            item.setProductType("namecard");
                        }
                        handler.sendMessage(handler.obtainMessage(MSG_LOAD_OK, res.list));
                    } else {
                        String desc = res != null ? res.getResultDesc() : null;
                        handler.sendMessage(handler.obtainMessage(MSG_LOAD_FAILED, desc));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                }

            }

            @Override
            public void onFailure(Call<ResultList<WorksItem>> call, Throwable t) {
                t.printStackTrace();
                // A transport failure only stops the spinner and shows a toast. The network-error
                // tip is not shown on this path.
                handler.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        });


    }

    /**
     * Reloads the list, as when a card finished uploading while the list is shown.
     */
    @Override
    public void refreshData() {
        // Calls loadWorks directly, so nothing happens while a request is already running or the
        // network is down.
        loadWorks();
    }

    /**
     * 创建名片
     */
    private void openCreateCard() {
        CardsActivity.start(getActivity());
    }


    /**
     * 开始上传
     *
     * @param workId 作品编号
     */
    private void startUpload(String workId) {
        //网络可用
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        // Opens the upload screen for this work as a "namecard" product. The meaning of the
        // numeric and boolean arguments is set by UploadingActivity.start.
        UploadingActivity.start(getActivity(), "namecard", workId, 0L, true, true, false);
    }

    /**
     * 标题栏设置
     */
    private void initTitleBar(View view) {
        view.findViewById(R.id.btn_titlebar_back).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.tv_titlebar_title)).setText("名片印刷");
        TextView nextText = (TextView) view.findViewById(R.id.btn_titlebar_next);
        nextText.setText("客服");
        nextText.setVisibility(View.VISIBLE);
        nextText.setOnClickListener(this::onServiceClick);
    }

    /**
     * 下拉刷新监听
     */
    private class RefreshListener implements PullLoadMoreRecyclerView.PullLoadMoreListener {

        @Override
        public void onRefresh() {
            // With no account on the host, the spinner stops and nothing is requested. When host
            // is null, loadWorks runs and checks the fragment's own accountId.
            if (host != null && TextUtils.isEmpty(host.getAccountId())) {
                if (recyclerList != null) {
                    recyclerList.setRefreshing(false);
                }
                return;
            }
            loadWorks();
        }

        @Override
        public void onLoadMore() {
        }

    }

    /**
     * 名片列表点击事件
     */
    private class ItemActionListener implements CardListAdapter.CardItemListener {
        /**
         * 点击预览
         */
        @Override
        public void onItemClick(View view, WorksItem workItem) {
            // isFastClick filters out rapid repeat taps. Preview opens by work number with the
            // "namecard" key.
            if (isFastClick()) return;

            //打开作品详情
            if (workItem != null) {
                WebViewWorksActivity.startWithKey(getActivity(), "namecard", workItem.getWorkno());
            }
        }


        /**
         * 上传点击
         */
        @Override
        public void onUploadClick(View view, WorksItem workItem) {
            if (isFastClick()) return;
            //上传
            if (workItem != null && workItem.getStatus() != 8) {
                // Reached only for a non-null item whose status is not 8. An item with status 8
                // starts no upload when tapped.
                startUpload(workItem.getWorkno());
            }
        }

        /**
         * 删除点击
         *
         * @param view
         * @param item 作品
         */
        @Override
        public void onDeleteClick(View view, WorksItem item) {
            if (isFastClick()) return;

            showDeleteDialog(item);
        }

    }

    private void showDeleteDialog(final WorksItem item) {
        // A null item shows no dialog. Confirming deletes with the accountId current at that
        // moment, so an account that was emptied in between makes deleteWork return at once.
        if (item == null) return;
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                deleteWork(accountId, item.getWorkno());
            }
        };
        String message = "名片删除后无法恢复，是否删除?";
        new ConfirmDialog(getActivity(), message
                , "取消"
                , "删除"
                , listener
        ).show();
    }

    /**
     * Visibility depends on the `works` field, not on the adapter. A list of 0 items shows the
     * tip, just as a null list does.
     */
    private void updateEmptyTip() {
        if (noWorksTip == null) return;
        if (works == null || works.isEmpty()) {
            noWorksTip.setVisibility(View.VISIBLE);
        } else {
            noWorksTip.setVisibility(View.GONE);
        }
    }

    private void onServiceClick(View view) {
        if (isFastClick()) return;

        //进入在线客服
        ServiceActivity.start(getContext());
    }

    /**
     * Stores the mode in the arguments Bundle, so onCreate can read it back after the fragment is
     * recreated.
     */
    public static CardListFragment newInstance(int showModel) {

        CardListFragment fragment = new CardListFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_SHOW_MODEL, showModel);
        fragment.setArguments(args);
        return fragment;
    }
}
