package com.pririto.custom.order;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.RequestBase;

/**
 * paycheck request: asks the server whether an order has been paid. The answer is the order as
 * the server has it.
 */
public class RequestPayCheck extends RequestBase {
    @SerializedName("orderid")
    private final long orderid;

    public RequestPayCheck(String userid, long orderid) {
        super(userid);
        this.orderid = orderid;
    }
}
