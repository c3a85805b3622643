/*
 * Shows a paged list of the signed-in user's income (reward) or expense records, one tab at a
 * time, inside a pull-to-refresh layout. Refresh and load-more gestures go to loadRewards or
 * loadExpenses with a cursor key. Each builds a Retrofit call and feeds the reply through a
 * CallbackDispatcher into callbacks that update the matching list field, adapter, refresh state
 * and empty tip. The two lists live on the fragment rather than the view, so they survive view
 * recreation and are bound again in onActivityCreated. A needsReload flag, consumed in onResume,
 * holds back reloads caused by user changes until the fragment is resumed.
 */
package com.pririto.custom.account;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.activity.NormalActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.User;
import com.pririto.custom.feed.MessageManager;
import com.pririto.custom.server.AccountApi;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.social.AuthorBean;
import com.pririto.custom.social.UserActivity;
import com.pririto.custom.util.AppUtils;
import com.pririto.photoprint.R;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 收入/支出明细页
 */
public class WalletDetailFragment extends BaseFragment {

    /**
     * Page size sent as count. A page with fewer items than this is taken as the last one: 20
     * items keeps load-more enabled, while 7 marks no more data.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Arguments key for the tab type. onCreate reads it and setShowType rewrites it, so a
     * recreated fragment reopens on the same tab.
     */
    private static final String showTypeKey = "ARG_SHOW_TYPE";

    /** 显示收入 */
    public static final int TYPE_INCOME = 0;

    /** 显示支出 */
    public static final int TYPE_EXPENSE = 1;

    /**
     * Views bound in bindViews. They stay null before onCreateView, which is why the UI helpers
     * check for null.
     */
    TextView titleView;
    RefreshLayout refreshLayout;
    TextView serviceChargeTipView;
    RecyclerView dataListView;
    TextView emptyTipView;

    /**
     * User id captured in onCreate and on user change events. updateEmptyView shows the empty tip
     * only when it is non-empty.
     */
    private String userId;

    private NormalActivity activity;
    /**
     * Percentage of each reward taken as a service fee, read from the account config. It stays 0
     * until the fetch succeeds.
     */
    private int serviceChargeRate;
    private int showType = TYPE_INCOME;
    private boolean loading = false;
    private boolean loadingExpenses = false;
    /**
     * Records shown on each tab, kept in step with the adapters. The last element's sort key is
     * the cursor for the next page.
     */
    private final ArrayList<IncomeRecord> rewardList = new ArrayList<>();
    private final ArrayList<ExpenseRecord> expenseList = new ArrayList<>();
    /**
     * Starts true so the first onResume triggers a refresh. onUserChanged sets it again when the
     * user changes while the fragment is not resumed.
     */
    private boolean needsReload = true;

    /**
     * Switches the title, empty text, adapter and fee tip to the current tab. Before the view
     * exists it does nothing, and onCreateView applies the tab later.
     */
    private void refreshTabUi() {
        if (dataListView == null) {
            return;
        }
        if (isExpenseTab()) {
            titleView.setText("支出");
            emptyTipView.setText("暂无支出记录");
            dataListView.setAdapter(expenseAdapter);
            serviceChargeTipView.setVisibility(View.GONE);
        } else {
            titleView.setText("收入");
            emptyTipView.setText("暂无收入记录");
            dataListView.setAdapter(incomeAdapter);
            serviceChargeTipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row callbacks given to the income adapter. Author taps open the profile, reward taps show
     * the fee breakdown dialog, and expense taps do nothing.
     */
    private final DetailListener detailListener = new DetailListener() {
        @Override
        public void onAuthorClick(AuthorBean author) {
            openAuthorProfile(author);
        }

        @Override
        public void onExpenseItemClick(ExpenseRecord item) {
        }

        @Override
        public void onRewardItemClick(IncomeRecord item) {
            showRewardDetailDialog(item);
        }
    };

    private final WalletAdapter incomeAdapter = new WalletAdapter(detailListener);
    private final ExpenseAdapter expenseAdapter = new ExpenseAdapter();

    /**
     * Called from onCreate, so the reply can arrive before or after the view exists.
     * updateServiceChargeTipText skips a missing view and onActivityCreated applies the text
     * again, so the rate appears either way. Empty, error and list replies leave the rate at 0.
     */
    private void fetchServiceChargeRate() {
        AccountManager.fetchAccountInfo(new ResponseCallback<AccountConfig>() {
            @Override
            public void onEmpty() {}

            @Override
            public void onError(int error, String message) {}

            @Override
            public void onListSuccess(List<AccountConfig> result) {}

            @Override
            public void onSuccess(AccountConfig result) {
                if (result != null) {
                    serviceChargeRate = result.rewardService;
                    updateServiceChargeTipText();
                }
            }
        });
    }

    /**
     * 加载收入数据
     * @param key 起始key 0表示第一页,大于0表示加载更多
     */
    private void loadRewards(long key) {
        // The callbacks use the key captured here, so each reply is handled as a first page or a
        // next page according to the request that produced it.
        CallbackDispatcher<IncomeRecord> dispatcher = new CallbackDispatcher<>(new ResponseCallback<IncomeRecord>() {
            @Override
            public void onEmpty() {
                // Hides the empty tip rather than showing it. updateEmptyView decides its
                // visibility again once a first page arrives.
                if (emptyTipView != null) {
                    emptyTipView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int error, String message) {
                if (refreshLayout != null) {
                    // A failed next page ends only the load-more state and a failed first page
                    // ends only the refresh state. Either way the list already shown is kept.
                    if (key > 0) {
                        refreshLayout.finishLoadMore(false);
                    } else {
                        refreshLayout.finishRefresh(false);
                    }
                }
                showShortToast(message);
            }

            @Override
            public void onListSuccess(List<IncomeRecord> result) {
                // Runs for first pages and next pages alike: it posts a reward count update action
                // and refreshes the message count for the current user.
                EventMessage.postAction("RewardCountUpdated");
                MessageManager.getInstance().refreshCount(Account.getUserId(), null);
                // Next page: an empty or null reply ends paging. Otherwise the items are appended
                // to both the list field and the adapter, and paging continues only if the page
                // was full.
                if (key > 0) {
                    if (result == null || result.isEmpty()) {
                        if (refreshLayout != null) {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                        }
                    } else {
                        if (refreshLayout != null) {
                            if (result.size() >= PAGE_SIZE) {
                                refreshLayout.finishLoadMore();
                            } else {
                                refreshLayout.finishLoadMoreWithNoMoreData();
                            }
                        }

                        rewardList.addAll(result);
                        incomeAdapter.appendItems(result);
                    }
                } else {
                    // First page: the old list is dropped even when the reply is null. In that
                    // case the list stays empty, and updateEmptyView then shows the tip for a
                    // signed-in user.
                    rewardList.clear();
                    if (result == null) {
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                    } else {
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh(true);
                            refreshLayout.finishLoadMore();
                            // A full first page turns load-more back on after an earlier short
                            // page turned it off. For example, 20 items gives setNoMoreData(false)
                            // and 12 gives true.
                            if (result.size() >= PAGE_SIZE) {
                                refreshLayout.setNoMoreData(false);
                            } else {
                                refreshLayout.setNoMoreData(true);
                            }
                        }
                        rewardList.addAll(result);
                    }

                    incomeAdapter.replaceItems(result);
                    updateEmptyView();
                }
            }

            @Override
            public void onSuccess(IncomeRecord result) {

            }
        });
        // The offline error goes through the dispatcher, so the refresh state is ended as failed
        // and a toast is shown without sending any request.
        if (!BApp.isNetworkAvailable()) {
            dispatcher.postError(-1, "无法访问到网络!");
            return;
        }

        String userId = Account.getUserId();
        // With no signed-in user the login screen opens instead. No request is made and the
        // loading flag is left unchanged.
        if (TextUtils.isEmpty(userId)) {
            startLogin();
            return;
        }

        // Each tab has its own loading flag, so a tab switch during the other tab's request still
        // loads. The network and login checks above run first, so the offline error still shows
        // during a load.
        if (loading) return;
        loading = true;
        try {
            dispatcher.postEmpty();

            // A Retrofit instance is built on each call over the shared OkHttp client, with Gson
            // converting the reply into a ResultList.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.app.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            AccountApi api = retrofit.create(AccountApi.class);
            // Request params are the common user params plus key, the cursor (0 for the first
            // page), and count, the page size.
            Map<String, Object> params = DataHelper.createParams(userId);
            params.put("key", key);
            params.put("count", PAGE_SIZE);
            Call<ResultList<IncomeRecord>> call = api.getIncomeRecords(params);
            call.enqueue(new Callback<ResultList<IncomeRecord>>() {
                @Override
                public void onFailure(Call<ResultList<IncomeRecord>> call, Throwable t) {
                    t.printStackTrace();
                    // Every exit path must clear loading, or every later load on this tab returns
                    // early at the guard.
                    loading = false;
                    dispatcher.postError(-1, "出错了!");
                }

                @Override
                public void onResponse(Call<ResultList<IncomeRecord>> call, Response<ResultList<IncomeRecord>> response) {
                    // Clears the flag before passing on the body. The body may be null for an
                    // error status and is passed to handleListResult as is.
                    loading = false;
                    ResultList<IncomeRecord> list = response.body();
                    dispatcher.handleListResult(list);
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while building or enqueueing the call. It clears the flag
            // so the tab can load again.
            e.printStackTrace();
            loading = false;
            dispatcher.postError(-1, "出错了!");
        }
    }

    /**
     * 加载支出数据
     * @param key 0 首页，大于 0 为分页
     */
    private void loadExpenses(long key) {
        // Mirrors loadRewards using the expense list, the expense adapter and the loadingExpenses
        // flag. It does not post the reward count action or refresh the message count after a
        // reply.
        CallbackDispatcher<ExpenseRecord> dispatcher = new CallbackDispatcher<>(new ResponseCallback<ExpenseRecord>() {
            @Override
            public void onEmpty() {
                if (emptyTipView != null) {
                    emptyTipView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int error, String message) {
                if (refreshLayout != null) {
                    if (key > 0) {
                        refreshLayout.finishLoadMore(false);
                    } else {
                        refreshLayout.finishRefresh(false);
                    }
                }
                showShortToast(message);
            }

            @Override
            public void onListSuccess(List<ExpenseRecord> result) {
                // The paging rules are the same as for income. A next page appends when non-empty,
                // and a first page replaces the list and sets no-more-data according to whether
                // the page was full.
                if (key > 0) {
                    if (result == null || result.isEmpty()) {
                        if (refreshLayout != null) {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                        }
                    } else {
                        if (refreshLayout != null) {
                            if (result.size() >= PAGE_SIZE) {
                                refreshLayout.finishLoadMore();
                            } else {
                                refreshLayout.finishLoadMoreWithNoMoreData();
                            }
                        }

                        expenseList.addAll(result);
                        expenseAdapter.appendItems(result);
                    }
                } else {
                    expenseList.clear();
                    if (result == null) {
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                    } else {
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh(true);
                            refreshLayout.finishLoadMore();
                            if (result.size() >= PAGE_SIZE) {
                                refreshLayout.setNoMoreData(false);
                            } else {
                                refreshLayout.setNoMoreData(true);
                            }
                        }
                        expenseList.addAll(result);
                    }

                    expenseAdapter.replaceItems(result);
                    updateEmptyView();
                }
            }

            @Override
            public void onSuccess(ExpenseRecord result) {

            }
        });
        if (!BApp.isNetworkAvailable()) {
            dispatcher.postError(-1, "无法访问到网络!");
            return;
        }

        String userId = Account.getUserId();
        if (TextUtils.isEmpty(userId)) {
            startLogin();
            return;
        }

        if (loadingExpenses) return;
        loadingExpenses = true;
        try {
            dispatcher.postEmpty();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.app.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();
            AccountApi api = retrofit.create(AccountApi.class);
            Map<String, Object> params = DataHelper.createParams(userId);
            params.put("key", key);
            params.put("count", PAGE_SIZE);
            Call<ResultList<ExpenseRecord>> call = api.getExpenseRecords(params);
            call.enqueue(new Callback<ResultList<ExpenseRecord>>() {
                @Override
                public void onFailure(Call<ResultList<ExpenseRecord>> call, Throwable t) {
                    t.printStackTrace();
                    loadingExpenses = false;
                    dispatcher.postError(-1, "出错了!");
                }

                @Override
                public void onResponse(Call<ResultList<ExpenseRecord>> call, Response<ResultList<ExpenseRecord>> response) {
                    loadingExpenses = false;
                    ResultList<ExpenseRecord> list = response.body();
                    dispatcher.handleListResult(list);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            loadingExpenses = false;
            dispatcher.postError(-1, "出错了!");
        }
    }

    private void openAuthorProfile(AuthorBean author) {
        UserActivity.start(getContext(), author);
    }

    /**
     * Looks up the views from the inflated layout. The empty tip view is shared by both tabs, and
     * refreshTabUi changes its text.
     */
    private void bindViews(View view) {
        titleView = view.findViewById(R.id.titleView);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        serviceChargeTipView = view.findViewById(R.id.serviceChargeTipView);
        dataListView = view.findViewById(R.id.data_list_layout);
        emptyTipView = view.findViewById(R.id.noIncomeTipView);

        View backView = view.findViewById(R.id.backView);
        backView.setOnClickListener(this::onBackClicked);
    }

    private boolean isExpenseTab() {
        return TYPE_EXPENSE == showType;
    }

    /**
     * Pull-to-refresh and autoRefresh both reload the current tab from its first page, key 0.
     */
    private void onRefresh(RefreshLayout refreshLayout) {
        if (isExpenseTab()) {
            loadExpenses(0);
        } else {
            loadRewards(0);
        }
    }

    /**
     * Uses the sort key of the last loaded item as the cursor. If the last income record has sort
     * key 1650, loadRewards(1650) asks for the page after it. An empty list falls back to 0, which
     * loads a first page and replaces the list.
     */
    private void onLoadMore(RefreshLayout refreshLayout) {
        if (isExpenseTab()) {
            long key = 0;
            if (!expenseList.isEmpty()) {
                key = expenseList.get(expenseList.size() - 1).getSortKey();
            }
            loadExpenses(key);
        } else {
            long key = 0;
            if (!rewardList.isEmpty()) {
                key = rewardList.get(rewardList.size() - 1).getSortKey();
            }
            loadRewards(key);
        }
    }

    /**
     * The only place the arguments are set. setShowType relies on them through requireArguments,
     * which throws when a fragment has none.
     */
    public static WalletDetailFragment newInstance(int showType) {
        Bundle bundle = new Bundle();
        bundle.putInt(showTypeKey, showType);

        final WalletDetailFragment fragment = new WalletDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void popBackStack() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.popBackStack();
        }
    }

    private void onBackClicked(View view) {
        // Taps that isFastClick rejects do nothing.
        if (isFastClick()) {
            return;
        }
        popBackStack();
    }

    /**
     * Formats the record's reward, fee and received amounts with AppUtils.formatMoney. The result
     * goes into a message dialog with no cancel button, shown on the child fragment manager.
     */
    private void showRewardDetailDialog(IncomeRecord item) {
        if (item == null) {
            return;
        }
        String message = String.format(Locale.getDefault(), "打赏金额：%s元\n服务费：%s元\n实时到账：%s元",
                AppUtils.formatMoney(item.getRewardMoney()),
                AppUtils.formatMoney(item.getServiceMoney()),
                AppUtils.formatMoney(item.getRealMoney()));
        CustomDialogFragment.showMessageHideCancel(getChildFragmentManager(), "收入详情", message, true);
    }

    /**
     * Shows the tip only when the current tab's list is empty and a user id is known. A signed-in
     * user with zero records sees it and a signed-out user does not.
     */
    private void updateEmptyView() {
        if (emptyTipView == null) {
            return;
        }
        if (isExpenseTab()) {
            if (expenseList.isEmpty() && !TextUtils.isEmpty(userId)) {
                emptyTipView.setVisibility(View.VISIBLE);
            } else {
                emptyTipView.setVisibility(View.GONE);
            }
        } else {
            if (rewardList.isEmpty() && !TextUtils.isEmpty(userId)) {
                emptyTipView.setVisibility(View.VISIBLE);
            } else {
                emptyTipView.setVisibility(View.GONE);
            }
        }
    }

    private void updateServiceChargeTipText() {
        if (serviceChargeTipView == null) {
            return;
        }
        // A rate of 0 gives text without a number. Any other rate is printed as a percent through
        // %d%%, so 5 reads as 5%.
        if (serviceChargeRate == 0) {
            serviceChargeTipView.setText("重要提示:打赏收入将提前扣除服务费");
        } else {
            serviceChargeTipView.setText(String.format(Locale.getDefault(),
                    "重要提示:打赏收入将提前扣除%d%%服务费", serviceChargeRate));
        }
    }

    /**
     * Selecting the tab already shown is ignored. Otherwise the new tab is saved in the arguments,
     * the UI is switched, and its first page loads at once without waiting for onResume.
     */
    public void setShowType(int type) {
        if (showType == type) {
            return;
        }
        showType = type;
        requireArguments().putInt(showTypeKey, type);
        refreshTabUi();
        if (isExpenseTab()) {
            loadExpenses(0);
        } else {
            loadRewards(0);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Applies state that outlives the view: the fee text fetched earlier and both record
        // lists. A recreated view therefore shows them again before any reload.
        updateServiceChargeTipText();
        incomeAdapter.replaceItems(rewardList);
        expenseAdapter.replaceItems(expenseList);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a NormalActivity host is kept, for the tryDismissWallet call in onDetach. Any other
        // host leaves activity null.
        if (context instanceof NormalActivity) {
            activity = (NormalActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs once per fragment instance, so the rate is requested once, not on each
        // view recreation.
        fetchServiceChargeRate();

        Bundle args = getArguments();
        if (args != null) {
            // Falls back to the income tab when the key is missing.
            showType = args.getInt(showTypeKey, TYPE_INCOME);
        }

        userId = Account.getUserId();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_detail, container, false);
        bindViews(view);

        // 下拉刷新与上拉加载更多
        refreshLayout.setOnRefreshListener(this::onRefresh);
        refreshLayout.setOnLoadMoreListener(this::onLoadMore);

        // refreshTabUi runs after the views are bound, so it applies the tab set in onCreate or by
        // an earlier setShowType.
        dataListView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        dataListView.setHasFixedSize(true);
        refreshTabUi();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // The host runs tryDismissWallet before the reference is dropped. A host that is not a
        // NormalActivity skips this step.
        if (activity != null) {
            activity.tryDismissWallet();
            activity = null;
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before autoRefresh, so each request for a reload runs once.
        // autoRefresh starts the refresh and fires the onRefresh listener, which loads the current
        // tab's first page.
        if (needsReload) {
            needsReload = false;
            if (refreshLayout != null) {
                refreshLayout.autoRefresh();
            }
        }
    }

    /**
     * 用户数据变化事件消息
     * @param event 用户信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User event) {
        // On sign-out both tabs are emptied at once. The empty tip is hidden because userId is now
        // empty.
        userId = Account.getUserId();
        if (TextUtils.isEmpty(userId)) {
            rewardList.clear();
            incomeAdapter.replaceItems(rewardList);
            expenseList.clear();
            expenseAdapter.replaceItems(expenseList);
            updateEmptyView();
            return;
        }

        // When the signed-in user changes, the current tab reloads now if the fragment is resumed.
        // Otherwise needsReload defers the reload to the next onResume.
        if (isResumed()) {
            if (refreshLayout != null) {
                refreshLayout.autoRefresh();
            }
        } else {
            needsReload = true;
        }
    }

    /**
     * Row callbacks for the adapters. The fragment's own implementation is detailListener.
     */
    public interface DetailListener {
        void onAuthorClick(AuthorBean author);

        void onExpenseItemClick(ExpenseRecord item);

        void onRewardItemClick(IncomeRecord item);
    }
}
