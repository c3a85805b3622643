/*
 * One seller's group of cart lines, with the group-level money fields (postage, coupon, product
 * price and total) that Gson fills from the server. calculateTotal is where those fields are
 * derived: it refreshes every product's price, sums the selected ones into prodprice and sets
 * totalprice to prodprice plus postage minus coupon. isSelectable tells whether the group counts
 * as fully selected, using the same ready-product rule CartModel.isCheckoutReady applies across
 * the whole cart.
 */
package com.pririto.custom.cart;

import com.google.gson.Gson;
import com.pririto.custom.model.BaseState;
import com.pririto.custom.model.Seller;
import com.pririto.custom.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CartProductAssemble extends BaseState {
    private double couponmoney; // 商家优惠的金额
    private String desc; //备注说明
    private int iscommented; //是否已评论
    private double postprice; //邮费
    private double prodprice; // 产品价格
    /**
     * getProducts returns this list itself; CartModel.getValidCart adds products to it directly.
     */
    private List<CartProduct> products = new ArrayList();
    private Seller seller; //商家
    private int status; //状态
    private String statusinfo; //状态描述
    private double totalprice;

    public static CartProductAssemble fromJson(String json) {
        return new Gson().fromJson(json, CartProductAssemble.class);
    }

    /**
     * Unselected products still get computePrice so their own price stays current. Example: a
     * selected 21.0 line, an unselected 3.0 line, postage 5 and coupon 2 give prodprice 21.0,
     * totalprice 24.0, and a return of 21.0.
     */
    public double calculateTotal() {
        double total = 0;
        for (CartProduct product : products) {
            if (product.isSelected()) {
                total += product.computePrice();
            } else {
                product.computePrice();
            }
        }
        prodprice = total;
        prodprice = AppUtils.roundPrice(prodprice);
        totalprice = prodprice + postprice - couponmoney;
        // Rounded again because adding postage and subtracting the coupon can bring back
        // floating-point digits after the first rounding.
        totalprice = AppUtils.roundPrice(totalprice);
        return prodprice;
    }

    public double getCouponmoney() {
        return couponmoney;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Counts every product's number, selected or not.
     */
    public int getTotalNumber() {
        int count = 0;
        for (CartProduct product : products) {
            count += product.getNumber();
        }
        return count;
    }

    public int getIscommented() {
        return iscommented;
    }

    public double getPostprice() {
        return postprice;
    }

    public double getProdprice() {
        return prodprice;
    }

    public List<CartProduct> getProducts() {
        return products;
    }

    public Seller getSeller() {
        return seller;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusinfo() {
        return statusinfo;
    }

    public double getTotalprice() {
        return totalprice;
    }

    /**
     * An empty group is false; otherwise every ready product must be selected and at least one
     * must exist, so a group of only unfinished custom items is also false.
     */
    public boolean isSelectable() {
        if (products.isEmpty()) {
            return false;
        }
        boolean include = false;
        for (CartProduct product : products) {
            if (product.isReady()) {
                if (!product.isSelected()) {
                    return false;
                }
                include = true;
            }
        }
        return include;
    }

    public void setCouponmoney(double couponmoney) {
        this.couponmoney = couponmoney;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIscommented(int iscommented) {
        this.iscommented = iscommented;
    }

    public void setPostprice(double postprice) {
        this.postprice = postprice;
    }

    public void setProdprice(double prodprice) {
        this.prodprice = prodprice;
    }

    public void setSeller(Seller seller) {
        this.seller = seller;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusinfo(String statusinfo) {
        this.statusinfo = statusinfo;
    }

    public void setTotalprice(double totalprice) {
        this.totalprice = totalprice;
    }

}
