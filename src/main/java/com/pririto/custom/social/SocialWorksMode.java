/*
 * Holds one work's fields as strings, ints and longs, turns the server's integer flags into
 * booleans by testing for a positive value, and reads author and circle details through null-safe
 * shortcuts that return null when that nested object is absent. The Parcel constructor and
 * writeToParcel move every field in one fixed order, so the object arrives on the next screen with
 * the same values. The setters only change the instance held in memory.
 */
package com.pririto.custom.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririto.custom.define.AppConstants;

/**
 * A published community work as the social endpoints send it (hot, following, circle and author
 * lists, work detail, favourites). Filled by Gson from the JSON keys named like the fields, and
 * handed to WorksDetailActivity as a Parcelable.
 */
public class SocialWorksMode implements Parcelable {
    private String workno;
    private String title;
    private String desc;
    private String prodtype;
    private String coverurl;
    private String socialurl;
    private String sourceurl;
    private String tags;
    private String music;
    /**
     * Nested author object, null when the JSON has no author; getUserId, getNickname and
     * getAvatarUrl check for that before reading it.
     */
    private AuthorBean author;
    /**
     * Nested circle object; getGroupName returns null instead of throwing when it is absent.
     */
    private GroupBean group;
    /**
     * Whether the signed-in user likes this work: any positive value means liked.
     */
    private int likestate;
    private int likecount;
    private int commentcount;
    /**
     * Comments are open while this is positive.
     */
    private int commentflag;
    /**
     * Favourite state kept as the raw int; unlike likestate there is no boolean accessor, so
     * callers compare the value themselves.
     */
    private int isstow;
    private int stowcount;
    /**
     * The share count is a long while the other counters are ints, so it must go through readLong
     * and writeLong in the Parcel code, not readInt and writeInt.
     */
    private long sharecount;
    private int scancount;
    private int copytype;
    /**
     * Any positive value means the work was withdrawn or deleted.
     */
    private int isdel;
    private long sortkey;
    private long favoriteid;
    private String sharetitle;
    private String sharedesc;
    private String sharepic;
    private String shareurl;
    private String sharepicmini;
    private String shareurlmini;

    /**
     * Fields absent from the JSON keep their defaults: null for strings and objects, 0 for
     * numbers, so every flag method then returns false.
     */
    public SocialWorksMode() {
    }

    public String getWorkNo() {
        return workno;
    }

    public void setWorkNo(String workNo) {
        this.workno = workNo;
    }

    public String getTitle() {
        return title;
    }

    /**
     * desc, tags and music have setters but no getters here, so the only place in this class that
     * reads them back is writeToParcel.
     */
    public void setDescription(String description) {
        this.desc = description;
    }

    public String getType() {
        return prodtype;
    }

    public String getCoverUrl() {
        return coverurl;
    }

    public String getSocialUrl() {
        return socialurl;
    }

    public String getSourceUrl() {
        return sourceurl;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public AuthorBean getAuthor() {
        return author;
    }

    /**
     * The author's openuid, or null when the work carries no author.
     */
    public String getUserId() {
        return author == null ? null : author.getOpenUid();
    }

    /**
     * Like getUserId, these two return null rather than throwing when author is null.
     */
    public String getNickname() {
        return author == null ? null : author.getNickname();
    }

    public String getAvatarUrl() {
        return author == null ? null : author.getAvatar();
    }

    public GroupBean getGroup() {
        return group;
    }

    public String getGroupName() {
        return group == null ? null : group.getName();
    }

    /**
     * Music and MV albums play in the detail page.
     */
    public boolean isPlayable() {
        // Both checks take the raw prodtype, so the result depends only on the type string the
        // server sent.
        return AppConstants.isMusicAlbumType(prodtype) || AppConstants.isMvAlbumType(prodtype);
    }

    public boolean isLiked() {
        return likestate > 0;
    }

    /**
     * For example, likestate 1 makes isLiked true and 0 makes it false; likecount is a separate
     * field and is not adjusted here, so callers must set both.
     */
    public void setLikeState(int likeState) {
        this.likestate = likeState;
    }

    public int getLikeCount() {
        return likecount;
    }

    public void setLikeCount(int likeCount) {
        this.likecount = likeCount;
    }

    public int getCommentCount() {
        return commentcount;
    }

    public boolean isCommentEnabled() {
        return commentflag > 0;
    }

    public int getIsStow() {
        return isstow;
    }

    public void setIsStow(int isStow) {
        this.isstow = isStow;
    }

    public int getStowCount() {
        return stowcount;
    }

    public void setStowCount(int stowCount) {
        this.stowcount = stowCount;
    }

    public long getShareCount() {
        return sharecount;
    }

    public void setShareCount(long shareCount) {
        this.sharecount = shareCount;
    }

    public int getScanCount() {
        return scancount;
    }

    public int getCopyType() {
        return copytype;
    }

    /**
     * For example, isdel 1 gives true, while 0 or any negative value gives false.
     */
    public boolean isInvalid() {
        return isdel > 0;
    }

    /**
     * Paging key of this work in a list.
     */
    public long getSortKey() {
        return sortkey;
    }

    /**
     * Paging key of this work in the favourites list.
     */
    public long getFavoriteId() {
        return favoriteid;
    }

    public String getShareTitle() {
        return sharetitle;
    }

    public String getShareDescription() {
        return sharedesc;
    }

    public String getSharePic() {
        return sharepic;
    }

    public String getShareUrl() {
        return shareurl;
    }

    public String getMiniProgramImageUrl() {
        return sharepicmini;
    }

    public String getMiniProgramPath() {
        return shareurlmini;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; one string, int or long read
     * out of step shifts every field after it. author and group are rebuilt through their own
     * CREATORs using their class loaders, and a null written for either reads back as null.
     */
    protected SocialWorksMode(Parcel in) {
        workno = in.readString();
        title = in.readString();
        desc = in.readString();
        prodtype = in.readString();
        coverurl = in.readString();
        socialurl = in.readString();
        sourceurl = in.readString();
        tags = in.readString();
        music = in.readString();
        author = in.readParcelable(AuthorBean.class.getClassLoader());
        group = in.readParcelable(GroupBean.class.getClassLoader());
        likestate = in.readInt();
        likecount = in.readInt();
        commentcount = in.readInt();
        commentflag = in.readInt();
        isstow = in.readInt();
        stowcount = in.readInt();
        sharecount = in.readLong();
        scancount = in.readInt();
        copytype = in.readInt();
        isdel = in.readInt();
        sortkey = in.readLong();
        favoriteid = in.readLong();
        sharetitle = in.readString();
        sharedesc = in.readString();
        sharepic = in.readString();
        shareurl = in.readString();
        sharepicmini = in.readString();
        shareurlmini = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(workno);
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(prodtype);
        dest.writeString(coverurl);
        dest.writeString(socialurl);
        dest.writeString(sourceurl);
        dest.writeString(tags);
        dest.writeString(music);
        dest.writeParcelable(author, flags);
        dest.writeParcelable(group, flags);
        dest.writeInt(likestate);
        dest.writeInt(likecount);
        dest.writeInt(commentcount);
        dest.writeInt(commentflag);
        dest.writeInt(isstow);
        dest.writeInt(stowcount);
        dest.writeLong(sharecount);
        dest.writeInt(scancount);
        dest.writeInt(copytype);
        dest.writeInt(isdel);
        dest.writeLong(sortkey);
        dest.writeLong(favoriteid);
        dest.writeString(sharetitle);
        dest.writeString(sharedesc);
        dest.writeString(sharepic);
        dest.writeString(shareurl);
        dest.writeString(sharepicmini);
        dest.writeString(shareurlmini);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Android finds this static field by name when it rebuilds the object; newArray only allocates
     * an empty array of the given size.
     */
    public static final Creator<SocialWorksMode> CREATOR = new Creator<SocialWorksMode>() {
        @Override
        public SocialWorksMode createFromParcel(Parcel in) {
            return new SocialWorksMode(in);
        }

        @Override
        public SocialWorksMode[] newArray(int size) {
            return new SocialWorksMode[size];
        }
    };
}
