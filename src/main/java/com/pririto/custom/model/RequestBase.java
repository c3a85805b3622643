package com.pririto.custom.model;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the JSON request bodies: every request carries the account it is made for.
 */
public class RequestBase {
    @SerializedName("userid")
    private String userid;

    public RequestBase(String userid) {
        this.userid = userid;
    }
}
