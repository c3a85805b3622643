package com.pririto.custom.glue;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.pririto.custom.JobTest;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.address.AddrListActivity;
import com.pririto.custom.order.OrdersActivity;
import com.pririto.custom.shop.ShopPath;

import org.junit.Test;
import org.robolectric.Shadows;

/** Job 41: a web page's command (through its js2app bridge) opens its screen. */
public class WebCommandTest extends JobTest {

    @Test
    public void aPagesCommandOpensItsScreen() throws Exception {
        ShopPath.startSignedIn(app, server, "13800000041");
        // A home banner's page.
        WebViewActivity.openWeb(app.activity(), server.baseUrl() + "page/active/spring", "活动");
        app.settle(1000);
        assertEquals(WebViewActivity.class, app.activity().getClass());

        pageSends(app, "[{\"command\":\"address\"}]");
        assertEquals(AddrListActivity.class, app.activity().getClass());
        app.back();
        pageSends(app, "[{\"command\":\"orderlist\"}]");
        assertEquals(OrdersActivity.class, app.activity().getClass());
    }

    /** What the page's script does: window.js2app.cmd(json). */
    public static void pageSends(com.pririto.host.Driver app, String json) throws Exception {
        WebView web = (WebView) ShopPath.findView(app.activity().getWindow().getDecorView(), WebView.class);
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("js2app");
        java.lang.reflect.Method cmd = bridge.getClass().getMethod("cmd", String.class);
        cmd.setAccessible(true);
        cmd.invoke(bridge, json);
        app.settle(1000);
    }
}
