/*
 * Shows one pull-to-refresh list that merges local article drafts with works fetched from the
 * server, and opens whichever item the user taps. The two sources load at the same time:
 * loadDrafts reports through handler messages to onMessageReceived, and requestWorks reports
 * through the callback field. Each path sets its own flag, and updateList draws only once both
 * flags are set, so the list is not drawn until both sources have answered. Draft change events
 * reload the drafts at once while the fragment is resumed; otherwise the reload waits for
 * onResume.
 */
package com.pririto.custom.ecard;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.article.ArticleAdapter;
import com.pririto.custom.article.ArticleDraft;
import com.pririto.custom.article.ArticleDraftManager;
import com.pririto.custom.article.ArticleEditActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.CallbackDispatcher;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.photoprint.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;
import com.pririto.custom.config.FeatureFlags;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Host activities that implement CreateListener get the tap on the empty-list promotion view; each
 * item tap goes through openWork.
 */
public class WorksListFragment extends BaseFragment {

    private static final String TAG = "b";
    private static final int MSG_START = 1;
    private static final int MSG_DRAFTS_LOADED = 11; // 加载成功
    private static final int MSG_LOAD_FAILED = 12;   // 加载失败

    private PullLoadMoreRecyclerView recyclerView;
    private final ArticleAdapter adapter = new ArticleAdapter();
    private final WeakMessageHandler handler = new WeakMessageHandler(this);

    private View emptyView;
    private List<WorksItem> works;
    /**
     * True while a draft load is running, so a second loadDrafts call is ignored; only a draft
     * message in onMessageReceived clears it.
     */
    private boolean loading;
    /**
     * Set when the draft load has ended, whether it succeeded or failed; each new loadDrafts call
     * resets it to false.
     */
    private boolean loadFinished;
    /**
     * Set by the works request, also on the no-network path, and never reset, so after the first
     * works result only loadFinished gates updateList.
     */
    private boolean dataLoaded;
    /**
     * Marks a draft reload that was asked for while the fragment was not resumed; onResume runs
     * it.
     */
    private boolean reloadPending;
    private List<ArticleDraft> articles;
    private CreateListener listener;
    private String accountId;

    /**
     * 点击空列表创建视图时回调
     */
    public interface CreateListener {
        void onCreateRequested();
    }

    /**
     * Picks one of three ways to open an item: a non-empty command is dispatched, an item with no
     * local database key is a server work shown in a web view, and any other item is a local draft
     * opened in the editor by its key.
     */
    private void openWork(WorksItem work) {
        if (work == null) return;

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        if (work.getCmd() != null && !TextUtils.isEmpty(work.getCmd().command)){
            CmdHelper.dispatch(work.getCmd(), handler, new CmdHelper.CmdActionHandler(getContext()));
        }
        else if( work.getLocalDbKey() == null ) {
            // The product type is set to "tuwen", the same value the works request sends as
            // prodtype.
            work.setProductType("tuwen");
            WebViewWorksActivity.start(activity, work, null);
        }
        else {
            ArticleEditActivity.startDraft(activity, work.getLocalDbKey());
        }
    }

    private void restoreState(Bundle state) {

    }

    /**
     * The listener is set only when the host context implements CreateListener in onAttach and is
     * cleared in onDetach, so taps with no such host do nothing.
     */
    private void onCreateClicked(View view) {
        CreateListener item_clicl_listener = listener;
        if (listener != null) {
            item_clicl_listener.onCreateRequested();
        }
    }

    public WorksListFragment() {
    }

    /**
     * Does nothing when there is no activity or a load is already running. The result is stored
     * here and the flag changes happen later, when onMessageReceived handles the message.
     */
    private void loadDrafts() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        if (loading) return; // 正在刷新中

        loading = true;
        loadFinished = false;

        ArticleDraftManager.loadDraftsAsync(activity, Account.getUserId(), new ResponseCallback<ArticleDraft>() {
            @Override
            public void onEmpty() {

            }

            @Override
            public void onError(int error_code, String msg) {
                Message.obtain(handler, MSG_LOAD_FAILED, msg).sendToTarget();
            }

            @Override
            public void onListSuccess(List<ArticleDraft> t_list) {
                // articles is assigned in the callback before the message is posted, so the
                // handler reads the new list when it runs.
                articles = t_list;
                Message.obtain(handler, MSG_DRAFTS_LOADED, t_list).sendToTarget();
            }

            @Override
            public void onSuccess(ArticleDraft t) {

            }
        });
    }

    public static WorksListFragment newInstance() {
        WorksListFragment fragment = new WorksListFragment();
        return fragment;
    }

    /**
     * Draws only when both loads are done. For example, if works arrive first, dataLoaded is true
     * but loadFinished is still false, so nothing is drawn until the draft message sets
     * loadFinished and calls this again. If both lists are null, the adapter is left as it is.
     */
    private void updateList() {
        if (loadFinished && dataLoaded) {
            if (articles == null && works == null) {
                // The empty promotion view appears only when the promotion flag is on; when the
                // flag is off, the branch below hides it.
                if (FeatureFlags.isPromotionEnabled()) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                return;
            }
            List<WorksItem> merge = ArticleDraftManager.mergeWorks(works, articles);
            if (FeatureFlags.isPromotionEnabled() && (merge ==null || merge.isEmpty())) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            adapter.setItems(merge,false);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshData() {
        accountId = Account.getUserId();
        loadDrafts();
        requestWorks(callback);
    }

    /**
     * Receives the works result. On error it only stops the pull indicator. On success it stores
     * the list and marks works as loaded.
     */
    private ResponseCallback<WorksItem> callback = new ResponseCallback<WorksItem>() {
        @Override
        public void onEmpty() {

        }

        @Override
        public void onError(int error_code, String errmsg) {
            goBack();
            if( recyclerView == null ) return;

            recyclerView.setPullLoadMoreCompleted();
        }

        @Override
        public void onSuccess(WorksItem t) {

        }

        @Override
        public void onListSuccess(List<WorksItem> t_list) {
            goBack();

            recyclerView.setPullLoadMoreCompleted();

            // A null list keeps the earlier works and the current dataLoaded value, and still asks
            // for a redraw.
            if (t_list == null) {
                updateList();
                return;
            }

            works = t_list;
            dataLoaded = true;
            updateList();
        }

    };

    /**
     * The callback parameter hides the field of the same name. The global needRefreshWorks flag is
     * cleared first, so onResume does not start another request for the same change.
     */
    public void requestWorks(ResponseCallback<WorksItem> callback) {
        BApp.needRefreshWorks = false;

        CallbackDispatcher<WorksItem> dispatcher = new CallbackDispatcher<>(callback);
        if (!BApp.isNetworkAvailable()) {
            // dataLoaded is set even with no network, so the drafts can still be drawn once their
            // load ends.
            dataLoaded = true;
            dispatcher.postError(-1, "无法访问到网络!");
            return;
        }

        try {
            dispatcher.postEmpty(); // 通知正在刷新...

            // A new Retrofit service is built for each request, using the shared OkHttp client and
            // Gson to parse the JSON.
            final ApiService service = new Retrofit.Builder()
                    .baseUrl("https://api.works-service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(ApiService.class);

            Map<String, Object> params = DataHelper.createParams();

            // 加通用参数
            params.put("prodtype", "tuwen");

            Call<ResultList<WorksItem>> call = service.getworks(params);

            call.enqueue(new Callback<ResultList<WorksItem>>() {
                @Override
                public void onResponse(Call<ResultList<WorksItem>> call,
                                       Response<ResultList<WorksItem>> response) {
                    ResultList<WorksItem> obj = response.body();
                    // The response body goes to the dispatcher as is, and the dispatcher turns it
                    // into a list, empty or error callback.
                    dispatcher.handleListResult(obj);
                }

                @Override
                public void onFailure(Call<ResultList<WorksItem>> call,
                                      Throwable t) {
                    t.printStackTrace();
                    dispatcher.postError(-1, "出错了!");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.postError(-1, "出错了!");
        }

    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg==null) return;

        // Messages that arrive after the fragment is detached are dropped, so the views are not
        // touched.
        if (isDetached()) return;

        switch (msg.what) {
            case MSG_DRAFTS_LOADED: {
                loading = false;
                loadFinished = true;

                // After a successful draft load, the list is redrawn only when a draft list was
                // actually stored.
                if (articles != null) {
                    updateList();
                }
            }
                break;
            // A failed draft load still marks loading as finished and redraws, so works can appear
            // without drafts.
            case MSG_LOAD_FAILED: {
                loading = false;
                loadFinished = true;
                updateList();
            }
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both sources start loading once the activity exists.
        hideProgress();

        loadDrafts();
        requestWorks(callback);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof CreateListener) {
            listener = (CreateListener) context;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         AppConstants.logInfo(TAG, "onCreate");

        // With no saved state, the fragment arguments are passed to restoreState instead.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();
        restoreState(savedInstanceState);

        accountId = Account.getUserId();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_pullloadmore, container, false);
        fragmentView.setBackgroundResource(R.color.main_gray);

        recyclerView = (PullLoadMoreRecyclerView) fragmentView.findViewById(R.id.pullLoadMoreRecyclerView);
        emptyView = fragmentView.findViewById(R.id.createPromotionView);

        emptyView.setOnClickListener(view -> onCreateClicked(view));

        int space = getResources().getDimensionPixelSize(R.dimen.space_13);

        recyclerView.setPullRefreshEnable(true);// 使能刷新
        recyclerView.setPushRefreshEnable(false);// 关闭上拉加载
        recyclerView.setLinearLayout();
        recyclerView.addItemDecoration(new ColorDividerDecoration(space, true, false, true, true));
        // Pulling to refresh only asks for works again; drafts reload through draft events or
        // refreshData.
        recyclerView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
                requestWorks(callback);
            }

            @Override
            public void onLoadMore() {
            }
        });

        adapter.setListener(new ArticleAdapter.OnArticleClickListener() {
            @Override
            public void onItemClick(View view, WorksItem item) {
                openWork(item);
            }

            @Override
            public void onMoreClick(WorksItem item) {

            }

        });

        BaseActivity.disableItemAnimation(recyclerView.getRecyclerView());

        recyclerView.setAdapter(adapter);

        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Another screen sets needRefreshWorks to ask for a works reload here. The account id is
        // filled in first if it is still empty.
        if( BApp.needRefreshWorks) {
            if(TextUtils.isEmpty(accountId)){
                accountId = Account.getUserId();
            }
            requestWorks(callback);
        }

        // Runs a draft reload that an event asked for while the fragment was not resumed.
        if (reloadPending) {
            reloadPending = false;
            loadDrafts();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        AppConstants.logInfo(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onEventMessage(@NonNull EventMessage msg) {
        if (msg == null || TextUtils.isEmpty(msg.getAction())) return;

        switch (msg.getAction()) {
            // A draft that is updated, deleted or saved reloads the drafts at once if the fragment
            // is resumed, and otherwise sets reloadPending for onResume.
            case "ArticleDraftUpdated":
            case "ArticleDraftDeleted":
            case "ArticleDraftSaved":
                if(resumed){
                    loadDrafts();
                }
                else {
                    reloadPending = true;
                }

                break;
        }

    }

}
