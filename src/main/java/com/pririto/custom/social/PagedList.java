package com.pririto.custom.social;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.server.OkHttpUtil;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A pull-to-refresh list paged by the last row's sort key, as the user, circle, my-works and likes
 * pages show: a page is asked for with the common fields, "key" (0 for the first page) and
 * "count"; the first page replaces the rows and a later one adds to them, load-more stays on while
 * pages come full, and the empty tip shows when there is no row.
 */
public class PagedList<T> {

    public static final int PAGE_SIZE = 20;

    /**
     * The page the list is on.
     */
    public interface Host {
        /**
         * False once the page is finishing: an answer that comes later is dropped.
         */
        boolean isShowing();

        void showToast(String text);

        void showNoNetworkToast();
    }

    public interface PageCall<T> {
        /**
         * @param params the common fields with "key" and "count" set
         * @return the call for the page, or null when the page can't be asked for now
         */
        Call<ResultList<T>> create(Map<String, Object> params);
    }

    private final Host host;
    private final List<T> items;
    private final ToLongFunction<T> sortKey;
    private final PageCall<T> pageCall;

    private PullLoadMoreRecyclerView listView;
    private View emptyView;
    private RecyclerView.Adapter<?> adapter;
    private boolean loading;

    /**
     * @param items the rows, which the adapter shows
     */
    public PagedList(Host host, List<T> items, ToLongFunction<T> sortKey, PageCall<T> pageCall) {
        this.host = host;
        this.items = items;
        this.sortKey = sortKey;
        this.pageCall = pageCall;
    }

    /**
     * An activity's own state and toasts.
     */
    public static Host host(final BaseActivity activity) {
        return new Host() {
            @Override
            public boolean isShowing() {
                return !activity.isFinishing();
            }

            @Override
            public void showToast(String text) {
                activity.showToast(text);
            }

            @Override
            public void showNoNetworkToast() {
                activity.showNoNetworkToast();
            }
        };
    }

    /**
     * The service API on the app's server; its results come on the main thread, as Retrofit hands them on a device.
     */
    public static <S> S api(Class<S> service) {
        return new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .callbackExecutor(SocialApiClient.getMainHandler()::post)
                .build()
                .create(service);
    }

    /**
     * Lays the list out with the adapter; a pull runs onPull (when not null) and asks for the
     * first page again, load-more asks for the page after the last row.
     */
    public void attach(PullLoadMoreRecyclerView listView, View emptyView, RecyclerView.Adapter<?> adapter, final Runnable onPull) {
        this.listView = listView;
        this.emptyView = emptyView;
        this.adapter = adapter;
        listView.setLinearLayout();
        listView.setPullRefreshEnable(true);
        listView.setPushRefreshEnable(false);
        listView.setAdapter(adapter);
        listView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
                if (onPull != null) {
                    onPull.run();
                }
                loadFirstPage();
            }

            @Override
            public void onLoadMore() {
                load(items.isEmpty() ? 0 : sortKey.applyAsLong(items.get(items.size() - 1)));
            }
        });
    }

    /**
     * Lets go of the views, as when a fragment's view is destroyed; an answer that comes later is
     * dropped.
     */
    public void detach() {
        listView = null;
        emptyView = null;
        adapter = null;
    }

    public void loadFirstPage() {
        load(0);
    }

    private void load(final long key) {
        if (loading || listView == null) {
            return;
        }
        Map<String, Object> params = DataHelper.createParams(Account.getUserId());
        params.put("key", key);
        params.put("count", PAGE_SIZE);
        Call<ResultList<T>> call = pageCall.create(params);
        if (call == null) {
            listView.setPullLoadMoreCompleted();
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            listView.setPullLoadMoreCompleted();
            host.showNoNetworkToast();
            return;
        }
        loading = true;
        call.enqueue(new Callback<ResultList<T>>() {
            @Override
            public void onResponse(Call<ResultList<T>> call, Response<ResultList<T>> response) {
                loading = false;
                if (listView == null || !host.isShowing()) {
                    return;
                }
                listView.setPullLoadMoreCompleted();
                ResultList<T> result = response.body();
                if (result == null || !result.isSuccess()) {
                    host.showToast(result != null && !TextUtils.isEmpty(result.getResultDesc()) ? result.getResultDesc() : "出错了");
                    return;
                }
                if (key == 0) {
                    items.clear();
                }
                if (result.list != null) {
                    items.addAll(result.list);
                }
                listView.setPushRefreshEnable(result.list != null && result.list.size() >= PAGE_SIZE);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<ResultList<T>> call, Throwable t) {
                loading = false;
                t.printStackTrace();
                if (listView != null && host.isShowing()) {
                    listView.setPullLoadMoreCompleted();
                    host.showToast("出错了");
                }
            }
        });
    }
}
