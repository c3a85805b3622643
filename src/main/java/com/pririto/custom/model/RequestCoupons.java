package com.pririto.custom.model;

import com.google.gson.annotations.SerializedName;

/**
 * couponlist request. type selects which coupons the server lists.
 */
public class RequestCoupons extends RequestBase {
    @SerializedName("type")
    private int type;

    public RequestCoupons(String userid) {
        super(userid);
    }

    public void setType(int type) {
        this.type = type;
    }
}
