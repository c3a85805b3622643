/*
 * Models a purchase order record and its product, both mapped by Gson from the JSON keys in the
 * annotations; fromJson2 and fromJson3 each parse a whole JSON string into their type. Each order
 * nests one OrderProduct under the product key, and getProductTitle reads through it, falling back
 * to an empty string when the product is absent. Times stay as the raw strings from the JSON and
 * are never parsed, and the setters let callers build or adjust instances by hand.
 */
package com.pririto.custom.account;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 购买订单记录
 */
public class PurchaseOrder {
    @SerializedName("orderno")
    private String orderNo;

    /**
     * 创建时间
     */
    @SerializedName("createtime")
    private String createTime;

    /**
     * 成功支付时间
     */
    @SerializedName("successtime")
    private String successTime;

    /**
     * 支付金额
     */
    @SerializedName("price")
    private double price;

    /**
     * Kept as the raw int from the JSON; no status values are interpreted in this class.
     */
    @SerializedName("status")
    private int status;

    /**
     * 商品信息
     */
    @SerializedName("product")
    private OrderProduct product;

    /**
     * Builds a new Gson on each call. Null input yields null, and malformed JSON makes Gson throw
     * JsonSyntaxException instead of returning a partial object.
     */
    public static PurchaseOrder fromJson2(String jsonText) {
        Gson gson = new Gson();
        return gson.fromJson(jsonText, PurchaseOrder.class);
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getSuccessTime() {
        return successTime;
    }

    public double getPrice() {
        return price;
    }

    public OrderProduct getProduct() {
        return product;
    }

    /**
     * Returns an empty string instead of null only when product is missing; a present product with
     * a null title still passes null through.
     */
    public String getProductTitle() {
        if(null==product){
            return "";
        }
        return product.getTitle();
    }

    public int getStatus() {
        return status;
    }

    /**
     * Static, so Gson can create it without an enclosing PurchaseOrder, both for the nested
     * product object and through fromJson3.
     */
    public static class OrderProduct {
        @SerializedName("appstoreid")
        private String appStoreId;

        /**
         * 时长
         */
        @SerializedName("duration")
        private long duration;

        /**
         * 时长单位
         */
        @SerializedName("duration_unit")
        private long durationUnit;

        /**
         * 商品ID
         */
        @SerializedName("productid")
        private long productId;

        /**
         * 商品名
         */
        @SerializedName("title")
        private String title;

        /**
         * 商品类型
         */
        @SerializedName("prodtype")
        private String prodType;

        /**
         * 商品价格
         */
        @SerializedName("price")
        private float price;

        public static OrderProduct fromJson3(String jsonText) {
            Gson gson = new Gson();
            return gson.fromJson(jsonText, OrderProduct.class);
        }

        public String getAppStoreId() {
            return appStoreId;
        }

        public long getDuration() {
            return duration;
        }

        public long getDurationUnit() {
            return durationUnit;
        }

        /**
         * The product price is a float while the order price is a double, so the same amount can
         * carry less precision here than in PurchaseOrder.getPrice.
         */
        public float getPrice() {
            return price;
        }

        public long getProductId() {
            return productId;
        }

        public String getTitle() {
            return title;
        }

        public String getProdType() {
            return prodType;
        }

        public void setAppStoreId(String appStoreId) {
            this.appStoreId = appStoreId;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setDurationUnit(long durationUnit) {
            this.durationUnit = durationUnit;
        }

        public void setPrice(float price) {
            this.price = price;
        }

        public void setProductId(long productId) {
            this.productId = productId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setProdType(String prodType) {
            this.prodType = prodType;
        }
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setSuccessTime(String successTime) {
        this.successTime = successTime;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setProduct(OrderProduct product) {
        this.product = product;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
