/*
 * Holds the body of a direct order call. It carries the same product id, SKU id, pvmap and
 * quantity as RequestAddToCart, but sends them to makeorder, whose answer is the new order.
 */
package com.pririto.custom.order;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.RequestBase;

/**
 * makeorder request: orders one SKU of a product at once, without the cart.
 */
public class RequestSubmitOrder extends RequestBase {
    @SerializedName("productid")
    private final long productid;
    @SerializedName("skuid")
    private final long skuid;
    @SerializedName("pvmap")
    private final String pvmap;
    @SerializedName("number")
    private final int number;

    public RequestSubmitOrder(String userid, long productid, long skuid, String pvmap, int number) {
        super(userid);
        this.productid = productid;
        this.skuid = skuid;
        this.pvmap = pvmap;
        this.number = number;
    }
}
