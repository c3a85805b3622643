/*
 * Shows one comment and its replies, and keeps that comment as state here so every click can be
 * handed to the host activity. The state comes from the arguments or from update(). render()
 * copies it into the header holder and the reply adapter. loadComment() then fetches a fresh copy
 * by comment id and work number, swaps it in only if the id still matches, and reports it to the
 * host. The host sends like and delete results back through updateLike() and onCommentRemoved().
 * Those methods patch the local copy in place and render again. Any click does nothing while the
 * activity does not implement CommentInteractions.CommentInteractionListener.
 */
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.server.CommentApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.social.AuthorBean;
import com.pririto.photoprint.R;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One comment with all its replies (api/service/commentinfo), shown over the comment list or, in
 * direct mode, as the whole screen. Every action goes to the host through
 * CommentInteractions.CommentInteractionListener.
 */
public class CommentDetailFragment extends Fragment {

    /**
     * Argument keys: newInstance() writes them and onCreate() reads them, so each pair has to use
     * the same key and type.
     */
    private static final String ARG_COMMENT = "ARG_COMMENT";
    private static final String ARG_COMMENT_ID = "ARG_COMMENT_ID";
    private static final String ARG_WORK_NO = "ARG_WORK_NO";
    private static final String ARG_WORK_TITLE = "ARG_WORK_TITLE";
    private static final String ARG_WORK_AUTHOR = "ARG_WORK_AUTHOR";
    private static final String ARG_FOCUS_INPUT = "ARG_FOCUS_INPUT";
    private static final String ARG_USER_ID = "ARG_USER_ID";
    private static final String ARG_REPLY = "ARG_REPLY";
    private static final String ARG_REPLY_ID = "ARG_REPLY_ID";

    /**
     * May be null, for example while only an id is known. Until the first successful load,
     * commentId is the only id, and getCommentId() falls back to it.
     */
    private FeedComment comment;
    private long commentId;
    private String workNo;
    private String workTitle;
    private String workAuthor;
    private boolean focusInput;
    private String userId;
    /**
     * The reply the next answer is aimed at, or null for the comment itself. replyId is what the
     * reply rows compare against to draw their selected state.
     */
    private FeedComment.Reply reply;
    private long replyId;

    /**
     * There is at most one request in flight. Both callbacks check their call against pendingCall
     * by identity, so a response from a replaced or cancelled call is dropped.
     */
    private boolean loading;
    private Call<ResultData<FeedComment>> pendingCall;

    /**
     * These view fields are set in onCreateView() and nulled in onDestroyView(). render() skips
     * all view work while headerView is null, so update() and the like/delete hooks may be called
     * with no view.
     */
    private View headerView;
    private CommentAdapter.CommentViewHolder headerHolder;
    private TextView workTitleView;
    /**
     * Lives as long as the fragment, not the view. It holds the comment's own reply list (no
     * copy), so a removal in onCommentRemoved() shows up directly.
     */
    private final ReplyListAdapter replyAdapter = new ReplyListAdapter();
    /**
     * Used for the header avatar through CommentAdapter.bindComment() and for every reply row: a
     * round, RGB_565 image with a default picture while loading, for an empty URL and on failure.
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

    /**
     * Stores every value in the arguments so that onCreate() restores them after the fragment is
     * recreated. Here commentId and replyId are kept as given, even when comment or reply is set.
     */
    public static CommentDetailFragment newInstance(FeedComment comment, long commentId, String workNo, String workTitle,
                                                    String workAuthor, boolean focusInput, String userId,
                                                    FeedComment.Reply reply, long replyId) {
        CommentDetailFragment fragment = new CommentDetailFragment();
        Bundle args = new Bundle(9);
        args.putParcelable(ARG_COMMENT, comment);
        args.putLong(ARG_COMMENT_ID, commentId);
        args.putString(ARG_WORK_NO, workNo);
        args.putString(ARG_WORK_TITLE, workTitle);
        args.putString(ARG_WORK_AUTHOR, workAuthor);
        args.putBoolean(ARG_FOCUS_INPUT, focusInput);
        args.putString(ARG_USER_ID, userId);
        args.putParcelable(ARG_REPLY, reply);
        args.putLong(ARG_REPLY_ID, replyId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows another comment in the panel already added. A null comment with id 0 empties it.
     */
    public void update(FeedComment comment, long commentId, String workNo, String workTitle, String workAuthor,
                       boolean focusInput, String userId, FeedComment.Reply reply, long replyId) {
        // Unlike newInstance(), the ids here come from the objects when they are present. For
        // example, a comment with id 42 passed with commentId 7 gives commentId 42.
        this.comment = comment;
        this.commentId = comment != null ? comment.getId() : commentId;
        this.workNo = workNo;
        this.workTitle = workTitle;
        this.workAuthor = workAuthor;
        this.focusInput = focusInput;
        this.userId = userId;
        this.reply = reply;
        this.replyId = reply != null ? reply.getId() : replyId;
        // Renders what is already known at once, then reloads. loadComment() cancels any request
        // still open for the previous comment.
        render();
        loadComment();
    }

    public long getCommentId() {
        // Prefers the loaded comment's id. It is 0 when neither a comment nor an id was given, and
        // loadComment() then does nothing.
        return comment != null ? comment.getId() : commentId;
    }

    /**
     * Takes a like result for this comment or one of its replies.
     */
    public void updateLike(long commentId, long replyId, int likeCount, int likeState) {
        // Results for another comment are ignored. For example, with 42 on show, a result for 17
        // changes nothing and does not re-render.
        if (comment == null || comment.getId() != commentId) {
            return;
        }
        // A replyId above 0 means the like was for a reply. A value of 0 or less means the comment
        // itself.
        if (replyId > 0) {
            FeedComment.Reply target = findReply(replyId);
            // A reply that is not in the current list is skipped, but render() still runs.
            if (target != null) {
                target.setLikeState(likeState);
                target.setLikeCount(likeCount);
            }
        } else {
            comment.setLikeState(likeState);
            comment.setLikeCount(likeCount);
        }
        render();
    }

    /**
     * Drops a deleted reply of this comment from the panel.
     */
    public void onCommentRemoved(long commentId, long replyId) {
        // Only reply removals are handled here; a replyId of 0 or less is ignored.
        if (comment == null || comment.getId() != commentId || replyId <= 0) {
            return;
        }
        FeedComment.Reply target = findReply(replyId);
        if (target != null) {
            // The reply is taken out of the same list the adapter holds, so render() shows one row
            // fewer.
            comment.getReplies().remove(target);
            // The count is clamped at 0, so a count of 0 stays 0 and does not go to -1.
            comment.setReplyCount(Math.max(0, comment.getReplyCount() - 1));
        }
        // If the removed reply was the answer target, the target falls back to the comment itself.
        if (this.replyId == replyId) {
            this.replyId = 0;
            this.reply = null;
        }
        render();
    }

    /**
     * After a reply was posted: the next reply goes to the comment again, and the comment is
     * reloaded so the new reply shows.
     */
    public void resetReplyTarget() {
        reply = null;
        replyId = 0;
        // Cleared so that reloading does not open the input a second time.
        focusInput = false;
        render();
        loadComment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, every field keeps its default: null, 0 or false.
        if (args != null) {
            comment = args.getParcelable(ARG_COMMENT);
            commentId = args.getLong(ARG_COMMENT_ID);
            workNo = args.getString(ARG_WORK_NO);
            workTitle = args.getString(ARG_WORK_TITLE);
            workAuthor = args.getString(ARG_WORK_AUTHOR);
            focusInput = args.getBoolean(ARG_FOCUS_INPUT);
            userId = args.getString(ARG_USER_ID);
            reply = args.getParcelable(ARG_REPLY);
            replyId = args.getLong(ARG_REPLY_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_comment_detail, container, false);
        headerView = root.findViewById(R.id.layout_comment_header);
        // The header uses CommentAdapter's view holder, so CommentAdapter.bindComment() can fill
        // it the same way as a list row.
        headerHolder = new CommentAdapter.CommentViewHolder(headerView);
        workTitleView = root.findViewById(R.id.txt_work_title);
        RecyclerView list = root.findViewById(R.id.list_replies);
        list.setLayoutManager(new LinearLayoutManager(root.getContext()));
        list.setAdapter(replyAdapter);

        // Each handler looks up the host at click time instead of keeping a reference, so a click
        // after detaching does nothing.
        root.findViewById(R.id.btn_detail_back).setOnClickListener(v -> {
            CommentInteractions.CommentInteractionListener l = listener();
            if (l != null) {
                // Passes the current comment, which may still be null here, unlike the handlers
                // below.
                l.onDetailClosed(comment);
            }
        });
        workTitleView.setOnClickListener(v -> {
            CommentInteractions.CommentInteractionListener l = listener();
            if (l != null) {
                l.onWorkClicked(workNo, workTitle, workAuthor);
            }
        });
        // The reply hint asks for the input with focus; a tap on the comment text below calls
        // onReply() without focus.
        root.findViewById(R.id.txt_reply_tip).setOnClickListener(v -> {
            CommentInteractions.CommentInteractionListener l = listener();
            if (l != null && comment != null) {
                l.onReplyFocus(comment, null);
            }
        });
        headerHolder.contentView.setOnClickListener(v -> {
            CommentInteractions.CommentInteractionListener l = listener();
            if (l != null && comment != null) {
                l.onReply(comment, null);
            }
        });
        headerHolder.likeView.setOnClickListener(v -> {
            CommentInteractions.CommentInteractionListener l = listener();
            if (l != null && comment != null) {
                l.onLikeToggle(comment, null);
            }
        });
        headerHolder.deleteView.setOnClickListener(v -> {
            CommentInteractions.CommentInteractionListener l = listener();
            if (l != null && comment != null) {
                l.onDeleteRequested(comment, null);
            }
        });
        // Avatar and nickname share one handler that opens the comment's author.
        View.OnClickListener authorClick = v -> {
            CommentInteractions.CommentInteractionListener l = listener();
            if (l != null && comment != null) {
                l.openAuthor(comment.getAuthor());
            }
        };
        headerHolder.avatarView.setOnClickListener(authorClick);
        headerHolder.nicknameView.setOnClickListener(authorClick);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view fields exist, so render() draws, and isAdded() is true for
        // loadComment().
        render();
        loadComment();
    }

    @Override
    public void onDestroyView() {
        // Nulls the view fields before the view goes away, so later calls to render() return
        // early.
        headerView = null;
        headerHolder = null;
        workTitleView = null;
        super.onDestroyView();
    }

    private CommentInteractions.CommentInteractionListener listener() {
        // Returns null when the fragment is detached or the activity does not implement the
        // listener.
        return getActivity() instanceof CommentInteractions.CommentInteractionListener
                ? (CommentInteractions.CommentInteractionListener) getActivity() : null;
    }

    /**
     * Linear search by id. Returns null when there is no comment or no reply list.
     */
    private FeedComment.Reply findReply(long id) {
        if (comment == null || comment.getReplies() == null) {
            return null;
        }
        for (FeedComment.Reply r : comment.getReplies()) {
            if (r.getId() == id) {
                return r;
            }
        }
        return null;
    }

    private static boolean isOwn(AuthorBean author) {
        String selfUid = Account.getOpenUid();
        // Returns false when no user is logged in (empty own uid) or the author is null. Otherwise
        // it compares openuid values.
        return author != null && !TextUtils.isEmpty(selfUid) && selfUid.equals(author.getOpenUid());
    }

    private void render() {
        if (headerView == null) {
            return;
        }
        // A fixed label stands in when the work title is empty.
        BaseActivity.setTextSafe(workTitleView, TextUtils.isEmpty(workTitle) ? "查看作品" : workTitle);
        if (comment == null) {
            // INVISIBLE rather than GONE, so the header keeps its space while empty.
            headerView.setVisibility(View.INVISIBLE);
            replyAdapter.setReplies(null);
        } else {
            headerView.setVisibility(View.VISIBLE);
            CommentAdapter.bindComment(headerHolder, comment, avatarOptions);
            // The delete control shows only on the user's own comment.
            headerHolder.deleteView.setVisibility(isOwn(comment.getAuthor()) ? View.VISIBLE : View.GONE);
            replyAdapter.setReplies(comment.getReplies());
        }
        // Every render refreshes the whole list, because setReplies() swaps the list without
        // notifying.
        replyAdapter.notifyDataSetChanged();
    }

    private void loadComment() {
        final long id = getCommentId();
        // Cancels the open call and nulls pendingCall. When the cancelled call reaches onFailure,
        // the identity check drops it.
        if (loading && pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
            loading = false;
        }
        // Skipped for an id of 0 or less, an empty work number, or a detached fragment. The detail
        // is requested by both comment id and work number.
        if (loading || id <= 0 || TextUtils.isEmpty(workNo) || !isAdded()) {
            return;
        }
        // When offline it returns without a request and without a retry; the panel shows what it
        // already holds.
        if (!BApp.isNetworkAvailable()) {
            return;
        }
        loading = true;
        Map<String, Object> params = DataHelper.createParams(userId);
        params.put("workno", DataHelper.encode(workNo));
        params.put("commentid", id);

        // The client is built on each load. The callback executor posts onto the main looper, so
        // both callbacks run on the main thread, where the fields and views are touched.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        pendingCall = retrofit.create(CommentApiService.class).getCommentInfo(params);
        pendingCall.enqueue(new Callback<ResultData<FeedComment>>() {
            @Override
            public void onResponse(Call<ResultData<FeedComment>> call, Response<ResultData<FeedComment>> response) {
                // Stale response: a newer load replaced or cancelled this call, so it must not
                // clear the newer call's state.
                if (call != pendingCall) {
                    return;
                }
                pendingCall = null;
                loading = false;
                ResultData<FeedComment> result = response.body();
                // The result is dropped unless it is a success with data whose id still equals the
                // shown id. For example, a reply for 42 after update() switched the panel to 17 is
                // ignored.
                if (!isAdded() || result == null || !result.isSuccess() || result.data == null
                        || result.data.getId() != getCommentId()) {
                    return;
                }
                // The whole object is replaced, along with its reply list. Later lookups go
                // through replyId, not the old reply object.
                comment = result.data;
                commentId = comment.getId();
                render();
                CommentInteractions.CommentInteractionListener l = listener();
                if (l == null) {
                    return;
                }
                l.onCommentUpdated(comment);
                // Direct mode opens the input once, on the reply it was started for if any.
                if (focusInput) {
                    // Cleared before the call so the input opens only once, even if later loads
                    // succeed.
                    focusInput = false;
                    // Targets the reply found by replyId in the fresh list; if it is not there,
                    // the target is the comment.
                    l.onReplyFocus(comment, replyId > 0 ? findReply(replyId) : null);
                }
            }

            @Override
            public void onFailure(Call<ResultData<FeedComment>> call, Throwable t) {
                if (call != pendingCall) {
                    return;
                }
                pendingCall = null;
                // Cancelled calls also arrive here, but the identity check above has already
                // filtered them out.
                loading = false;
                t.printStackTrace();
            }
        });
    }

    /**
     * Holds the comment's reply list as given (no copy). Each bind reads the fragment's comment,
     * replyId and listener.
     */
    private class ReplyListAdapter extends RecyclerView.Adapter<ReplyViewHolder> {
        private List<FeedComment.Reply> replies;

        void setReplies(List<FeedComment.Reply> replies) {
            this.replies = replies;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return replies == null ? 0 : replies.size();
        }

        @NonNull
        @Override
        public ReplyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ReplyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_reply, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ReplyViewHolder holder, int position) {
            // Captured per bind, so the click handlers act on this exact reply even after the list
            // changes.
            final FeedComment.Reply item = replies.get(position);
            AuthorBean author = item.getAuthor();
            ImageLoader.getInstance().displayImage(author == null ? null : author.getAvatar(), holder.avatarView, avatarOptions);
            BaseActivity.setTextSafe(holder.nicknameView, author == null ? "" : author.getNickname());
            BaseActivity.setTextSafe(holder.timeView, item.getCreateTime());
            BaseActivity.setTextSafe(holder.contentView, CommentAdapter.formatReply(item));
            // Shows the count when it is above 0, otherwise a fixed label. Like state above 0
            // marks the view as selected.
            holder.likeView.setText(item.getLikeCount() > 0 ? String.valueOf(item.getLikeCount()) : "赞");
            holder.likeView.setSelected(item.getLikeState() > 0);
            // Highlights the row that is the current answer target.
            holder.itemView.setSelected(item.getId() == replyId);
            holder.deleteView.setVisibility(isOwn(author) ? View.VISIBLE : View.GONE);

            // A row tap answers that reply; the header tap answers the comment.
            holder.itemView.setOnClickListener(v -> {
                CommentInteractions.CommentInteractionListener l = listener();
                if (l != null && comment != null) {
                    l.onReply(comment, item);
                }
            });
            holder.likeView.setOnClickListener(v -> {
                CommentInteractions.CommentInteractionListener l = listener();
                if (l != null && comment != null) {
                    l.onLikeToggle(comment, item);
                }
            });
            holder.deleteView.setOnClickListener(v -> {
                CommentInteractions.CommentInteractionListener l = listener();
                if (l != null && comment != null) {
                    l.onDeleteRequested(comment, item);
                }
            });
            // Unlike the other handlers, this one needs no loaded comment.
            holder.avatarView.setOnClickListener(v -> {
                CommentInteractions.CommentInteractionListener l = listener();
                if (l != null) {
                    l.openAuthor(item.getAuthor());
                }
            });
        }
    }

    /**
     * Looks up the row views once, when the holder is created, so binding does not search the view
     * tree again.
     */
    private static class ReplyViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nicknameView;
        final TextView timeView;
        final TextView contentView;
        final TextView likeView;
        final TextView deleteView;

        ReplyViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.img_avatar);
            nicknameView = itemView.findViewById(R.id.txt_nickname);
            timeView = itemView.findViewById(R.id.txt_time);
            contentView = itemView.findViewById(R.id.txt_content);
            likeView = itemView.findViewById(R.id.txt_like);
            deleteView = itemView.findViewById(R.id.txt_delete);
        }
    }
}
