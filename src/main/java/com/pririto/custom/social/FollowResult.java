package com.pririto.custom.social;

/**
 * Reply of api/service/AddFollow, for a user or a circle: the follow state after the request and
 * the counts the server recomputed.
 */
public class FollowResult {
    /**
     * Any positive value means the target is now followed.
     */
    private int followstate;
    private int followcount;
    private int fanscount;
    private int membercount;

    public int getFollowState() {
        return followstate;
    }

    public int getFollowCount() {
        return followcount;
    }

    public int getFansCount() {
        return fanscount;
    }

    public int getMemberCount() {
        return membercount;
    }
}
