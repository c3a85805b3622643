/*
 * Holds one product of the mall's hot list as Gson fills it from the server's JSON: each field is
 * bound to its lowercase JSON key by @SerializedName and read back through a getter, and nothing
 * sets it afterwards. A key missing from the JSON leaves its field at 0 or null, and price stays
 * the text the server sent.
 */
package com.pririto.custom.model;

import com.google.gson.annotations.SerializedName;

/**
 * One product of the mall's hot list (mallfirstpage).
 */
public class HotItem {
    @SerializedName("productid")
    private long productId;
    @SerializedName("itemid")
    private long itemId;
    @SerializedName("productkey")
    private String productKey;
    @SerializedName("title")
    private String title;
    @SerializedName("price")
    private String price;
    @SerializedName("likecount")
    private int likeCount;
    @SerializedName("imageurl")
    private String imageUrl;

    public long getProductId() {
        return productId;
    }

    public long getItemId() {
        return itemId;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
