/*
 * Base for server responses parsed by Gson. It holds an integer status, read from the JSON key
 * "result" or "code", and a description from "resultdesc". isSuccess treats a status of 0 as
 * success; the setters let code build or adjust a result, and toString prints both fields.
 */
package com.pririto.custom.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class BaseResult implements BaseBean {

    /**
     * The alternate name lets responses that send "code" fill the same field.
     */
    @SerializedName(value = "result", alternate = "code")
    public int result;

    @SerializedName(value = "resultdesc")
    public String resultdesc;

    /**
     * @return 响应结果，0成功
     */
    public int getResult() {
        return result;
    }

    public String getResultDesc() {
        return resultdesc;
    }

    /**
     * @return 是否成功
     */
    public boolean isSuccess() {
        // A response with neither key leaves result at its default 0 and therefore counts as
        // success.
        return 0 == result;
    }

    public BaseResult() {
    }

    public BaseResult(int result, String resultDesc) {
        this.result = result;
        this.resultdesc = resultDesc;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setResultDesc(String resultDesc) {
        this.resultdesc = resultDesc;
    }

    @NonNull
    @Override
    public String toString() {
        return "BaseResult{" +
                "result=" + result +
                ", resultdesc='" + resultdesc + '\'' +
                '}';
    }
}
