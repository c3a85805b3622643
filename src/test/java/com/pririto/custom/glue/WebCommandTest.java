/*
 * Signs in against the stub server, opens a web page in WebViewActivity and waits for it to load,
 * then hands the page two command arrays in turn. After each one it checks that the command's own
 * screen is on top.
 */
package com.pririto.custom.glue;

import static org.junit.Assert.assertEquals;

import com.pririto.custom.JobTest;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.address.AddrListActivity;
import com.pririto.custom.order.OrdersActivity;
import com.pririto.custom.shop.ShopPath;

import org.junit.Test;

/** Job 41: a web page's command (through its js2app bridge) opens its screen. */
public class WebCommandTest extends JobTest {

    @Test
    public void aPagesCommandOpensItsScreen() throws Exception {
        ShopPath.startSignedIn(app, server, "13800000041");
        // A home banner's page.
        WebViewActivity.openWeb(app.activity(), server.baseUrl() + "page/active/spring", "活动");
        app.settle(1000);
        assertEquals(WebViewActivity.class, app.activity().getClass());

        app.page("[{\"command\":\"address\"}]");
        assertEquals(AddrListActivity.class, app.activity().getClass());
        // Going back returns to the web page, so the second command is issued from the page and
        // not from the address list.
        app.back();
        app.page("[{\"command\":\"orderlist\"}]");
        assertEquals(OrdersActivity.class, app.activity().getClass());
    }
}
