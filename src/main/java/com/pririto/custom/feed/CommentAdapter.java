/*
 * Shows a work's comments in a RecyclerView. setData hands over the list, and onBindViewHolder
 * fills each row through bindComment. It shows the delete action only on the signed-in user's
 * comments and adds reply lines plus a count link. Every tap goes to the single
 * CommentAdapterListener and is ignored while none is set. Handlers read the comment from the
 * holder at tap time instead of capturing it, so a recycled row reports the comment it is bound to
 * now.
 */
package com.pririto.custom.feed;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.pririto.custom.account.Account;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.social.AuthorBean;
import com.pririto.photoprint.R;

import java.util.List;

/**
 * The comment list of a work: each row shows the comment, its like state and up to two of its
 * replies. Rows report taps through CommentAdapterListener.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    /**
     * Replies shown under a comment in the list; the detail panel shows them all.
     */
    private static final int MAX_REPLIES_SHOWN = 2;

    /**
     * The adapter only reports taps through these callbacks and changes no data itself, so the
     * host updates the list and notifies the adapter.
     */
    public interface CommentAdapterListener {
        /**
         * reply is null when the comment's own text was tapped, and is the tapped reply when a
         * reply line was tapped.
         */
        void onReplyRequested(FeedComment comment, FeedComment.Reply reply);

        void onAuthorClicked(AuthorBean author);

        void onDetailRequested(FeedComment comment);

        void onDeleteComment(FeedComment comment);

        void onLikeClicked(CommentViewHolder holder, FeedComment comment);
    }

    /**
     * Shared with the caller, not copied; null counts as an empty list.
     */
    private List<FeedComment> comments;
    private CommentAdapterListener listener;
    /**
     * One options object serves all rows: avatars are cropped to a circle and cached in memory and
     * on disk. The default avatar is shown while loading, for an empty URI and on failure.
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
     * Keeps the list itself, not a copy; the caller notifies the adapter.
     */
    public void setData(List<FeedComment> comments) {
        this.comments = comments;
    }

    public void setAdapterListener(CommentAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return comments == null ? 0 : comments.size();
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        // No null check is needed here, because RecyclerView binds only positions below
        // getItemCount, which is 0 while the list is null.
        final FeedComment comment = comments.get(position);
        // Stored before the listeners are set, so every handler reads the comment currently bound
        // to this row.
        holder.comment = comment;
        bindComment(holder, comment, avatarOptions);

        // Only the signed-in user's own comments can be deleted.
        String selfUid = Account.getOpenUid();
        // Needs a non-empty signed-in uid equal to the author's, so a comment without an author
        // never shows delete.
        boolean own = comment.getAuthor() != null && !TextUtils.isEmpty(selfUid)
                && selfUid.equals(comment.getAuthor().getOpenUid());
        holder.deleteView.setVisibility(own ? View.VISIBLE : View.GONE);

        // Rows are recycled, so reply lines from an earlier binding are removed before new ones
        // are added.
        holder.repliesLayout.removeAllViews();
        List<FeedComment.Reply> replies = comment.getReplies();
        // For example, 5 loaded replies show the first 2, and null replies show none.
        int shown = replies == null ? 0 : Math.min(MAX_REPLIES_SHOWN, replies.size());
        for (int i = 0; i < shown; i++) {
            final FeedComment.Reply reply = replies.get(i);
            TextView line = (TextView) LayoutInflater.from(holder.itemView.getContext())
                    .inflate(R.layout.item_feed_reply_line, holder.repliesLayout, false);
            line.setText(formatReply(reply));
            line.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onReplyRequested(holder.comment, reply);
                }
            });
            holder.repliesLayout.addView(line);
        }
        // Uses getReplyCount rather than the list size, so the link appears whenever the count
        // exceeds the lines shown; with a count of 5 and 2 shown, it reads 共5条回复 >.
        if (comment.getReplyCount() > shown) {
            holder.moreRepliesView.setText("共" + comment.getReplyCount() + "条回复 >");
            holder.moreRepliesView.setVisibility(View.VISIBLE);
        } else {
            holder.moreRepliesView.setVisibility(View.GONE);
        }
        // Hidden only when there are no reply lines and no link to show.
        holder.repliesLayout.setVisibility(shown > 0 || comment.getReplyCount() > shown ? View.VISIBLE : View.GONE);

        holder.avatarView.setOnClickListener(v -> onAuthor(holder));
        holder.nicknameView.setOnClickListener(v -> onAuthor(holder));
        holder.likeView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLikeClicked(holder, holder.comment);
            }
        });
        holder.deleteView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleteComment(holder.comment);
            }
        });
        holder.moreRepliesView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDetailRequested(holder.comment);
            }
        });
        // Tapping the text starts a reply to the comment itself, while a tap elsewhere in the row
        // opens the detail, as the more-replies link does.
        holder.contentView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onReplyRequested(holder.comment, null);
            }
        });
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDetailRequested(holder.comment);
            }
        });
    }

    /**
     * Passes a null author to the listener when the comment has none.
     */
    private void onAuthor(CommentViewHolder holder) {
        if (listener != null && holder.comment != null) {
            listener.onAuthorClicked(holder.comment.getAuthor());
        }
    }

    /**
     * Fills the views a comment row and the detail header share.
     */
    static void bindComment(CommentViewHolder holder, FeedComment comment, DisplayImageOptions avatarOptions) {
        AuthorBean author = comment.getAuthor();
        ImageLoader.getInstance().displayImage(author == null ? null : author.getAvatar(), holder.avatarView, avatarOptions);
        BaseActivity.setTextSafe(holder.nicknameView, author == null ? "" : author.getNickname());
        BaseActivity.setTextSafe(holder.timeView, comment.getCreateTime());
        BaseActivity.setTextSafe(holder.contentView, comment.getContent());
        // Shows the count when it is positive and otherwise the label 赞; any positive like state
        // marks the view selected.
        holder.likeView.setText(comment.getLikeCount() > 0 ? String.valueOf(comment.getLikeCount()) : "赞");
        holder.likeView.setSelected(comment.getLikeState() > 0);
    }

    /**
     * "name: text", or "name 回复 other: text" when the reply answers another reply.
     */
    static String formatReply(FeedComment.Reply reply) {
        StringBuilder sb = new StringBuilder();
        // Missing names and content are left out rather than printed as null, so a reply without
        // an author starts with ": ".
        if (reply.getAuthor() != null && reply.getAuthor().getNickname() != null) {
            sb.append(reply.getAuthor().getNickname());
        }
        if (reply.getToAuthor() != null && reply.getToAuthor().getNickname() != null) {
            sb.append(" 回复 ").append(reply.getToAuthor().getNickname());
        }
        sb.append(": ");
        if (reply.getContent() != null) {
            sb.append(reply.getContent());
        }
        return sb.toString();
    }

    /**
     * comment is replaced on each bind, while the views are looked up only once per inflated row.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        FeedComment comment;
        final ImageView avatarView;
        final TextView nicknameView;
        final TextView timeView;
        final TextView contentView;
        final TextView likeView;
        final TextView deleteView;
        final LinearLayout repliesLayout;
        final TextView moreRepliesView;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.img_avatar);
            nicknameView = itemView.findViewById(R.id.txt_nickname);
            timeView = itemView.findViewById(R.id.txt_time);
            contentView = itemView.findViewById(R.id.txt_content);
            likeView = itemView.findViewById(R.id.txt_like);
            deleteView = itemView.findViewById(R.id.txt_delete);
            repliesLayout = itemView.findViewById(R.id.layout_replies);
            moreRepliesView = itemView.findViewById(R.id.txt_more_replies);
        }
    }
}
