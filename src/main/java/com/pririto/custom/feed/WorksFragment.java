package com.pririto.custom.feed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.SocialApi;
import com.pririto.custom.social.SocialWorksMode;
import com.pririto.custom.social.UserActivity;
import com.pririto.custom.social.WorksDetailActivity;
import com.pririto.photoprint.R;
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
 * The signed-in user's works in the community (api/service/AuthorWorks for their own openuid),
 * paged by sort key. A work opens its community page.
 */
public class WorksFragment extends BaseFragment {

    private static final String ARG_SHOW_TITLE_BAR = "ARG_SHOW_TITLE_BAR";
    private static final int PAGE_SIZE = 20;

    private boolean showTitleBar;
    private PullLoadMoreRecyclerView listView;
    private TextView emptyView;
    private final List<SocialWorksMode> works = new ArrayList<>();
    private final UserActivity.WorksListAdapter adapter = new UserActivity.WorksListAdapter();
    private boolean loading;

    /**
     * @param showTitleBar whether the page draws its own title bar, for a host that has none
     */
    public static WorksFragment newInstance(boolean showTitleBar) {
        WorksFragment fragment = new WorksFragment();
        Bundle args = new Bundle(1);
        args.putBoolean(ARG_SHOW_TITLE_BAR, showTitleBar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        showTitleBar = args != null && args.getBoolean(ARG_SHOW_TITLE_BAR);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_works, container, false);
        root.findViewById(R.id.title_bar_root).setVisibility(showTitleBar ? View.VISIBLE : View.GONE);
        ((TextView) root.findViewById(R.id.tv_titlebar_title)).setText("我的作品");
        root.findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        emptyView = root.findViewById(R.id.txt_empty_tip);
        listView = root.findViewById(R.id.data_list_layout);
        listView.setLinearLayout();
        listView.setPullRefreshEnable(true);
        listView.setPushRefreshEnable(false);
        listView.setAdapter(adapter);
        adapter.setWorks(works);
        adapter.setListener(work -> WorksDetailActivity.launchWithWork(getActivity(), work));
        listView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
                loadWorks(0);
            }

            @Override
            public void onLoadMore() {
                loadWorks(works.isEmpty() ? 0 : works.get(works.size() - 1).getSortKey());
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadWorks(0);
    }

    @Override
    public void onDestroyView() {
        listView = null;
        emptyView = null;
        super.onDestroyView();
    }

    private void loadWorks(final long key) {
        if (loading || listView == null) {
            return;
        }
        String openUid = Account.getOpenUid();
        if (TextUtils.isEmpty(openUid)) {
            listView.setPullLoadMoreCompleted();
            startLogin();
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            listView.setPullLoadMoreCompleted();
            showNoNetworkToast();
            return;
        }
        loading = true;
        Map<String, Object> params = DataHelper.createParams(Account.getUserId());
        params.put("ta_openuid", openUid);
        params.put("key", key);
        params.put("count", PAGE_SIZE);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        retrofit.create(SocialApi.class).getAuthorWorks(params).enqueue(new Callback<ResultList<SocialWorksMode>>() {
            @Override
            public void onResponse(Call<ResultList<SocialWorksMode>> call, Response<ResultList<SocialWorksMode>> response) {
                loading = false;
                if (listView == null) {
                    return;
                }
                listView.setPullLoadMoreCompleted();
                ResultList<SocialWorksMode> result = response.body();
                if (result == null || !result.isSuccess()) {
                    showShortToast(result != null && !TextUtils.isEmpty(result.getResultDesc()) ? result.getResultDesc() : "出错了");
                    return;
                }
                if (key == 0) {
                    works.clear();
                }
                if (result.list != null) {
                    works.addAll(result.list);
                }
                listView.setPushRefreshEnable(result.list != null && result.list.size() >= PAGE_SIZE);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(works.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<ResultList<SocialWorksMode>> call, Throwable t) {
                loading = false;
                t.printStackTrace();
                if (listView != null) {
                    listView.setPullLoadMoreCompleted();
                    showShortToast("出错了");
                }
            }
        });
    }
}
