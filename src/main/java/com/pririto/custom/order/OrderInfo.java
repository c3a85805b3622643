package com.pririto.custom.order;

import com.google.gson.annotations.SerializedName;

/**
 * The payment order the server makes for a pay number (AlipayOrder / Unifiedorder): the signed
 * order string for Alipay (payno) or the WeChat prepay data, a JSON object as text.
 */
public class OrderInfo {
    @SerializedName("payno")
    private String payNo;
    @SerializedName("prepaydata")
    private String prepayData;

    public String getPayNo() {
        return payNo;
    }

    public String getPrepayData() {
        return prepayData;
    }
}
