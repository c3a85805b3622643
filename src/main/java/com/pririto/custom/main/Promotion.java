/*
 * Holds a promotion page as Gson fills it from the JSON keys: page URL and title, the texts used
 * when sharing, and the coupon activities. There are no setters, so values come only from
 * deserialization, and the getters read the fields back.
 */
package com.pririto.custom.main;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;
import com.pririto.custom.define.Active;

import java.util.List;

/**
 * 活动 (api/service/promotion): a promotion page with its share texts and the coupon activities
 * it hands out.
 */
public class Promotion implements BaseBean {
    @SerializedName("activeurl")
    private String activeUrl;
    @SerializedName("title")
    private String title;
    @SerializedName("sharetitle")
    private String shareTitle;
    @SerializedName("sharecontent")
    private String shareContent;
    /**
     * Null rather than empty when the response has no actives key, since Gson leaves unmatched
     * fields unset.
     */
    @SerializedName("actives")
    private List<Active> actives;

    public String getActiveUrl() {
        return activeUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareContent() {
        return shareContent;
    }

    public List<Active> getActives() {
        return actives;
    }
}
