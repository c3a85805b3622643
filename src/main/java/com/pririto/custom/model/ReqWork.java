package com.pririto.custom.model;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for one work of the account (getworkinfo).
 */
public class ReqWork extends RequestBase {
    @SerializedName("workno")
    private String workno;

    public ReqWork(String userid, String workno) {
        super(userid);
        this.workno = workno;
    }
}
