/*
 * Shows a paged list of the user's works and returns the one tapped to the caller that started
 * this screen for a result. onCreate loads the first page and the scroll listener asks for each
 * next one; loadWorks sends the request with lastSortKey as the cursor, and its Retrofit callback
 * only passes the list or the error text to holder as a message. onMessageReceived then clears
 * loading, updates hasMore and lastSortKey, appends the page without the excluded work and
 * refreshes the adapter, which reads works directly.
 */
package com.pririto.custom.article;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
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
 * Lists the user's works (getworks, 20 at a time) to link to; the work being edited is left out.
 * The chosen work comes back under KEY_WORK_DETAIL.
 */
public class WorkChooseActivity extends BaseActivity {
    /**
     * Result extra that holds the WorksItem put there by choose.
     */
    public static final String KEY_WORK_DETAIL = "KEY_WORK_DETAIL";
    /**
     * Intent extra with the work number to leave out of the list; it may be null, and then nothing
     * is filtered.
     */
    private static final String KEY_WORK_NO = "KEY_WORK_NO";
    private static final int PAGE_SIZE = 20;

    /**
     * Values of msg.what: MSG_LOADED carries the page's list as msg.obj, and MSG_FAILED carries
     * the server's text or null.
     */
    private static final int MSG_LOADED = 1;
    private static final int MSG_FAILED = 2;

    private String workNo;
    private final List<WorksItem> works = new ArrayList<>();
    private final WorksAdapter adapter = new WorksAdapter();
    private final ActivityHolder holder = new ActivityHolder(this);
    private TextView emptyTip;
    /**
     * True from the start of a request until its message is handled, so scrolling does not start a
     * second request for the same page. It is not set when the network is unavailable.
     */
    private boolean loading;
    /**
     * Starts true so the first load runs. After that, a page of 20 items keeps it true, while a
     * page of 13 items, or no list at all, makes it false and stops further loads.
     */
    private boolean hasMore = true;
    /**
     * Paging cursor sent as "key": 0 for the first page, then the sort key of the last item of the
     * latest page.
     */
    private long lastSortKey;

    public static void start(Activity activity, int requestCode, String workNo) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, WorkChooseActivity.class);
        intent.putExtra(KEY_WORK_NO, workNo);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workNo = getIntent().getStringExtra(KEY_WORK_NO);
        setContentView(R.layout.activity_work_choose);
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText("选择作品");
        emptyTip = findViewById(R.id.txt_empty_tip);
        RecyclerView list = findViewById(R.id.rv_works);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        list.setLayoutManager(manager);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Loads when the user scrolls down with one of the last two rows visible: with 20
                // rows, reaching position 18 starts the next page.
                if (dy > 0 && hasMore && !loading
                        && manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 2) {
                    loadWorks();
                }
            }
        });
        loadWorks();
    }

    private void loadWorks() {
        // Returns without touching loading, so a later scroll can try again.
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        loading = true;
        ApiService api = new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient()).build()
                .create(ApiService.class);
        Map<String, Object> params = DataHelper.createParams();
        params.put("count", PAGE_SIZE);
        params.put("key", lastSortKey);
        api.getworks(params).enqueue(new Callback<ResultList<WorksItem>>() {
            @Override
            public void onResponse(@NonNull Call<ResultList<WorksItem>> call, @NonNull Response<ResultList<WorksItem>> response) {
                ResultList<WorksItem> result = response.body();
                if (result != null && result.isSuccess()) {
                    holder.sendMessage(holder.obtainMessage(MSG_LOADED, result.list));
                } else {
                    // A null body (for example an HTTP error) and a failed result both become
                    // MSG_FAILED; only a result that is present supplies its description.
                    holder.sendMessage(holder.obtainMessage(MSG_FAILED, result == null ? null : result.getResultDesc()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultList<WorksItem>> call, @NonNull Throwable t) {
                // No text is passed here, so the default failure toast is shown.
                holder.sendMessage(holder.obtainMessage(MSG_FAILED, null));
            }
        });
    }

    @Override
    public void onMessageReceived(Message msg) {
        loading = false;
        if (MSG_LOADED == msg.what) {
            @SuppressWarnings("unchecked")
            List<WorksItem> list = (List<WorksItem>) msg.obj;
            hasMore = list != null && list.size() >= PAGE_SIZE;
            if (list != null && !list.isEmpty()) {
                // Taken before filtering, so the cursor still moves past the excluded work when it
                // is the last item.
                lastSortKey = list.get(list.size() - 1).getSortkey();
                for (WorksItem item : list) {
                    if (!TextUtils.isEmpty(workNo) && workNo.equals(item.getWorkno())) {
                        continue;
                    }
                    works.add(item);
                }
                adapter.notifyDataSetChanged();
            }
            // Shown only when nothing at all is listed, including when the single work returned
            // was the one being edited.
            emptyTip.setVisibility(works.isEmpty() ? View.VISIBLE : View.GONE);
        } else if (MSG_FAILED == msg.what) {
            showToast(msg.obj == null ? "获取作品失败!" : msg.obj.toString());
        }
    }

    private void choose(WorksItem item) {
        Intent data = new Intent();
        data.putExtra(KEY_WORK_DETAIL, item);
        setResult(RESULT_OK, data);
        finish();
    }

    private class WorksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_work_choose, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            WorksItem item = works.get(position);
            ImageView cover = holder.itemView.findViewById(R.id.img_cover);
            ImageLoader.getInstance().displayImage(item.getCoverpic(), cover);
            ((TextView) holder.itemView.findViewById(R.id.txt_title)).setText(item.getTitle());
            ((TextView) holder.itemView.findViewById(R.id.txt_time)).setText(item.getCreatetime());
            holder.itemView.setOnClickListener(v -> choose(item));
        }

        @Override
        public int getItemCount() {
            return works.size();
        }
    }
}
