/*
 * Server reply with a single payload: result and resultdesc come from BaseResult, and Gson fills
 * data from the "data" key. The empty constructor is for Gson; the other builds a reply locally
 * with data left null.
 */
package com.pririto.custom.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * The server's reply that carries one object: result, resultdesc and data.
 */
public class ResultData<T> extends BaseResult {

    @SerializedName("data")
    public T data;

    public ResultData() {
    }

    public ResultData(int result, String resultDesc) {
        super(result, resultDesc);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @NonNull
    @Override
    public String toString() {
        return "ResultData{" +
                "result=" + result +
                ", resultdesc='" + resultdesc + '\'' +
                ", data=" + data +
                '}';
    }
}
