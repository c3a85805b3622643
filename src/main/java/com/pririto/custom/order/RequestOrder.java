/*
 * Holds the body of an order-info call: the account id passed to RequestBase and the id of the one
 * order wanted.
 */
package com.pririto.custom.order;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.RequestBase;

/**
 * orderinfo request: one order of the account.
 */
public class RequestOrder extends RequestBase {
    @SerializedName("orderid")
    private final long orderid;

    public RequestOrder(String userid, long orderid) {
        super(userid);
        this.orderid = orderid;
    }
}
