package com.pririto.custom.shop;

import static com.pririto.custom.shop.ShopPath.text;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.pririto.custom.JobTest;
import com.pririto.custom.account.Account;
import com.pririto.custom.address.AddrListActivity;
import com.pririto.custom.order.DetailOrderActivity;

import org.junit.Test;

/** Job 17: the product page, opened from the mall's hot products: specs, quantity, add to cart, buy now. */
public class ProductTest extends JobTest {

    @Test
    public void pickASpecAddToCartAndBuyNow() throws Exception {
        ShopPath.startSignedIn(app, server, "13800000017");
        // The album (product 106), from the home page's 全部商品 list.
        app.tap("#tab_indicator_0");
        for (int i = 0; i < 8 && !app.screen().contains("全部商品"); i++) app.scroll("down", "#data_layout");
        app.tap("全部商品");
        app.settle(1000);
        app.tap("相册");
        app.settle(1500);
        assertEquals("已选: 米白 (库存50)", text(app, "#txt_selected_sku"));
        assertEquals("¥19.90", text(app, "#txt_product_price"));

        app.tap("深蓝");
        assertEquals("已选: 深蓝 (无货)", text(app, "#txt_selected_sku"));
        app.tap("加入购物车");
        assertEquals("该规格已无货", ShopPath.toast());

        app.tap("浅灰");
        assertEquals("已选: 浅灰 (库存30)", text(app, "#txt_selected_sku"));
        assertEquals("¥22.90", text(app, "#txt_product_price"));
        app.tap("米白");
        app.tap("＋");
        assertEquals("2", text(app, "#txt_quantity"));
        app.tap("加入购物车");
        app.settle(1000);
        assertEquals("已加入购物车", ShopPath.toast());
        JsonObject line = server.account(Account.getUserId()).getAsJsonArray("_cart").get(0).getAsJsonObject();
        assertEquals(2, line.get("number").getAsInt());
        assertEquals(1061, line.get("skuid").getAsInt());

        // Buying at once makes the order and opens it; with no address yet it asks for one.
        app.tap("立即购买");
        app.settle(1500);
        assertEquals(AddrListActivity.class, app.activity().getClass());
        app.back();
        app.settle(500);
        assertEquals(DetailOrderActivity.class, app.activity().getClass());
        assertEquals("请选择收货地址", text(app, "#txt_order_receiver"));
        assertEquals("¥39.80", text(app, "#txt_order_prodprice"));
    }
}
