package com.pririto.custom.order;

import com.google.gson.annotations.SerializedName;

/**
 * addtocart answer: the new cart line and the number of items now in the cart.
 */
public class ResponseAddToCart {
    @SerializedName("cartid")
    private long cartid;
    @SerializedName("cartcount")
    private int cartcount;

    public long getCartid() {
        return cartid;
    }

    public int getCartcount() {
        return cartcount;
    }
}
