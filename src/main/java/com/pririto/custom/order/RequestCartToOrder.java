/*
 * Holds the body of a cart-to-order call. The cart line ids travel as one string, and there is one
 * CartsBean per seller with the prices the cart showed; callers fill both through setters and the
 * live list.
 */
package com.pririto.custom.order;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.RequestBase;

import java.util.ArrayList;
import java.util.List;

/**
 * submitorder request: the selected cart lines (cartids, "11,12,20") and one entry per seller with
 * the prices the cart showed.
 */
public class RequestCartToOrder extends RequestBase {
    /**
     * Stays null until setCartids is called; by default Gson leaves null fields out of the JSON.
     */
    @SerializedName("cartids")
    private String cartids;
    @SerializedName("carts")
    private final List<CartsBean> carts = new ArrayList<>();

    public RequestCartToOrder(String userid) {
        super(userid);
    }

    public List<CartsBean> getCarts() {
        return carts;
    }

    public void setCartids(String cartids) {
        this.cartids = cartids;
    }

    /**
     * Filled only through its setters and read only when serialized, so it has no getters.
     */
    public static class CartsBean {
        @SerializedName("sellerid")
        private int sellerid;
        @SerializedName("totalprice")
        private double totalprice;
        @SerializedName("postprice")
        private double postprice;
        @SerializedName("prodprice")
        private double prodprice;
        @SerializedName("desc")
        private String desc;

        public void setSellerid(int sellerid) {
            this.sellerid = sellerid;
        }

        public void setTotalprice(double totalprice) {
            this.totalprice = totalprice;
        }

        public void setPostprice(double postprice) {
            this.postprice = postprice;
        }

        public void setProdprice(double prodprice) {
            this.prodprice = prodprice;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }
}
