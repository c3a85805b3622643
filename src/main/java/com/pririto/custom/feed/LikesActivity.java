/*
 * Lists the users who liked one work and opens a user's page when a row is tapped. The work
 * number, title and like count come from the start() extras, or from the saved state after the
 * activity is recreated. PagedList fetches the pages into the shared items list. It builds each
 * request from the current workNo and uses each row's sort key for paging, while LikesAdapter only
 * reads items. Without a work number, the screen closes before any view is set up.
 */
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
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.server.CommentApiService;
import com.pririto.custom.social.AuthorBean;
import com.pririto.custom.social.PagedList;
import com.pririto.custom.social.UserActivity;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The users who liked a work (api/service/worklikes), paged by the last row's key. A row opens
 * that user's page.
 */
public class LikesActivity extends BaseActivity {

    /**
     * The same keys are used for the start() extras and for the saved state, so either bundle
     * restores the fields.
     */
    private static final String EXTRA_WORK_NO = "EXTRA_WORK_NO";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_LIKE_COUNT = "EXTRA_LIKE_COUNT";

    private String workNo;
    private String title;
    private int likeCount;

    /**
     * Shared with PagedList, which fills it; the adapter only reads it.
     */
    private final List<FeedItem> items = new ArrayList<>();
    private final LikesAdapter adapter = new LikesAdapter();
    /**
     * The paging key of each row is its sort key. The request lambda reads workNo when it runs,
     * not when the field is set up, so workNo must be set before loadFirstPage().
     */
    private final PagedList<FeedItem> pages = new PagedList<>(PagedList.host(this), items, FeedItem::getSortKey, params -> {
        params.put("workno", DataHelper.encode(workNo));
        return PagedList.api(CommentApiService.class).getWorkLikes(params);
    });

    /**
     * @param likeCount shown in the title; a negative count shows a plain title
     */
    public static void start(Context context, String workNo, String title, int likeCount) {
        // Returns silently for a null context or an empty work number; no screen opens.
        if (context == null || TextUtils.isEmpty(workNo)) {
            return;
        }
        Intent intent = new Intent(context, LikesActivity.class);
        // Needed because context may not be an activity.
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
        // The saved state takes priority over the intent, so values restore after the activity is
        // recreated.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            workNo = bundle.getString(EXTRA_WORK_NO);
            title = bundle.getString(EXTRA_TITLE);
            // A missing count becomes -1, which selects the plain title below.
            likeCount = bundle.getInt(EXTRA_LIKE_COUNT, -1);
        }
        // Closes the screen before setContentView() and before any load, so no request goes out
        // without a work number.
        if (TextUtils.isEmpty(workNo)) {
            showToast("数据错误!");
            finish();
            return;
        }
        setContentView(R.layout.activity_likes);

        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        TextView titleView = findViewById(R.id.tv_titlebar_title);
        // With a count of 0 or more, the count is shown, e.g. 5 gives the count text for 5. With
        // -1, the work title is shown, or a fixed label when the title is empty.
        titleView.setText(likeCount >= 0 ? likeCount + "人赞过" : (TextUtils.isEmpty(title) ? "赞过的人" : title));

        // Connects the list layout, empty tip and adapter to the pager before the first load.
        pages.attach(findViewById(R.id.data_list_layout), findViewById(R.id.txt_empty_tip), adapter, null);
        pages.loadFirstPage();
    }

    @Override
    public void onMessageReceived(android.os.Message msg) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same three keys that onCreate() reads back.
        outState.putString(EXTRA_WORK_NO, workNo);
        outState.putString(EXTRA_TITLE, title);
        outState.putInt(EXTRA_LIKE_COUNT, likeCount);
        super.onSaveInstanceState(outState);
    }

    private class LikesAdapter extends RecyclerView.Adapter<LikeViewHolder> {
        /**
         * Round avatars in RGB_565, with the default picture while loading, for an empty URL and
         * on failure.
         */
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
            // Rows are read straight from items, which PagedList updates.
            final FeedItem item = items.get(position);
            AuthorBean author = item.getAuthor();
            ImageLoader.getInstance().displayImage(author == null ? null : author.getAvatar(), holder.avatarView, avatarOptions);
            setTextSafe(holder.nicknameView, author == null ? "" : author.getNickname());
            setTextSafe(holder.timeView, item.getCreateTime());
            holder.itemView.setOnClickListener(v -> {
                // Rows whose user has no uid do nothing on tap.
                if (!TextUtils.isEmpty(item.getUid())) {
                    UserActivity.start(LikesActivity.this, item.getUid(), 0, 0);
                }
            });
        }
    }

    /**
     * Looks up the row views once, when the holder is created, so binding does not search the view
     * tree again.
     */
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
