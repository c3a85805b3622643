package com.pririto.custom.feed;

/**
 * Reply of api/service/addlike, for a work, a comment or a reply: the like state after the request
 * and the recomputed count. CommentActivity also uses it to carry the ids of a deleted comment.
 */
public class LikeResult {
    /**
     * Any positive value means liked.
     */
    private int likestate;
    private int likecount;
    private long commentid;
    private long replyid;

    public int getLikeState() {
        return likestate;
    }

    public int getLikeCount() {
        return likecount;
    }

    public long getCommentId() {
        return commentid;
    }

    public void setCommentId(long commentId) {
        this.commentid = commentId;
    }

    public long getReplyId() {
        return replyid;
    }

    public void setReplyId(long replyId) {
        this.replyid = replyId;
    }
}
