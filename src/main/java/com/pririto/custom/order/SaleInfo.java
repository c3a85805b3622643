package com.pririto.custom.order;

import com.google.gson.annotations.SerializedName;

/**
 * saleinfo answer: the after-sale service of an order: what it offers and its phone number.
 */
public class SaleInfo {
    @SerializedName("content")
    private String content;
    @SerializedName("phone")
    private String phone;

    public String getContent() {
        return content;
    }

    public String getPhone() {
        return phone;
    }

}
