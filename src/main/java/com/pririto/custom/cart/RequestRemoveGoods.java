package com.pririto.custom.cart;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.RequestBase;

/**
 * removefromcart / clearinvalidcart request: the cart lines to drop, as ids joined with commas
 * ("11,12,20").
 */
public class RequestRemoveGoods extends RequestBase {
    @SerializedName("cartids")
    private final String cartids;

    public RequestRemoveGoods(String userid, String cartids) {
        super(userid);
        this.cartids = cartids;
    }
}
