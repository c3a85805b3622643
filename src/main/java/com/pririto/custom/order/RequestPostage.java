package com.pririto.custom.order;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.RequestBase;

/**
 * editorder and ordernotice request: the order, and for editorder the shipping address chosen for
 * it (0 keeps the current one), from which the server works out the postage.
 */
public class RequestPostage extends RequestBase {
    @SerializedName("orderid")
    private final long orderid;
    @SerializedName("addrid")
    private final long addrid;

    public RequestPostage(String userid, long orderid, long addrid) {
        super(userid);
        this.orderid = orderid;
        this.addrid = addrid;
    }
}
