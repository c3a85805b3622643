/*
 * Follows one order from buy-now through choosing an address, two payment attempts and the order
 * tabs, checking the server at each step. Neither payment changes the order: it stays at status 1
 * and 待付款. The test then opens the unpaid tab directly and changes the order's address to check
 * the list reload on return. Using failNext, it makes one userorders call fail and expects no
 * failure toast. Last, it marks the order paid on the server, finds it under 待发货 and checks its
 * after-sale text.
 */
package com.pririto.custom.shop;

import static com.pririto.custom.shop.ShopPath.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;


import com.pririto.custom.JobTest;
import com.pririto.custom.order.OrdersActivity;

import org.junit.Test;

/** Job 19: an order: its address, paying (the billing stand-in answers unpaid), the order tabs, after-sale. */
public class OrdersTest extends JobTest {

    @Test
    public void chooseAnAddressPayStaysUnpaidAndTheTabsFollowTheServer() throws Exception {
        ShopPath.startSignedIn(app, server, "13800000019");
        ShopPath.openFrame(app);
        app.tap("立即购买");
        app.settle(1500);
        // The new order asks for an address: add one in the chooser and pick it.
        app.tap("新增收货地址");
        app.type("收货人", "李四");
        app.type("手机号码", "13800000019");
        app.type("省份", "江苏");
        app.type("城市", "南京");
        app.type("详细地址", "中山路3号");
        app.tap("保存");
        app.settle(1000);
        // Tapping the new entry's name picks it and returns to the order.
        app.tap("#txt_addr_name");
        app.settle(1500);
        // The receiver line is the name and the phone joined by two spaces.
        assertEquals("李四  13800000019", text(app, "#txt_order_receiver"));
        assertEquals("江苏南京中山路3号", text(app, "#txt_order_address"));
        // The label prefix is stripped so the number can be used for server lookups.
        String orderNo = text(app, "#txt_order_no").replace("订单号: ", "");

        app.tap("去支付");
        ShopPath.chooseItem(app, "支付宝");
        app.settle(1500);
        assertEquals("订单未支付", ShopPath.toast());
        assertEquals(1, server.order(orderNo).get("status").getAsInt());
        assertEquals("待付款", text(app, "#txt_order_state"));
        app.tap("去支付");
        ShopPath.chooseItem(app, "微信支付");
        app.settle(1000);
        // A missing WeChat install stops the payment before any server call; the status is still
        // 1.
        assertEquals("未安装微信，无法使用微信支付", ShopPath.toast());
        assertEquals(1, server.order(orderNo).get("status").getAsInt());

        app.back();
        app.back();
        // The "我的" tab's 待付款 entry.
        OrdersActivity.start(app.activity(), 1, 0);
        app.settle(1500);
        assertEquals("订单号: " + orderNo, text(app, "#txt_order_no"));
        // A new address (a postage change) reloads the list once on return, not on each later return.
        app.tap("#txt_order_no");
        app.settle(1500);
        app.tap("#order_address_layout");
        app.settle(1000);
        app.tap("#txt_addr_name");
        app.settle(1500);
        app.back();
        app.settle(1000);
        app.tap("#txt_order_no");
        app.settle(1500);
        // With the next userorders call set to fail, a reload on this second return would show
        // 获取订单失败. The assertion expects no such toast, so the list must reload only once.
        server.failNext("api/service/userorders", 1);
        app.back();
        app.settle(1000);
        assertNotEquals("获取订单失败", ShopPath.toast());
        // A count of 0 clears the failure before the tabs load again.
        server.failNext("api/service/userorders", 0);
        app.tap("待发货");
        app.settle(1000);
        // The unpaid order must not appear under 待发货.
        app.find("暂无订单", false);

        server.markPaid(orderNo);
        // Switching to 全部 and back reloads 待发货, so it picks up the paid status set on the server.
        app.tap("全部");
        app.tap("待发货");
        app.settle(1000);
        app.tap("#txt_order_no");
        app.settle(1500);
        assertEquals("待发货", text(app, "#txt_order_state"));
        app.tap("售后服务");
        app.settle(1000);
        app.find("如有质量问题，请在签收后7天内联系客服。\n客服电话: 400-000-0000", false);
    }
}
