package com.pririto.custom.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.WebViewActivity;

import org.junit.Test;

/** Job 22: buying VIP from the VIP page's pay command: the billing stand-in answers unpaid, and the account stays without VIP. */
public class VipTest extends JobTest {

    @Test
    public void aVipPurchaseStaysUnpaid() throws Exception {
        ShopPath.startSignedIn(app, server, "13800000022");
        // The VIP page that the home banner and the "我的" tab's VIP entry open.
        WebViewActivity.openWeb(app.activity(), server.baseUrl() + "page/vip", "会员");
        app.settle(1000);
        pay("weixin");
        assertEquals("请先安装微信", ShopPath.toast());

        pay("ali");
        app.settle(2000);
        assertEquals("支付确认中!", ShopPath.toast());
        assertFalse(server.account(Account.getUserId()).get("isvip").getAsBoolean());
    }

    private void pay(String mode) throws Exception {
        app.page("[{\"command\":\"pay\",\"param\":{\"paymode\":\"" + mode + "\",\"prodid\":1,\"orderno\":\"901\"}}]");
    }
}
