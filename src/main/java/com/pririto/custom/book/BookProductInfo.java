/*
 * Maps a JSON product record onto four fields through Gson's @SerializedName keys. parseJson
 * builds the object, and isValid decides whether every field carries a usable value. The setters
 * let callers build or adjust a record without JSON.
 */
package com.pririto.custom.book;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class BookProductInfo {

    @SerializedName("productid")
    private long productId;

    @SerializedName("pv")
    private String preview;

    @SerializedName("sku_id")
    private long skuId;

    @SerializedName("showtip")
    private int showTip;

    /**
     * A new Gson is built on each call. Malformed JSON makes Gson throw, while a null or empty
     * string yields null rather than an object.
     */
    public static BookProductInfo parseJson(String json) {
        Gson gson = new Gson();

        return gson.fromJson(json, BookProductInfo.class );
    }

    public long getProductId() {
        return productId;
    }

    public String getPreview() {
        return preview;
    }

    public int getShowTip() {
        return showTip;
    }

    public long getSkuId() {
        return skuId;
    }

    public boolean isValid() {

        // All three numbers must be positive and preview must be non-empty. A key missing from the
        // JSON leaves its number at 0, so, for example, a record without sku_id is invalid.
        return getShowTip() > 0 &&
                getProductId() > 0 &&
                getSkuId() > 0 &&
                !TextUtils.isEmpty(getPreview());

    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public void setShowTip(int showTip) {
        this.showTip = showTip;
    }

    public void setSkuId(long skuId) {
        this.skuId = skuId;
    }
}
