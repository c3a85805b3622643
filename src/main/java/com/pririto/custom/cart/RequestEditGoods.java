package com.pririto.custom.cart;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.RequestBase;

/**
 * editcart request: sets the number ordered of one cart line.
 */
public class RequestEditGoods extends RequestBase {
    @SerializedName("cartid")
    private final long cartid;
    @SerializedName("number")
    private final int number;

    public RequestEditGoods(String userid, long cartid, int number) {
        super(userid);
        this.cartid = cartid;
        this.number = number;
    }
}
