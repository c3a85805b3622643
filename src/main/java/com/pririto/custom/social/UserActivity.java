package com.pririto.custom.social;

import android.content.Context;
import android.content.Intent;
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
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.SocialApi;
import com.pririto.custom.view.ConfirmDialog;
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
 * A user's page in the community: the profile (api/service/AuthorInfo) with follow and fan counts,
 * a follow button, and the user's published works (api/service/AuthorWorks) paged by sort key.
 */
public class UserActivity extends BaseActivity {

    private static final String EXTRA_OPEN_UID = "EXTRA_OPEN_UID";
    private static final String EXTRA_AUTHOR = "EXTRA_AUTHOR";
    private static final String EXTRA_TAB = "EXTRA_TAB";
    private static final int PAGE_SIZE = 20;

    private static final int MSG_FOLLOW_DONE = 61;
    private static final int MSG_FOLLOW_FAILED = 62;

    private String openUid;
    private AuthorBean author;

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView signatureView;
    private TextView followCountView;
    private TextView fansCountView;
    private TextView followView;
    private TextView emptyView;
    private PullLoadMoreRecyclerView listView;

    private final List<SocialWorksMode> works = new ArrayList<>();
    private final WorksListAdapter adapter = new WorksListAdapter();
    private boolean loading;
    private boolean followBusy;

    private DisplayImageOptions avatarOptions;

    /**
     * @param tab        the page to show first; the page has only the works list, so 0
     * @param intentFrom a positive value starts the page in a new task, as from a push or a web
     *                   page
     */
    public static void start(Context context, String openUid, int tab, int intentFrom) {
        if (context == null || TextUtils.isEmpty(openUid)) {
            return;
        }
        Intent intent = new Intent(context, UserActivity.class);
        if (intentFrom > 0 || !(context instanceof android.app.Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle(3);
        bundle.putString(EXTRA_OPEN_UID, openUid);
        bundle.putInt(EXTRA_TAB, tab);
        bundle.putInt("INTENT_FROM", intentFrom);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Opens the page with what is already known of the user shown at once.
     */
    public static void start(Context context, AuthorBean author) {
        if (context == null || author == null || TextUtils.isEmpty(author.getOpenUid())) {
            return;
        }
        Intent intent = new Intent(context, UserActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle(2);
        bundle.putString(EXTRA_OPEN_UID, author.getOpenUid());
        bundle.putParcelable(EXTRA_AUTHOR, author);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            openUid = bundle.getString(EXTRA_OPEN_UID);
            author = bundle.getParcelable(EXTRA_AUTHOR);
        }
        if (TextUtils.isEmpty(openUid)) {
            showToast("数据错误!");
            finish();
            return;
        }
        setContentView(R.layout.activity_user);

        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avator_nologin)
                .showImageForEmptyUri(R.drawable.default_avator_nologin)
                .showImageOnFail(R.drawable.default_avator_nologin)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> exitPage());
        avatarView = findViewById(R.id.img_avatar);
        nicknameView = findViewById(R.id.txt_nickname);
        signatureView = findViewById(R.id.txt_signature);
        followCountView = findViewById(R.id.txt_follow_count);
        fansCountView = findViewById(R.id.txt_fans_count);
        followView = findViewById(R.id.txt_follow);
        emptyView = findViewById(R.id.txt_empty_tip);
        listView = findViewById(R.id.data_list_layout);

        followCountView.setOnClickListener(v -> openUserList(UsersActivity.TYPE_FOLLOWING));
        fansCountView.setOnClickListener(v -> openUserList(UsersActivity.TYPE_FANS));
        followView.setOnClickListener(v -> toggleFollow());

        listView.setLinearLayout();
        listView.setPullRefreshEnable(true);
        listView.setPushRefreshEnable(false);
        listView.setAdapter(adapter);
        adapter.setWorks(works);
        adapter.setListener(work -> WorksDetailActivity.launchWithWork(this, work));
        listView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {
                loadAuthor();
                loadWorks(0);
            }

            @Override
            public void onLoadMore() {
                loadWorks(works.isEmpty() ? 0 : works.get(works.size() - 1).getSortKey());
            }
        });

        bindAuthor();
        loadAuthor();
        loadWorks(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_OPEN_UID, openUid);
        outState.putParcelable(EXTRA_AUTHOR, author);
        super.onSaveInstanceState(outState);
    }

    private void exitPage() {
        openMainIfRoot();
        finish();
    }

    private boolean isSelf() {
        return openUid.equals(Account.getOpenUid());
    }

    private void bindAuthor() {
        if (author == null) {
            followView.setVisibility(View.GONE);
            return;
        }
        ImageLoader.getInstance().displayImage(author.getAvatar(), avatarView, avatarOptions);
        setTextSafe(nicknameView, author.getNickname());
        setTextSafe(signatureView, author.getSignature());
        setTextSafe((TextView) findViewById(R.id.tv_titlebar_title), author.getNickname());
        followCountView.setText("关注 " + author.getFollowCount());
        fansCountView.setText("粉丝 " + author.getFansCount());
        if (isSelf()) {
            followView.setVisibility(View.GONE);
        } else {
            followView.setVisibility(View.VISIBLE);
            followView.setText(author.isFollowed() ? "已关注" : "+关注");
            followView.setSelected(!author.isFollowed());
        }
    }

    private void openUserList(int listType) {
        String nickname = author != null && author.getNickname() != null ? author.getNickname() : "";
        UsersActivity.startWithUid(this, openUid, nickname, listType);
    }

    private Retrofit retrofit() {
        return new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
    }

    private void loadAuthor() {
        if (!BApp.isNetworkAvailable()) {
            return;
        }
        Map<String, Object> params = DataHelper.createParams(Account.getUserId());
        params.put("ta_openuid", openUid);
        retrofit().create(SocialApi.class).getAuthorInfo(params).enqueue(new Callback<ResultData<AuthorBean>>() {
            @Override
            public void onResponse(Call<ResultData<AuthorBean>> call, Response<ResultData<AuthorBean>> response) {
                ResultData<AuthorBean> result = response.body();
                if (isFinishing() || result == null || !result.isSuccess() || result.data == null) {
                    return;
                }
                author = result.data;
                bindAuthor();
            }

            @Override
            public void onFailure(Call<ResultData<AuthorBean>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void loadWorks(final long key) {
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
        params.put("ta_openuid", openUid);
        params.put("key", key);
        params.put("count", PAGE_SIZE);
        retrofit().create(SocialApi.class).getAuthorWorks(params).enqueue(new Callback<ResultList<SocialWorksMode>>() {
            @Override
            public void onResponse(Call<ResultList<SocialWorksMode>> call, Response<ResultList<SocialWorksMode>> response) {
                loading = false;
                if (isFinishing()) {
                    return;
                }
                listView.setPullLoadMoreCompleted();
                ResultList<SocialWorksMode> result = response.body();
                if (result == null || !result.isSuccess()) {
                    showToast(result != null && !TextUtils.isEmpty(result.getResultDesc()) ? result.getResultDesc() : "出错了");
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
                if (!isFinishing()) {
                    listView.setPullLoadMoreCompleted();
                    showToast("出错了");
                }
            }
        });
    }

    /**
     * Unfollowing asks first; following does not.
     */
    private void toggleFollow() {
        if (followBusy || author == null || isDoubleClick()) {
            return;
        }
        final String userId = Account.getUserId();
        if (TextUtils.isEmpty(userId)) {
            goLogin();
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        final AuthorBean target = author;
        final WeakMessageHandler handler = new WeakMessageHandler(this);
        final SocialApiClient.FollowCallback callback = new SocialApiClient.FollowCallback() {
            @Override
            public void onStart() {
                followBusy = true;
                showDefaultCover();
            }

            @Override
            public void onSuccess(FollowResult result) {
                followBusy = false;
                removeCoverOnUi();
                target.setFollowState(result.getFollowState());
                target.setFansCount(result.getFansCount());
                EventMessage.postEvent(new EventMessage("AuthorInfo", target));
                Message.obtain(handler, MSG_FOLLOW_DONE).sendToTarget();
            }

            @Override
            public void onError(int code, String message) {
                followBusy = false;
                removeCoverOnUi();
                Message.obtain(handler, MSG_FOLLOW_FAILED, message).sendToTarget();
            }
        };
        if (target.isFollowed()) {
            ConfirmDialog dialog = new ConfirmDialog(this, "取消关注?", new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    SocialApiClient.setUserFollow(userId, openUid, false, callback);
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show();
        } else {
            SocialApiClient.setUserFollow(userId, openUid, true, callback);
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null || isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_FOLLOW_DONE:
                bindAuthor();
                break;
            case MSG_FOLLOW_FAILED:
                showToast(msg.obj == null ? "出错了" : msg.obj.toString());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage event) {
        if ("AuthorInfo".equals(event.getAction()) && event.getData() instanceof AuthorBean) {
            AuthorBean changed = (AuthorBean) event.getData();
            if (openUid.equals(changed.getOpenUid()) && author != null && author != changed) {
                author.copyFrom(changed);
                bindAuthor();
            }
        }
    }

    /**
     * A list of community works: cover, title, likes and comments. Used by the user, circle and
     * my-works pages.
     */
    public static class WorksListAdapter extends RecyclerView.Adapter<WorksListAdapter.WorkViewHolder> {

        public interface OnWorkClickListener {
            void onWorkClick(SocialWorksMode work);
        }

        private List<SocialWorksMode> works;
        private OnWorkClickListener listener;
        private final DisplayImageOptions coverOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_bg)
                .showImageForEmptyUri(R.drawable.default_img_bg)
                .showImageOnFail(R.drawable.default_img_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        /**
         * Keeps the list itself; the caller notifies the adapter.
         */
        public void setWorks(List<SocialWorksMode> works) {
            this.works = works;
        }

        public void setListener(OnWorkClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return works == null ? 0 : works.size();
        }

        @NonNull
        @Override
        public WorkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WorkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_work, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull WorkViewHolder holder, int position) {
            final SocialWorksMode work = works.get(position);
            ImageLoader.getInstance().displayImage(work.getCoverUrl(), holder.coverView, coverOptions);
            setTextSafe(holder.titleView, work.getTitle());
            holder.likeCountView.setText(work.getLikeCount() + " 点赞");
            holder.likeCountView.setSelected(work.isLiked());
            holder.commentCountView.setText(work.getCommentCount() + " 评论");
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onWorkClick(work);
                }
            });
        }

        public static class WorkViewHolder extends RecyclerView.ViewHolder {
            final ImageView coverView;
            final TextView titleView;
            final TextView likeCountView;
            final TextView commentCountView;

            WorkViewHolder(@NonNull View itemView) {
                super(itemView);
                coverView = itemView.findViewById(R.id.img_cover);
                titleView = itemView.findViewById(R.id.txt_title);
                likeCountView = itemView.findViewById(R.id.txt_like_count);
                commentCountView = itemView.findViewById(R.id.txt_comment_count);
            }
        }
    }
}
