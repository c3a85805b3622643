package com.pririto.custom.social;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A community user as the social endpoints send it (authors, followings, fans, search results).
 * Filled by Gson from the JSON keys named like the fields. It is also posted as the data of the
 * "AuthorInfo" event after a follow change.
 */
public class AuthorBean implements Parcelable {
    private String openuid;
    private String nickname;
    private String avatar;
    private String signature;
    private String title;
    /**
     * Whether the signed-in user follows this user: any positive value means followed.
     */
    private int followstate;
    private int fanscount;
    private int followcount;
    private int workscount;
    /**
     * Paging key of this row in a user list.
     */
    private long key;

    public AuthorBean() {
    }

    public String getOpenUid() {
        return openuid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getSignature() {
        return signature;
    }

    public String getTitle() {
        return title;
    }

    public int getFollowState() {
        return followstate;
    }

    public void setFollowState(int followState) {
        this.followstate = followState;
    }

    public boolean isFollowed() {
        return followstate > 0;
    }

    public int getFansCount() {
        return fanscount;
    }

    public void setFansCount(int fansCount) {
        this.fanscount = fansCount;
    }

    public int getFollowCount() {
        return followcount;
    }

    public int getWorksCount() {
        return workscount;
    }

    public long getKey() {
        return key;
    }

    /**
     * Takes every field of the other bean, so a row can show a fresher copy of the same user.
     */
    public void copyFrom(AuthorBean other) {
        if (other == null) {
            return;
        }
        openuid = other.openuid;
        nickname = other.nickname;
        avatar = other.avatar;
        signature = other.signature;
        title = other.title;
        followstate = other.followstate;
        fanscount = other.fanscount;
        followcount = other.followcount;
        workscount = other.workscount;
        key = other.key;
    }

    protected AuthorBean(Parcel in) {
        openuid = in.readString();
        nickname = in.readString();
        avatar = in.readString();
        signature = in.readString();
        title = in.readString();
        followstate = in.readInt();
        fanscount = in.readInt();
        followcount = in.readInt();
        workscount = in.readInt();
        key = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(openuid);
        dest.writeString(nickname);
        dest.writeString(avatar);
        dest.writeString(signature);
        dest.writeString(title);
        dest.writeInt(followstate);
        dest.writeInt(fanscount);
        dest.writeInt(followcount);
        dest.writeInt(workscount);
        dest.writeLong(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AuthorBean> CREATOR = new Creator<AuthorBean>() {
        @Override
        public AuthorBean createFromParcel(Parcel in) {
            return new AuthorBean(in);
        }

        @Override
        public AuthorBean[] newArray(int size) {
            return new AuthorBean[size];
        }
    };
}
