package com.pririto.custom.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.server.CommentApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.social.AuthorBean;
import com.pririto.custom.social.UserActivity;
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
 * The users who liked a work (api/service/worklikes), paged by the last row's key. A row opens
 * that user's page.
 */
public class LikesActivity extends BaseActivity {

    private static final String EXTRA_WORK_NO = "EXTRA_WORK_NO";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_LIKE_COUNT = "EXTRA_LIKE_COUNT";
    private static final int PAGE_SIZE = 20;

    private String workNo;
    private String title;
    private int likeCount;

    private PullLoadMoreRecyclerView listView;
    private TextView emptyView;
    private final List<FeedItem> items = new ArrayList<>();
    private final LikesAdapter adapter = new LikesAdapter();
    private boolean loading;

    /**
     * @param likeCount shown in the title; a negative count shows a plain title
     */
    public static void start(Context context, String workNo, String title, int likeCount) {
        if (context == null || TextUtils.isEmpty(workNo)) {
            return;
        }
        Intent intent = new Intent(context, LikesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle(3);
        bundle.putString(EXTRA_WORK_NO, workNo);
        bundle.putString(EXTRA_TITLE, title);
        bundle.putInt(EXTRA_LIKE_COUNT, likeCount);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            workNo = bundle.getString(EXTRA_WORK_NO);
            title = bundle.getString(EXTRA_TITLE);
            likeCount = bundle.getInt(EXTRA_LIKE_COUNT, -1);
        }
        if (TextUtils.isEmpty(workNo)) {
            showToast("数据错误!");
            finish();
            return;
        }
        setContentView(R.layout.activity_likes);

        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        TextView titleView = findViewById(R.id.tv_titlebar_title);
        titleView.setText(likeCount >= 0 ? likeCount + "人赞过" : (TextUtils.isEmpty(title) ? "赞过的人" : title));

        emptyView = findViewById(R.id.txt_empty_tip);
        listView = findViewById(R.id.data_list_layout);
        listView.setLinearLayout();
        listView.setPullRefreshEnable(true);
        listView.setPushRefreshEnable(false);
        listView.setAdapter(adapter);
        listView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
                loadPage(0);
            }

            @Override
            public void onLoadMore() {
                loadPage(items.isEmpty() ? 0 : items.get(items.size() - 1).getSortKey());
            }
        });
        loadPage(0);
    }

    @Override
    public void onMessageReceived(android.os.Message msg) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_WORK_NO, workNo);
        outState.putString(EXTRA_TITLE, title);
        outState.putInt(EXTRA_LIKE_COUNT, likeCount);
        super.onSaveInstanceState(outState);
    }

    private void loadPage(final long key) {
        if (loading) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            listView.setPullLoadMoreCompleted();
            showNoNetworkToast();
            return;
        }
        loading = true;
        Map<String, Object> params = DataHelper.createParams(Account.getUserId());
        params.put("workno", DataHelper.encode(workNo));
        params.put("key", key);
        params.put("count", PAGE_SIZE);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        retrofit.create(CommentApiService.class).getWorkLikes(params).enqueue(new Callback<ResultList<FeedItem>>() {
            @Override
            public void onResponse(Call<ResultList<FeedItem>> call, Response<ResultList<FeedItem>> response) {
                loading = false;
                if (isFinishing()) {
                    return;
                }
                listView.setPullLoadMoreCompleted();
                ResultList<FeedItem> result = response.body();
                if (result == null || !result.isSuccess()) {
                    showToast(result != null && !TextUtils.isEmpty(result.getResultDesc()) ? result.getResultDesc() : "出错了");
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
            public void onFailure(Call<ResultList<FeedItem>> call, Throwable t) {
                loading = false;
                t.printStackTrace();
                if (!isFinishing()) {
                    listView.setPullLoadMoreCompleted();
                    showToast("出错了");
                }
            }
        });
    }

    private class LikesAdapter extends RecyclerView.Adapter<LikeViewHolder> {
        private final DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avator_nologin)
                .showImageForEmptyUri(R.drawable.default_avator_nologin)
                .showImageOnFail(R.drawable.default_avator_nologin)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public LikeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LikeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_like, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull LikeViewHolder holder, int position) {
            final FeedItem item = items.get(position);
            AuthorBean author = item.getAuthor();
            ImageLoader.getInstance().displayImage(author == null ? null : author.getAvatar(), holder.avatarView, avatarOptions);
            setTextSafe(holder.nicknameView, author == null ? "" : author.getNickname());
            setTextSafe(holder.timeView, item.getCreateTime());
            holder.itemView.setOnClickListener(v -> {
                if (!TextUtils.isEmpty(item.getUid())) {
                    UserActivity.start(LikesActivity.this, item.getUid(), 0, 0);
                }
            });
        }
    }

    private static class LikeViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nicknameView;
        final TextView timeView;

        LikeViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.img_avatar);
            nicknameView = itemView.findViewById(R.id.txt_nickname);
            timeView = itemView.findViewById(R.id.txt_time);
        }
    }
}
