/*
 * Holds a comment and its replies, filled from the server's JSON and passed between screens as
 * Parcelables. Reply carries its own ids, authors and like state. FeedComment adds the work
 * number, a reply counter, the reply list and a paging key. Each class writes its fields into the
 * Parcel in one fixed order, and its Parcel constructor reads them back in that same order. Both
 * classes leave the like fields, the reply count and the reply list open to change, so the
 * fragment can patch a loaded comment without fetching it again.
 */
package com.pririto.custom.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririto.custom.social.AuthorBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment on a community work with the replies the server sends along
 * (api/service/workcomments, commentinfo, addworkcomment). Filled by Gson from the JSON keys named
 * like the fields.
 */
public class FeedComment implements Parcelable {

    /**
     * A reply under a comment. A reply may answer another reply, whose author is then named in
     * toauthor.
     */
    public static class Reply implements Parcelable {
        /**
         * Gson fills each field from the JSON key with the same name, so renaming a field changes
         * which key it reads.
         */
        private long id;
        /**
         * Id of the comment this reply is under.
         */
        private long commentid;
        private String content;
        private String createtime;
        private AuthorBean author;
        /**
         * Null when the reply answers the comment itself rather than another reply.
         */
        private AuthorBean toauthor;
        /**
         * Any positive value means liked.
         */
        private int likestate;
        private int likecount;

        public Reply() {
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getCommentId() {
            return commentid;
        }

        public void setCommentId(long commentId) {
            this.commentid = commentId;
        }

        public String getContent() {
            return content;
        }

        public String getCreateTime() {
            return createtime;
        }

        public AuthorBean getAuthor() {
            return author;
        }

        public AuthorBean getToAuthor() {
            return toauthor;
        }

        public int getLikeState() {
            return likestate;
        }

        public void setLikeState(int likeState) {
            this.likestate = likeState;
        }

        public int getLikeCount() {
            return likecount;
        }

        public void setLikeCount(int likeCount) {
            this.likecount = likeCount;
        }

        /**
         * Has to read exactly the order writeToParcel() writes: two longs, two strings, two
         * authors, two ints. Adding a field means changing both places.
         */
        protected Reply(Parcel in) {
            id = in.readLong();
            commentid = in.readLong();
            content = in.readString();
            createtime = in.readString();
            // Each author is read with AuthorBean's class loader. An author written as null comes
            // back as null.
            author = in.readParcelable(AuthorBean.class.getClassLoader());
            toauthor = in.readParcelable(AuthorBean.class.getClassLoader());
            likestate = in.readInt();
            likecount = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeLong(commentid);
            dest.writeString(content);
            dest.writeString(createtime);
            dest.writeParcelable(author, flags);
            dest.writeParcelable(toauthor, flags);
            dest.writeInt(likestate);
            dest.writeInt(likecount);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The Parcelable factory that FeedComment's constructor uses to rebuild its reply list.
         */
        public static final Creator<Reply> CREATOR = new Creator<Reply>() {
            @Override
            public Reply createFromParcel(Parcel in) {
                return new Reply(in);
            }

            @Override
            public Reply[] newArray(int size) {
                return new Reply[size];
            }
        };
    }

    /**
     * Gson fills these fields from JSON keys with the same names.
     */
    private long id;
    private String workno;
    private String content;
    private String createtime;
    private AuthorBean author;
    /**
     * Any positive value means liked.
     */
    private int likestate;
    private int likecount;
    /**
     * The server's total, kept apart from the size of the replies list; CommentDetailFragment
     * lowers it by one when it removes a reply.
     */
    private int replycount;
    /**
     * May be null when the server sends no replies; readers must check for this.
     */
    private List<Reply> replies;
    private long sortkey;

    public FeedComment() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getWorkNo() {
        return workno;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createtime;
    }

    public AuthorBean getAuthor() {
        return author;
    }

    public int getLikeState() {
        return likestate;
    }

    public void setLikeState(int likeState) {
        this.likestate = likeState;
    }

    public int getLikeCount() {
        return likecount;
    }

    public void setLikeCount(int likeCount) {
        this.likecount = likeCount;
    }

    public int getReplyCount() {
        return replycount;
    }

    public void setReplyCount(int replyCount) {
        this.replycount = replyCount;
    }

    public List<Reply> getReplies() {
        return replies;
    }

    public void setReplies(List<Reply> replies) {
        // Stores the given list itself, with no copy.
        this.replies = replies;
    }

    /**
     * Paging key of this comment in the work's comment list.
     */
    public long getSortKey() {
        return sortkey;
    }

    /**
     * Mirrors writeToParcel() field by field; a mismatch would shift every value after it.
     */
    protected FeedComment(Parcel in) {
        id = in.readLong();
        workno = in.readString();
        content = in.readString();
        createtime = in.readString();
        author = in.readParcelable(AuthorBean.class.getClassLoader());
        likestate = in.readInt();
        likecount = in.readInt();
        replycount = in.readInt();
        // Restores the list through Reply.CREATOR. A list written as null comes back as null.
        replies = in.createTypedArrayList(Reply.CREATOR);
        sortkey = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(workno);
        dest.writeString(content);
        dest.writeString(createtime);
        dest.writeParcelable(author, flags);
        dest.writeInt(likestate);
        dest.writeInt(likecount);
        dest.writeInt(replycount);
        // Writes the replies from a new ArrayList built from the list, or null when there is no
        // list, which the read side restores as null.
        dest.writeTypedList(replies == null ? null : new ArrayList<>(replies));
        dest.writeLong(sortkey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeedComment> CREATOR = new Creator<FeedComment>() {
        @Override
        public FeedComment createFromParcel(Parcel in) {
            return new FeedComment(in);
        }

        @Override
        public FeedComment[] newArray(int size) {
            return new FeedComment[size];
        }
    };
}
