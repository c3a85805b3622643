/*
 * Covers the cart against the server. The first test adds two colours of product 106 and opens the
 * cart directly. It checks the settle count, total and postage as lines are selected and a
 * quantity is raised, deletes both lines, then re-adds one and settles it into an order. The
 * second test takes product 106 off sale on the server so its cart line becomes invalid, then
 * clears it. Its finally block restores the sale flag so later tests see the product on sale.
 */
package com.pririto.custom.shop;

import static com.pririto.custom.shop.ShopPath.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.Account;
import com.pririto.custom.cart.CartActivity;
import com.pririto.custom.order.DetailOrderActivity;

import org.junit.Test;

/** Job 18: the cart: select, change the quantity, totals, remove, settle into an order. */
public class CartTest extends JobTest {

    @Test
    public void selectChangeRemoveAndSettle() throws Exception {
        ShopPath.startSignedIn(app, server, "13800000018");
        ShopPath.openFrame(app);
        app.tap("加入购物车");
        app.settle(1000);
        // A second colour in stock is a second line.
        app.tap("浅灰");
        app.tap("加入购物车");
        app.settle(1000);
        app.back();
        // The "我的" tab's cart entry.
        CartActivity.start(app.activity());
        app.settle(1500);
        assertEquals("相册", text(app, "#txt_cart_title"));
        assertTrue(app.screen(), app.screen().contains("米白") && app.screen().contains("浅灰"));
        // Nothing is selected when the cart opens, so the count is 0.
        assertEquals("结算(0)", text(app, "#btn_settle"));

        app.tap("#cb_select_all");
        assertEquals("结算(2)", text(app, "#btn_settle"));
        // Worked: ¥19.90 + ¥22.90 for the two lines plus ¥8.00 postage gives ¥50.80.
        assertEquals("合计: ¥50.80", text(app, "#txt_cart_total"));
        app.tap("＋");
        app.settle(1000);
        assertEquals("2", text(app, "#txt_cart_number"));
        // The rise from ¥50.80 to ¥70.70 is one more ¥19.90 unit; the postage stays ¥8.00.
        assertEquals("合计: ¥70.70", text(app, "#txt_cart_total"));
        assertEquals("含运费: ¥8.00", text(app, "#txt_cart_postage"));
        // The server's first line now holds 2, so the quantity change was sent.
        assertEquals(2, server.account(Account.getUserId()).getAsJsonArray("_cart").get(0).getAsJsonObject().get("number").getAsInt());

        // Each pass removes one line: the first tap opens the confirmation and the second
        // confirms. Two passes empty the cart.
        for (int i = 0; i < 2; i++) {
            app.tap("删除");
            app.tap("删除");
            app.settle(1000);
        }

        app.find("购物车还是空的", false);
        assertEquals(0, server.account(Account.getUserId()).getAsJsonArray("_cart").size());

        // Put it back, select it and settle: the order opens and the line leaves the cart.
        app.back();
        ShopPath.openFrame(app);
        app.tap("加入购物车");
        app.settle(1000);
        app.back();
        CartActivity.start(app.activity());
        app.settle(1500);
        app.tap("#cb_product");
        app.tap("#btn_settle");
        app.settle(1500);
        // After settling, one back press must leave the order detail on top, with a non-empty
        // order number and an empty cart on the server.
        app.back();
        assertEquals(DetailOrderActivity.class, app.activity().getClass());
        assertFalse(text(app, "#txt_order_no").isEmpty());
        assertEquals(0, server.account(Account.getUserId()).getAsJsonArray("_cart").size());
    }

    @Test
    public void linesOfAProductTakenOffSaleAreClearedAsInvalid() throws Exception {
        ShopPath.startSignedIn(app, server, "13800000118");
        ShopPath.openFrame(app);
        app.tap("加入购物车");
        app.settle(1000);
        app.back();
        // Only after the sale flag is cleared does the opened cart mark the line invalid; the
        // try/finally restores the flag even if an assertion fails.
        server.setInSale(106, false);
        try {
            CartActivity.start(app.activity());
            app.settle(1500);
            assertTrue(app.screen(), app.screen().contains("失效商品"));
            app.tap("清空失效商品");
            app.find("确定清空失效商品吗?", false);
            app.tap("清空");
            app.settle(1000);
            assertEquals(0, server.account(Account.getUserId()).getAsJsonArray("_cart").size());
            app.find("购物车还是空的", false);
        } finally {
            server.setInSale(106, true);
        }
    }
}
