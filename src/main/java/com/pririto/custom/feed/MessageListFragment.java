package com.pririto.custom.feed;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.server.CommentApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.social.AuthorBean;
import com.pririto.photoprint.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The messages of one kind (api/service/msglist), paged by the last row's key. One instance serves
 * every kind: switchType points it at another. Taps go to the host through MessageListListener.
 */
public class MessageListFragment extends Fragment {

    public interface MessageListListener {
        /**
         * The e-card row's favourite button.
         */
        void onItemClick(FeedItem item);

        /**
         * The list was pulled down; the host reloads its counts.
         */
        void onRefresh();

        void onFollowClick(AuthorBean author);

        void onBackRequested();

        /**
         * The row itself: its command, or the comments of its work.
         */
        void onAuthorClick(FeedItem item);

        /**
         * The sender's avatar or name.
         */
        void onCommentClick(FeedItem item);

        void onCommentReply(FeedItem item);

        void onWorkClick(String workNo, String title, String authorUid);
    }

    private static final String ARG_USER_KEY = "ARG_USER_KEY";
    private static final String ARG_MSG_TYPE = "ARG_MSG_TYPE";
    private static final String ARG_REQ_TYPE = "ARG_REQ_TYPE";
    private static final int PAGE_SIZE = 20;

    private String userKey;
    private int msgType;
    private int reqType;

    private PullLoadMoreRecyclerView listView;
    private TextView emptyView;
    private final List<FeedItem> items = new ArrayList<>();
    private final MessageAdapter adapter = new MessageAdapter();
    private boolean loading;
    /**
     * Bumped on every switchType, so a page that arrives for the previous kind is dropped.
     */
    private int generation;

    public static MessageListFragment newInstance(String userKey, int msgType, int reqType) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle(3);
        args.putString(ARG_USER_KEY, userKey);
        args.putInt(ARG_MSG_TYPE, msgType);
        args.putInt(ARG_REQ_TYPE, reqType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows another kind of message; a different kind starts again from the first page.
     */
    public void switchType(int msgType, int reqType) {
        if (this.msgType == msgType && this.reqType == reqType && !items.isEmpty()) {
            return;
        }
        this.msgType = msgType;
        this.reqType = reqType;
        generation++;
        loading = false;
        items.clear();
        adapter.notifyDataSetChanged();
        refreshList();
    }

    public void refreshList() {
        loadPage(0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            userKey = args.getString(ARG_USER_KEY);
            msgType = args.getInt(ARG_MSG_TYPE);
            reqType = args.getInt(ARG_REQ_TYPE);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A follow changed ("AuthorInfo"): the rows of that author show it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage event) {
        if (!"AuthorInfo".equals(event.getAction()) || !(event.getData() instanceof AuthorBean)) {
            return;
        }
        AuthorBean changed = (AuthorBean) event.getData();
        for (int i = 0; i < items.size(); i++) {
            AuthorBean author = items.get(i).getAuthor();
            if (author != null && TextUtils.equals(author.getOpenUid(), changed.getOpenUid())) {
                author.copyFrom(changed);
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_message_list, container, false);
        emptyView = root.findViewById(R.id.txt_empty_tip);
        emptyView.setOnClickListener(v -> {
            MessageListListener l = listener();
            if (l != null) {
                l.onBackRequested();
            }
        });
        listView = root.findViewById(R.id.data_list_layout);
        listView.setLinearLayout();
        listView.setPullRefreshEnable(true);
        listView.setPushRefreshEnable(false);
        listView.setAdapter(adapter);
        listView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
                refreshList();
                MessageListListener l = listener();
                if (l != null) {
                    l.onRefresh();
                }
            }

            @Override
            public void onLoadMore() {
                loadPage(items.isEmpty() ? 0 : items.get(items.size() - 1).getSortKey());
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshList();
    }

    @Override
    public void onDestroyView() {
        listView = null;
        emptyView = null;
        super.onDestroyView();
    }

    private MessageListListener listener() {
        return getActivity() instanceof MessageListListener ? (MessageListListener) getActivity() : null;
    }

    private void loadPage(final long key) {
        if (loading || listView == null) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            listView.setPullLoadMoreCompleted();
            return;
        }
        loading = true;
        final int requestGeneration = generation;
        Map<String, Object> params = DataHelper.createParams(userKey);
        params.put("type", reqType);
        params.put("key", key);
        params.put("count", PAGE_SIZE);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        retrofit.create(CommentApiService.class).getMessageList(params).enqueue(new Callback<ResultList<FeedItem>>() {
            @Override
            public void onResponse(Call<ResultList<FeedItem>> call, Response<ResultList<FeedItem>> response) {
                if (requestGeneration != generation) {
                    return;
                }
                loading = false;
                ResultList<FeedItem> result = response.body();
                if (result != null && result.isSuccess()) {
                    onPage(key, result.list);
                } else {
                    onPageFailed(result != null ? result.getResultDesc() : null);
                }
            }

            @Override
            public void onFailure(Call<ResultList<FeedItem>> call, Throwable t) {
                if (requestGeneration != generation) {
                    return;
                }
                loading = false;
                t.printStackTrace();
                onPageFailed(null);
            }
        });
    }

    private void onPage(long key, List<FeedItem> page) {
        if (listView == null) {
            return;
        }
        listView.setPullLoadMoreCompleted();
        if (key == 0) {
            items.clear();
        }
        if (page != null) {
            items.addAll(page);
        }
        // A short page is the last one.
        listView.setPushRefreshEnable(page != null && page.size() >= PAGE_SIZE);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onPageFailed(String reason) {
        if (listView == null) {
            return;
        }
        listView.setPullLoadMoreCompleted();
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showToast(TextUtils.isEmpty(reason) ? "出错了" : reason);
        }
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {
        private final DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avator_nologin)
                .showImageForEmptyUri(R.drawable.default_avator_nologin)
                .showImageOnFail(R.drawable.default_avator_nologin)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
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
            return items.size();
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_message, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            final FeedItem item = items.get(position);
            AuthorBean author = item.getAuthor();
            ImageLoader.getInstance().displayImage(author == null ? null : author.getAvatar(), holder.avatarView, avatarOptions);
            BaseActivity.setTextSafe(holder.nicknameView, author == null ? "" : author.getNickname());
            BaseActivity.setTextSafe(holder.contentView, item.getContent());
            BaseActivity.setTextSafe(holder.timeView, item.getCreateTime());

            if (TextUtils.isEmpty(item.getWorkNo())) {
                holder.coverView.setVisibility(View.GONE);
            } else {
                holder.coverView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(item.getCoverUrl(), holder.coverView, coverOptions);
            }

            // One action per kind: follow back a fan, favourite an e-card, answer a comment.
            holder.actionView.setSelected(false);
            if (MessagesActivity.TYPE_FANS == msgType && author != null) {
                holder.actionView.setText(author.isFollowed() ? "已关注" : "回关");
                holder.actionView.setSelected(!author.isFollowed());
                holder.actionView.setVisibility(View.VISIBLE);
            } else if (item.getCard() != null) {
                holder.actionView.setText(item.getCard().isStowed() ? "已收藏" : "收藏");
                holder.actionView.setSelected(!item.getCard().isStowed());
                holder.actionView.setVisibility(View.VISIBLE);
            } else if (MessagesActivity.TYPE_REPLY == msgType && !TextUtils.isEmpty(item.getWorkNo())) {
                holder.actionView.setText("回复");
                holder.actionView.setVisibility(View.VISIBLE);
            } else {
                holder.actionView.setVisibility(View.GONE);
            }

            holder.actionView.setOnClickListener(v -> {
                MessageListListener l = listener();
                if (l == null) {
                    return;
                }
                if (MessagesActivity.TYPE_FANS == msgType && item.getAuthor() != null) {
                    l.onFollowClick(item.getAuthor());
                } else if (item.getCard() != null) {
                    l.onItemClick(item);
                } else {
                    l.onCommentReply(item);
                }
            });
            View.OnClickListener userClick = v -> {
                MessageListListener l = listener();
                if (l != null) {
                    l.onCommentClick(item);
                }
            };
            holder.avatarView.setOnClickListener(userClick);
            holder.nicknameView.setOnClickListener(userClick);
            holder.coverView.setOnClickListener(v -> {
                MessageListListener l = listener();
                if (l != null) {
                    l.onWorkClick(item.getWorkNo(), item.getTitle(), item.getAuthorUid());
                }
            });
            holder.itemView.setOnClickListener(v -> {
                MessageListListener l = listener();
                if (l != null && (item.getCmd() != null || !TextUtils.isEmpty(item.getWorkNo()))) {
                    l.onAuthorClick(item);
                }
            });
        }
    }

    private static class MessageViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nicknameView;
        final TextView contentView;
        final TextView timeView;
        final ImageView coverView;
        final TextView actionView;

        MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.img_avatar);
            nicknameView = itemView.findViewById(R.id.txt_nickname);
            contentView = itemView.findViewById(R.id.txt_content);
            timeView = itemView.findViewById(R.id.txt_time);
            coverView = itemView.findViewById(R.id.img_cover);
            actionView = itemView.findViewById(R.id.txt_action);
        }
    }
}
