package com.pririto.custom.social;

import java.util.List;

/**
 * Reply of api/service/UserCircles: the circles the user follows and the ones recommended to them.
 */
public class CircleListResult {
    private List<GroupBean> mygroups;
    private List<GroupBean> recommendgroups;

    public List<GroupBean> getMyGroups() {
        return mygroups;
    }

    public List<GroupBean> getRecommendGroups() {
        return recommendgroups;
    }
}
