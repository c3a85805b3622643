/*
 * Holds one coupon as Gson reads it from a server reply: its id, title, amount and end time, each
 * read through a getter, with no setters.
 */
package com.pririto.custom.define;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

/**
 * A coupon of the user.
 */
public class CouponModel implements BaseBean {
    @SerializedName("id")
    private long id;
    @SerializedName("title")
    private String title;
    @SerializedName("money")
    private double money;
    /**
     * The JSON key is "endtime", all lower case.
     */
    @SerializedName("endtime")
    private String endTime;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public double getMoney() {
        return money;
    }

    public String getEndTime() {
        return endTime;
    }
}
