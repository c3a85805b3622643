package com.pririto.custom.order;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.RequestBase;

/**
 * userorders request: one page of the account's orders in a state (OrderDetail.STATE_*, 0 for
 * all), older than the order id key (0 for the first page).
 */
public class RequestOrders extends RequestBase {
    @SerializedName("state")
    private final int state;
    @SerializedName("key")
    private final long key;
    @SerializedName("count")
    private final int count;

    public RequestOrders(String userid, int state, long key, int count) {
        super(userid);
        this.state = state;
        this.key = key;
        this.count = count;
    }
}
