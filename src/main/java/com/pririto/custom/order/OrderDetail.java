/*
 * Holds one order as Gson fills it from the server's JSON, where each field's key names the JSON
 * key it is read from. The object is only read after parsing, through plain getters. The products
 * list starts empty so that an answer without a products key leaves a usable list. A JSON null can
 * still clear it, which is why the order list checks it for null.
 */
package com.pririto.custom.order;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.cart.CartProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * An order as userorders, orderinfo, submitorder, makeorder and paycheck return it. Its status is
 * one of STATE_* or 3 (sent, 待收货); the order list's tabs ask for the same numbers.
 */
public class OrderDetail {
    /** status: not paid yet (待付款). */
    public static final int STATE_WAIT_PAY = 1;
    /** status: paid, not sent yet (待发货). */
    public static final int STATE_WAIT_SEND = 2;
    /** status: received, not reviewed yet (待评价). */
    public static final int STATE_WAIT_COMMENT = 4;

    /**
     * The order list pages by this id: it sends the id of the last order shown to fetch the next
     * page.
     */
    @SerializedName("orderid")
    private long orderid;
    @SerializedName("orderno")
    private String orderno;
    @SerializedName("status")
    private int status;
    @SerializedName("statusinfo")
    private String statusinfo;
    @SerializedName("createtime")
    private String createtime;
    /**
     * The four amounts are kept as the server sends them; totalprice is not worked out from the
     * other three here.
     */
    @SerializedName("prodprice")
    private double prodprice;
    @SerializedName("postprice")
    private double postprice;
    @SerializedName("couponmoney")
    private double couponmoney;
    @SerializedName("totalprice")
    private double totalprice;
    @SerializedName("addrid")
    private long addrid;
    @SerializedName("receiver")
    private String receiver;
    @SerializedName("phone")
    private String phone;
    @SerializedName("address")
    private String address;
    @SerializedName("postcompany")
    private String postcompany;
    @SerializedName("postno")
    private String postno;
    @SerializedName("products")
    private List<CartProduct> products = new ArrayList<>();

    /**
     * Only state 1 counts as waiting for payment, so orders that are sent, reviewed or in an
     * unknown state return false.
     */
    public boolean isWaitPay() {
        return STATE_WAIT_PAY == status;
    }

    public long getOrderid() {
        return orderid;
    }

    public String getOrderno() {
        return orderno;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusinfo() {
        return statusinfo;
    }

    public String getCreatetime() {
        return createtime;
    }

    public double getProdprice() {
        return prodprice;
    }

    public double getPostprice() {
        return postprice;
    }

    public double getCouponmoney() {
        return couponmoney;
    }

    public double getTotalprice() {
        return totalprice;
    }

    public long getAddrid() {
        return addrid;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getPostcompany() {
        return postcompany;
    }

    public String getPostno() {
        return postno;
    }

    public List<CartProduct> getProducts() {
        return products;
    }
}
