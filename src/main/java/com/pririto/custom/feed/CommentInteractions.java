package com.pririto.custom.feed;

import com.pririto.custom.social.AuthorBean;

/**
 * What the comment detail panel (CommentDetailFragment) asks of the screen that hosts it.
 */
public final class CommentInteractions {

    private CommentInteractions() {
    }

    public interface CommentInteractionListener {
        /**
         * Opens the reply panel for the comment, or for one of its replies when reply is set.
         */
        void onReply(FeedComment comment, FeedComment.Reply reply);

        /**
         * Same as onReply, with the input focused.
         */
        void onReplyFocus(FeedComment comment, FeedComment.Reply reply);

        /**
         * The panel loaded a fresher copy of its comment.
         */
        void onCommentUpdated(FeedComment comment);

        void onDetailClosed(FeedComment comment);

        /**
         * Likes or unlikes the reply when it is set, otherwise the comment.
         */
        void onLikeToggle(FeedComment comment, FeedComment.Reply reply);

        void onDeleteRequested(FeedComment comment, FeedComment.Reply reply);

        void openAuthor(AuthorBean author);

        void onWorkClicked(String workNo, String title, String author);
    }
}
