package com.pririto.custom.order;

import com.google.gson.annotations.SerializedName;

/**
 * ordernotice answer: a notice about an order (delivery, delay), shown on the order page.
 */
public class OrderNotice {
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
