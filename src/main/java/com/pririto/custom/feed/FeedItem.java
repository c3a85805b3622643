package com.pririto.custom.feed;

import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.ecard.FolderECard;
import com.pririto.custom.social.AuthorBean;

/**
 * One row of the message lists (api/service/msglist) and of a work's likes
 * (api/service/worklikes). author is the user the message comes from; workno, title and authoruid
 * name the work it is about; card is set for e-card messages and cmd for messages that open a
 * screen of their own.
 */
public class FeedItem {
    private long id;
    private int type;
    private AuthorBean author;
    private String content;
    private String createtime;
    private String workno;
    private String title;
    private String authoruid;
    private String coverurl;
    private long commentid;
    private long replyid;
    private long sortkey;
    private CmdHelper.CmdDetail cmd;
    private FolderECard card;

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public AuthorBean getAuthor() {
        return author;
    }

    /**
     * The openuid of the user the message comes from, or null.
     */
    public String getUid() {
        return author == null ? null : author.getOpenUid();
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createtime;
    }

    public String getWorkNo() {
        return workno;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthorUid() {
        return authoruid;
    }

    public String getCoverUrl() {
        return coverurl;
    }

    public long getCommentId() {
        return commentid;
    }

    public long getReplyId() {
        return replyid;
    }

    /**
     * Paging key of this row.
     */
    public long getSortKey() {
        return sortkey;
    }

    public CmdHelper.CmdDetail getCmd() {
        return cmd;
    }

    public FolderECard getCard() {
        return card;
    }
}
