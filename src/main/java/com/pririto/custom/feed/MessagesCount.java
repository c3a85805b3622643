package com.pririto.custom.feed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unread message counts by kind, the reply of api/service/msgcount. total is the sum the badges
 * show.
 */
public class MessagesCount implements Parcelable {
    private int total;
    private int likecount;
    private int replycount;
    private int fanscount;
    private int favoritesharecount;
    private int systemcount;
    private int interactcount;

    public MessagesCount() {
    }

    public int getTotal() {
        return total;
    }

    public int getLikeCount() {
        return likecount;
    }

    public int getReplyCount() {
        return replycount;
    }

    public int getFansCount() {
        return fanscount;
    }

    public int getFavoriteShareCount() {
        return favoritesharecount;
    }

    public int getSystemCount() {
        return systemcount;
    }

    public int getInteractCount() {
        return interactcount;
    }

    protected MessagesCount(Parcel in) {
        total = in.readInt();
        likecount = in.readInt();
        replycount = in.readInt();
        fanscount = in.readInt();
        favoritesharecount = in.readInt();
        systemcount = in.readInt();
        interactcount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(total);
        dest.writeInt(likecount);
        dest.writeInt(replycount);
        dest.writeInt(fanscount);
        dest.writeInt(favoritesharecount);
        dest.writeInt(systemcount);
        dest.writeInt(interactcount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MessagesCount> CREATOR = new Creator<MessagesCount>() {
        @Override
        public MessagesCount createFromParcel(Parcel in) {
            return new MessagesCount(in);
        }

        @Override
        public MessagesCount[] newArray(int size) {
            return new MessagesCount[size];
        }
    };
}
