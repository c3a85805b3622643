package com.pririto.custom.order;

import com.google.gson.annotations.SerializedName;

/**
 * editorder answer: the order's prices after the address change.
 */
public class ResponseEditOrder {
    @SerializedName("postprice")
    private double postprice;
    @SerializedName("totalprice")
    private double totalprice;

    public double getPostprice() {
        return postprice;
    }

    public double getTotalprice() {
        return totalprice;
    }
}
