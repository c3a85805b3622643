package com.pririto.custom.shop;

import static com.pririto.custom.shop.ShopPath.text;
import static org.junit.Assert.assertEquals;

import com.pririto.custom.activity.ScoreActivity;
import com.pririto.custom.making.MakingTest;
import com.pririto.custom.order.OrdersActivity;
import com.pririto.host.Photos;

import org.junit.Test;

/** Job 21: reviewing a received order (ScoreActivity): the text is checked, the stars, the text and a picked photo reach the server. */
public class ReviewTest extends MakingTest {

    @Test
    public void reviewAReceivedOrder() throws Exception {
        Photos.add("Camera", 1, 800, 600);
        ShopPath.startSignedIn(app, server, "13800000021");
        ShopPath.openFrame(app);
        app.tap("立即购买");
        app.settle(1500);
        app.back();
        String orderNo = text(app, "#txt_order_no").replace("订单号: ", "");
        server.markPaid(orderNo);
        server.markSent(orderNo, "顺丰", "SF21");
        server.markReceived(orderNo);
        app.back();
        app.back();
        // The "我的" tab's 待评价 entry.
        OrdersActivity.start(app.activity(), 4, 0);
        app.settle(1500);
        app.tap("#txt_order_no");
        app.settle(1500);
        app.tap("评价");
        app.settle(500);
        assertEquals(ScoreActivity.class, app.activity().getClass());
        // Its prompt to rate the app in the market shows over it first.
        app.tap("呵呵不给");

        app.tap("完成");
        assertEquals("评论不能为空", ShopPath.toast());
        app.type("#content", "很好");
        app.tap("完成");
        assertEquals("评论不能少于5个字", ShopPath.toast());
        // A photo from the picker: the add tile, "choose from the album", one photo.
        app.tap("#grid_images 0 #item_main");
        app.tap("#txt_choose");
        allow();
        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        assertEquals(ScoreActivity.class, app.activity().getClass());
        app.tap("#star4");
        app.type("#content", "相框很好看，做工不错");
        app.tap("完成");
        app.settle(2000);
        assertEquals(5, server.order(orderNo).get("status").getAsInt());
        assertEquals(1, server.reviews().get(0).getAsJsonArray("images").size());
    }
}
