package com.pririto.custom.account;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

/**
 * The server's answer to a verification-code request (AccountManager.requestVerifyCode): the
 * number the code went to and how long the code stays valid.
 */
public class PhoneResult implements BaseBean {
    @SerializedName("tel")
    private String phone;

    @SerializedName("expires")
    private int expireSeconds;

    public String getPhone() {
        return phone;
    }

    public int getExpireSeconds() {
        return expireSeconds;
    }
}
