package com.pririto.custom.define;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

/**
 * The server's answer to an operation whose result is a code string ("0" when it succeeded).
 */
public class OperatingResult implements BaseBean {
    @SerializedName("result")
    private String result;
    @SerializedName("resultdesc")
    private String resultDesc;

    public String getResult() {
        return result;
    }

    public String getResultDesc() {
        return resultDesc;
    }
}
