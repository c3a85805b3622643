/*
 * One cart line as the server sends it, filled by Gson from the field names, with the selection
 * flag that the cart classes read and set through isSelected and setSelected from BaseState. price
 * is derived: computePrice overwrites it with number times eachprice, rounded, so it holds the
 * server's value until that runs. isReady decides whether a line counts toward checkout: custom
 * items count only once their upload status is 2. copyFrom copies every field declared here but
 * not the selection state kept by BaseState.
 */
package com.pririto.custom.cart;

import com.google.gson.Gson;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.model.BaseState;
import com.pririto.custom.util.AppUtils;

public class CartProduct extends BaseState {

    /**
     * The key for selection, lookups, order requests and upload cancellation across the cart
     * classes.
     */
    private long cartid; //购物车记录的id
    private String coverpic; //封面图的url
    private String createtime; //添加的时间
    /**
     * The snake_case names must match the JSON keys, because Gson maps by field name.
     */
    private boolean in_sale;  //是否在售
    private boolean is_custom; //是否自定义商品
    private int number; //订购数目
    private int photocount;  //自定义商品的图片数目
    private double price;  //订购了数目number后的金额，等于number*eachprice
    private String prod_detail; //商品规格
    private long prodid; //产品详情的id
    private String prodtype; //自定义商品的类型
    private String pvmap; //规格的键值对
    private String pvstr; // 规格的文字描述
    /**
     * Unlike number, this field is read by no count or total in the cart classes; it is only
     * carried and copied.
     */
    private int quantity;
    private double singleprice; // 每一个售价
    /**
     * computePrice multiplies this, not singleprice, by number.
     */
    private double eachprice;
    private String title;  //标题
    private int uploadstatus;  //上传附件的状态, 2：上传附件完成
    private String workurl; //上传附件的链接

    public static CartProduct fromJson(String json) {
        return new Gson().fromJson(json, CartProduct.class);
    }

    /**
     * 是否可以支付
     */
    public boolean isReady() {
        // Non-custom products are always ready; custom ones only once uploadstatus is 2.
        return !is_custom || 2 == uploadstatus;
    }

    public void setCartid(long cartid) {
        this.cartid = cartid;
    }

    public void setCoverpic(String coverpic) {
        this.coverpic = coverpic;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public void setEachprice(double eachprice) {
        this.eachprice = eachprice;
    }

    public void setInSale(boolean in_sale) {
        this.in_sale = in_sale;
    }

    public void setIsCustom(boolean is_custom) {
        this.is_custom = is_custom;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setPhotocount(int photocount) {
        this.photocount = photocount;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setProdDetail(String prod_detail) {
        this.prod_detail = prod_detail;
    }

    public void setProdid(long prodid) {
        this.prodid = prodid;
    }

    public void setProdtype(String prodtype) {
        this.prodtype = prodtype;
    }

    public void setPvmap(String pvmap) {
        this.pvmap = pvmap;
    }

    public void setPvstr(String pvstr) {
        this.pvstr = pvstr;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setSingleprice(double singleprice) {
        this.singleprice = singleprice;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUploadstatus(int uploadstatus) {
        this.uploadstatus = uploadstatus;
    }

    public void setWorkurl(String workurl) {
        this.workurl = workurl;
    }

    public double computePrice() {
        // Example: number 2 and eachprice 10.5 set price to 21.0 and return it.
        price = AppUtils.roundPrice(number * eachprice);
        return price;
    }

    /**
     * Assigns field by field, so the two objects share the same String references; a null argument
     * throws NullPointerException.
     */
    public void copyFrom(CartProduct product) {
        this.cartid = product.cartid;
        this.coverpic = product.coverpic;
        this.createtime = product.createtime;
        this.in_sale = product.in_sale;
        this.is_custom = product.is_custom;
        this.number = product.number;
        this.photocount = product.photocount;
        this.price = product.price;
        this.prod_detail = product.prod_detail;
        this.prodid = product.prodid;
        this.prodtype = product.prodtype;
        this.pvmap = product.pvmap;
        this.pvstr = product.pvstr;
        this.quantity = product.quantity;
        this.singleprice = product.singleprice;
        this.eachprice = product.eachprice;
        this.title = product.title;
        this.uploadstatus = product.uploadstatus;
        this.workurl = product.workurl;
    }

    public long getCartid() {
        return cartid;
    }

    public String getPhotoCountLabel() {
        // Only product types accepted by BApp.isSpecialAlbumType get a label, e.g. photocount 12
        // gives " (12张)"; all others get an empty string.
        if (BApp.isSpecialAlbumType(prodtype)) {
            return " (" + photocount + "张)";
        }

        return "";
    }

    public String getCoverpic() {
        return coverpic;
    }

    public String getCreatetime() {
        return createtime;
    }

    public double getEachprice() {
        return eachprice;
    }

    public int getNumber() {
        return number;
    }

    public int getPhotocount() {
        return photocount;
    }

    public double getPrice() {
        return price;
    }

    /**
     * 商品规格
     */
    public String getProdDetail() {
        return prod_detail;
    }

    public long getProdid() {
        return prodid;
    }

    public String getProdtype() {
        return prodtype;
    }

    public String getPvmap() {
        return pvmap;
    }

    public String getPvstr() {
        return pvstr;
    }

    public String getDisplayName() {
        // A null pvstr becomes an empty string, so the text never contains "null".
        return (pvstr == null ? "" : pvstr) + getPhotoCountLabel();
    }

    public int getQuantity() {
        return quantity;
    }

    public double getSingleprice() {
        return singleprice;
    }

    public String getTitle() {
        return title;
    }

    public int getUploadstatus() {
        return uploadstatus;
    }

    public String getWorkurl() {
        return workurl;
    }

    public boolean isInSale() {
        return in_sale;
    }

    public boolean isCustom() {
        return is_custom;
    }
}
