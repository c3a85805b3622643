package com.pririto.custom.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.JobTest;
import com.pririto.custom.activity.NormalActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the wallet (NormalActivity type 1, WalletFragment) opens from the "my" tab; a withdrawal needs WeChat
 * bound, and binding it answers that WeChat is not installed. */
public class WalletTest extends JobTest {

    @Test
    public void opensTheWalletAndRefusesAWithdrawalWithoutWeChat() throws Exception {
        SignIn.as(app, server, "13800000041");
        app.tap("#walletLayout");
        app.settle(500);
        assertEquals(NormalActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("0.00"));

        app.settle(1000);
        app.tap("#withdrawButton");
        app.settle(500);
        assertTrue(app.screen(), app.screen().contains("只有微信授权并且绑定手机号，才可以申请兑换成微信红包"));
        app.tap("绑定微信");
        app.settle(500);
        assertEquals(AccountActivity.class, app.activity().getClass());
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
    }
}
