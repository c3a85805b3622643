/*
 * Holds one circle as the server sends it and carries it between components as a Parcelable; the
 * follow state is stored as an int but read and set as a boolean.
 */
package com.pririto.custom.social;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A circle (圈子) as the social endpoints send it. Filled by Gson from the JSON keys named like the
 * fields. It is also posted as the data of the "GroupInfoChanged" event after a follow change.
 */
public class GroupBean implements Parcelable {
    private long id;
    private String name;
    private String iconurl;
    private String desc;
    private int heat;
    /**
     * Whether the signed-in user follows this circle: any positive value means followed.
     */
    private int followstate;
    private int followcount;
    private int membercount;
    private int workscount;

    public GroupBean() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconurl;
    }

    public String getDesc() {
        return desc;
    }

    public int getHeat() {
        return heat;
    }

    public boolean isFollowed() {
        return followstate > 0;
    }

    /**
     * Collapses the state to 1 or 0, so a server value of 2 reads as followed but becomes 1 once
     * set.
     */
    public void setFollowed(boolean followed) {
        this.followstate = followed ? 1 : 0;
    }

    public int getFollowCount() {
        return followcount;
    }

    public void setFollowCount(int followCount) {
        this.followcount = followCount;
    }

    public int getMemberCount() {
        return membercount;
    }

    /**
     * GroupActivity sets this from the count the server recomputes after a follow change.
     */
    public void setMemberCount(int memberCount) {
        this.membercount = memberCount;
    }

    public int getWorksCount() {
        return workscount;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a new field must go at the
     * same place in both, or every later field is read wrongly.
     */
    protected GroupBean(Parcel in) {
        id = in.readLong();
        name = in.readString();
        iconurl = in.readString();
        desc = in.readString();
        heat = in.readInt();
        followstate = in.readInt();
        followcount = in.readInt();
        membercount = in.readInt();
        workscount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(iconurl);
        dest.writeString(desc);
        dest.writeInt(heat);
        dest.writeInt(followstate);
        dest.writeInt(followcount);
        dest.writeInt(membercount);
        dest.writeInt(workscount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild beans from a parcel when one is passed in an intent or bundle.
     */
    public static final Creator<GroupBean> CREATOR = new Creator<GroupBean>() {
        @Override
        public GroupBean createFromParcel(Parcel in) {
            return new GroupBean(in);
        }

        @Override
        public GroupBean[] newArray(int size) {
            return new GroupBean[size];
        }
    };
}
