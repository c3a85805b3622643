/*
 * Loads the signed-in user's works page by page into one list that the inner adapter renders.
 * onCreateView wires the list and starts loadWorks(0); the scroll listener asks for the next page,
 * keyed by the last loaded work's sortkey. loadWorks enqueues a Retrofit call whose callbacks only
 * post messages to the handler. onMessageReceived then replaces or extends works and clears the
 * loading flag. The loading and hasMore flags are shared between these steps and keep at most one
 * request in flight.
 */
package com.pririto.custom.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 我的作品: the signed-in user's works (api/service/getworks), 20 a page, the next page loading
 * when the end of the list is reached. A work opens in WebViewWorksActivity.
 */
public class ShowcaseFragment extends BaseFragment {

    /**
     * Sent as the page's count and reused to decide hasMore: a page shorter than this ends paging.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Message codes: MSG_LOADED carries the page list in obj, and MSG_FAILED carries an optional
     * error text.
     */
    private static final int MSG_LOADED = 1;
    private static final int MSG_FAILED = 2;

    /**
     * The network callbacks never touch works or the views directly; every result goes through
     * this handler into onMessageReceived.
     */
    private final WeakMessageHandler handler = new WeakMessageHandler(this);
    /**
     * The only backing list: the adapter reads it by position, and only onMessageReceived changes
     * it.
     */
    private final ArrayList<WorksItem> works = new ArrayList<>();
    private final ShowcaseAdapter adapter = new ShowcaseAdapter();

    private TextView emptyView;
    /**
     * True from the moment a request is enqueued until its MSG_LOADED or MSG_FAILED is handled;
     * while true, loadWorks returns at once.
     */
    private boolean loading;
    /**
     * Starts true so the first scroll to the end may load; becomes false after a short page.
     */
    private boolean hasMore = true;

    public static ShowcaseFragment newInstance() {
        return new ShowcaseFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_showcase, container, false);
        TextView titleView = view.findViewById(R.id.tv_titlebar_title);
        titleView.setText("我的作品");
        view.findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        emptyView = view.findViewById(R.id.txt_empty_tip);

        RecyclerView listView = view.findViewById(R.id.data_list_layout);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Fires only while scrolling down with more pages and no request running, once the
                // last row is visible; e.g. with 20 works, last visible position 19 >= 19 triggers
                // it.
                if (dy > 0 && hasMore && !loading
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    // An empty list sends key 0, which the response handler treats as a first page
                    // that replaces the list.
                    loadWorks(works.isEmpty() ? 0 : works.get(works.size() - 1).getSortkey());
                }
            }
        });

        loadWorks(0);
        return view;
    }

    private void loadWorks(final long key) {
        // Guards against a second overlapping request, e.g. a repeated scroll event during a load.
        if (loading) return;
        String userId = Account.getUserId();
        // No user id: the login screen is opened, and loading stays false so a later call can
        // retry.
        if (TextUtils.isEmpty(userId)) {
            startLogin();
            return;
        }
        // Without a network, the empty tip is shown only if nothing was loaded before.
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            updateEmptyView();
            return;
        }
        // Set before enqueueing so scroll events during the call do not start another one.
        loading = true;
        // A new Retrofit client and service are built on every load.
        ApiService api = new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build().create(ApiService.class);
        Map<String, Object> params = DataHelper.createParams(userId);
        params.put("count", PAGE_SIZE);
        params.put("key", key);
        api.getworks(params).enqueue(new Callback<ResultList<WorksItem>>() {
            @Override
            public void onFailure(@NonNull Call<ResultList<WorksItem>> call, @NonNull Throwable t) {
                Message.obtain(handler, MSG_FAILED, null).sendToTarget();
            }

            @Override
            public void onResponse(@NonNull Call<ResultList<WorksItem>> call, @NonNull Response<ResultList<WorksItem>> response) {
                ResultList<WorksItem> result = response.body();
                if (null != result && result.isSuccess()) {
                    // arg1 tells the handler to append (1, key > 0) or replace (0). A null list
                    // becomes empty, so the page counts as short and hasMore turns false.
                    Message.obtain(handler, MSG_LOADED, key > 0 ? 1 : 0, 0,
                            null == result.list ? new ArrayList<WorksItem>() : result.list).sendToTarget();
                } else {
                    // A server-side failure passes its description, while a missing body passes
                    // null, which shows the generic toast.
                    Message.obtain(handler, MSG_FAILED, null != result ? result.getResultDesc() : null).sendToTarget();
                }
            }
        });
    }

    private void updateEmptyView() {
        if (null != emptyView) {
            emptyView.setVisibility(works.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_LOADED: {
                loading = false;
                List<WorksItem> list = (List<WorksItem>) msg.obj;
                // A first-page result (arg1 0) drops the old works before adding the new page.
                if (0 == msg.arg1) {
                    works.clear();
                }
                works.addAll(list);
                // A full page of 20 keeps paging on; e.g. a page of 7 sets hasMore false, and no
                // further requests follow.
                hasMore = list.size() >= PAGE_SIZE;
                adapter.notifyDataSetChanged();
                updateEmptyView();
                break;
            }
            case MSG_FAILED:
                loading = false;
                // Without an error text the fixed fallback message is shown; hasMore is kept, so
                // scrolling can try again.
                showShortToast(null == msg.obj ? "出错了!" : msg.obj.toString());
                updateEmptyView();
                break;
            default:
                break;
        }
    }

    private class ShowcaseAdapter extends RecyclerView.Adapter<WorkHolder> {
        /**
         * Shows the same placeholder while loading, for an empty URL and on failure; RGB_565 uses
         * two bytes per pixel instead of four.
         */
        private final DisplayImageOptions coverOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_bg)
                .showImageForEmptyUri(R.drawable.default_img_bg)
                .showImageOnFail(R.drawable.default_img_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        @Override
        public int getItemCount() {
            return works.size();
        }

        @NonNull
        @Override
        public WorkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WorkHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_showcase_work, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull WorkHolder holder, int position) {
            final WorksItem item = works.get(position);
            ImageLoader.getInstance().displayImage(item.getCoverpic(), holder.coverView, coverOptions);
            holder.titleView.setText(StringUtils.nullToEmpty(item.getTitle()));
            holder.timeView.setText(StringUtils.nullToEmpty(item.getCreatetime()));
            // Set on every bind because holders are reused and must open the work now at this
            // position.
            holder.itemView.setOnClickListener(v -> WebViewWorksActivity.start(getContext(), item, null));
        }
    }

    /**
     * Looks up the row's views once per holder so that binding does not search the layout again.
     */
    private static class WorkHolder extends RecyclerView.ViewHolder {
        final ImageView coverView;
        final TextView titleView;
        final TextView timeView;

        WorkHolder(View view) {
            super(view);
            coverView = view.findViewById(R.id.img_work_cover);
            titleView = view.findViewById(R.id.txt_work_title);
            timeView = view.findViewById(R.id.txt_work_time);
        }
    }
}
