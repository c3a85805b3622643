package com.pririto.custom.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server's reply that carries a list: result, resultdesc, list and, for pages, the total
 * count.
 */
public class ResultList<T> extends BaseResult {

    @SerializedName("list")
    public List<T> list;

    /** The number of items on the server, when the reply gives it. */
    @SerializedName("count")
    public long count;

    public ResultList() {
    }

    public ResultList(int result, String resultDesc) {
        super(result, resultDesc);
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public String toString() {
        return "ResultList{" +
                "result=" + result +
                ", resultdesc='" + resultdesc + '\'' +
                ", list=" + list +
                '}';
    }
}
