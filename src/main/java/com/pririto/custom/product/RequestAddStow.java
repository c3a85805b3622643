package com.pririto.custom.product;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.RequestBase;

/**
 * addstow request: stows (state 1) or unstows (state 0) the item of the given kind and id.
 */
public class RequestAddStow extends RequestBase {
    @SerializedName("type")
    private final String type;
    @SerializedName("state")
    private final int state;
    @SerializedName("id")
    private final long id;

    public RequestAddStow(String type, int state, long id, String userid) {
        super(userid);
        this.type = type;
        this.state = state;
        this.id = id;
    }
}
