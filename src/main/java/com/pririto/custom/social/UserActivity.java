/*
 * Shows one community user, identified by openuid, and the works that user published. A caller
 * opens it through one of the start methods. onCreate takes the openuid and any author already
 * known from the saved state or the intent, draws the header from that author at once, and then
 * requests the profile and the first page of works. The author object is shared by the header, the
 * follow toggle and the event handler. A follow change updates it and posts an AuthorInfo event,
 * and the same event coming from elsewhere is copied into it before the header is redrawn.
 */
package com.pririto.custom.social;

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
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.server.SocialApi;
import com.pririto.photoprint.R;

import java.util.List;

/**
 * A user's page in the community: the profile (api/service/AuthorInfo) with follow and fan counts,
 * a follow button, and the user's published works (api/service/AuthorWorks) paged by sort key.
 */
public class UserActivity extends FollowPageActivity {

    /**
     * Bundle keys used both for the launch intent and for the saved instance state.
     */
    private static final String EXTRA_OPEN_UID = "EXTRA_OPEN_UID";
    private static final String EXTRA_AUTHOR = "EXTRA_AUTHOR";
    private static final String EXTRA_TAB = "EXTRA_TAB";

    /**
     * Set once in onCreate; an empty value finishes the page before any view or handler is set up,
     * so later code can rely on it being non-null.
     */
    private String openUid;
    /**
     * Last known profile: null until a caller passes one or the AuthorInfo reply fills it.
     */
    private AuthorBean author;

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView signatureView;
    private TextView followCountView;
    private TextView fansCountView;
    private TextView followView;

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
        // A non-Activity context has no task to join, and Android refuses to start an activity
        // from one without FLAG_ACTIVITY_NEW_TASK; a positive intentFrom asks for the same flag.
        if (intentFrom > 0 || !(context instanceof android.app.Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle(3);
        bundle.putString(EXTRA_OPEN_UID, openUid);
        bundle.putInt(EXTRA_TAB, tab);
        // Stored under a literal key rather than one of this class's constants; onCreate here
        // reads neither this value nor the tab.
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
        // In this overload only a non-Activity context adds the new-task flag, since it takes no
        // intentFrom.
        if (!(context instanceof android.app.Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle(2);
        bundle.putString(EXTRA_OPEN_UID, author.getOpenUid());
        // The author goes along as a Parcelable, so bindHeader can fill the header before the
        // profile reply arrives.
        bundle.putParcelable(EXTRA_AUTHOR, author);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the intent. After the page is recreated it therefore
        // uses the author captured in onSaveInstanceState, which may be newer than the one it was
        // launched with.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            openUid = bundle.getString(EXTRA_OPEN_UID);
            author = bundle.getParcelable(EXTRA_AUTHOR);
        }
        // Checked before setContentView, so a bad launch shows the data-error toast and finishes
        // without building any views.
        if (TextUtils.isEmpty(openUid)) {
            showToast("数据错误!");
            finish();
            return;
        }
        setContentView(R.layout.activity_user);

        // The same placeholder covers loading, a null URL and a failed load. The circle displayer
        // crops the avatar round, and RGB_565 uses 2 bytes per pixel instead of 4.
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

        // Both counts open the user list for this same openuid, one with the following type and
        // one with the fans type.
        followCountView.setOnClickListener(v -> openUserList(UsersActivity.TYPE_FOLLOWING));
        fansCountView.setOnClickListener(v -> openUserList(UsersActivity.TYPE_FANS));
        followView.setOnClickListener(v -> toggleFollow());

        // The works request adds ta_openuid to the paging parameters it is given; loadAuthor is
        // passed as the second callback.
        setUpWorks(params -> {
            params.put("ta_openuid", openUid);
            return PagedList.api(SocialApi.class).getAuthorWorks(params);
        }, this::loadAuthor);

        // The order matters. The header first shows whatever author was passed, or hides the
        // follow button, and only then do the profile request and the first works page start. The
        // works list must already be set up before pages is used.
        bindHeader();
        loadAuthor();
        pages.loadFirstPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current author, so counts and follow state changed on this page survive
        // recreation.
        outState.putString(EXTRA_OPEN_UID, openUid);
        outState.putParcelable(EXTRA_AUTHOR, author);
        super.onSaveInstanceState(outState);
    }

    private void exitPage() {
        openMainIfRoot();
        finish();
    }

    private boolean isSelf() {
        // openUid is non-null here, and String.equals returns false for a null signed-in openuid,
        // so a signed-out viewer is never treated as the page owner.
        return openUid.equals(Account.getOpenUid());
    }

    @Override
    protected void bindHeader() {
        // With no profile yet the follow button is hidden, so it cannot be pressed before
        // isFollowed is known; toggleFollow also returns early in that case.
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
        // The button is hidden on the signed-in user's own page.
        if (isSelf()) {
            followView.setVisibility(View.GONE);
        } else {
            followView.setVisibility(View.VISIBLE);
            followView.setText(author.isFollowed() ? "已关注" : "+关注");
            // The button is selected while the user is not yet followed. For example, isFollowed
            // false gives the text +关注 with selected true.
            followView.setSelected(!author.isFollowed());
        }
    }

    private void openUserList(int listType) {
        // Falls back to an empty nickname when the profile or its nickname is unknown, so
        // UsersActivity never receives null from here.
        String nickname = author != null && author.getNickname() != null ? author.getNickname() : "";
        UsersActivity.startWithUid(this, openUid, nickname, listType);
    }

    private void loadAuthor() {
        // The reply is assigned straight to author, replacing the earlier instance, such as the
        // one that came with the intent.
        loadHeader(params -> {
            params.put("ta_openuid", openUid);
            return PagedList.api(SocialApi.class).getAuthorInfo(params);
        }, null, data -> author = data);
    }

    /**
     * Unfollowing asks first; following does not.
     */
    private void toggleFollow() {
        if (author == null) {
            return;
        }
        // target is captured so the reply updates the object that was toggled, even if a profile
        // reload has put a new object into author in the meantime.
        final AuthorBean target = author;
        // The current follow state is passed so the toggle knows which way to go; the reply's
        // follow state and fan count are copied onto target and then broadcast.
        toggleFollow(target.isFollowed(), (userId, toFollow, callback) -> SocialApiClient.setUserFollow(userId, openUid, toFollow, callback), result -> {
            target.setFollowState(result.getFollowState());
            target.setFansCount(result.getFansCount());
            EventMessage.postEvent(new EventMessage("AuthorInfo", target));
        });
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage event) {
        if ("AuthorInfo".equals(event.getAction()) && event.getData() instanceof AuthorBean) {
            AuthorBean changed = (AuthorBean) event.getData();
            // Only events about this page's user count. An event carrying the very object held in
            // author is skipped, since copying an object onto itself changes nothing. A different
            // instance for the same openuid is copied field by field and the header is redrawn.
            if (openUid.equals(changed.getOpenUid()) && author != null && author != changed) {
                author.copyFrom(changed);
                bindHeader();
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

        /**
         * Holds the caller's list itself, not a copy; getItemCount returns 0 while it is null.
         */
        private List<SocialWorksMode> works;
        private OnWorkClickListener listener;
        /**
         * One options object serves every row; the same placeholder covers loading, a missing URL
         * and a failed load.
         */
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
            // Every view is set on each bind, because recycled holders would otherwise keep the
            // previous work's cover, counts and click target.
            final SocialWorksMode work = works.get(position);
            ImageLoader.getInstance().displayImage(work.getCoverUrl(), holder.coverView, coverOptions);
            setTextSafe(holder.titleView, work.getTitle());
            holder.likeCountView.setText(work.getLikeCount() + " 点赞");
            holder.likeCountView.setSelected(work.isLiked());
            holder.commentCountView.setText(work.getCommentCount() + " 评论");
            // The listener is read when the row is tapped, not when it is bound, so a listener set
            // after binding still gets clicks; while it is null, taps are ignored.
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

            /**
             * Views are looked up once per holder rather than on every bind.
             */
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
