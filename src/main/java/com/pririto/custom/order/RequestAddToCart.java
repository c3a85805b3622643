/*
 * Holds the body of an add-to-cart call. The account id goes to RequestBase, and the product id,
 * SKU id, pvmap and quantity are each written under the JSON name given in their SerializedName
 * annotation.
 */
package com.pririto.custom.order;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.RequestBase;

/**
 * addtocart request: one SKU of a product and the number wanted.
 */
public class RequestAddToCart extends RequestBase {
    @SerializedName("productid")
    private final long productid;
    @SerializedName("skuid")
    private final long skuid;
    @SerializedName("pvmap")
    private final String pvmap;
    @SerializedName("number")
    private final int number;

    public RequestAddToCart(String userid, long productid, long skuid, String pvmap, int number) {
        super(userid);
        this.productid = productid;
        this.skuid = skuid;
        this.pvmap = pvmap;
        this.number = number;
    }
}
