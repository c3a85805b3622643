/*
 * Exercises the WeChat, QQ and Weibo buttons on the login form and on the account page, none of
 * which reaches a real platform, and the phone-binding flow that reuses the login form's fields.
 * Results are read from the latest toast and from the server's account records.
 */
package com.pririto.custom.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.JobTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 3: third-party sign-in and binding through the UMeng stand-in (not installed), and binding a phone. */
public class ThirdPartyLoginTest extends JobTest {

    @Test
    public void weChatAndQqSignInAnswerNotInstalled() throws Exception {
        // openForm signs out any user left from an earlier test, so this starts signed out.
        SignIn.openForm(app);
        app.tap("#btn_login_wechat");
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        app.settle(1000);
        app.tap("#btn_login_qq");
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());
        // Neither refused platform leaves anyone signed in.
        assertTrue(Account.getUserId() == null || Account.getUserId().isEmpty());
    }

    @Test
    public void bindingAPlatformFailsAndAPhoneIsBound() throws Exception {
        // The first account takes 13800000004, so binding that number to the second account later
        // must be refused. Signing in as the second account signs the first one out.
        String other = SignIn.as(app, server, "13800000004");
        String userId = SignIn.as(app, server, "13800000003");
        app.tap("#account_layout");
        app.tap("#layout_wechat");
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        app.settle(1000);
        app.tap("#layout_weibo");
        assertEquals("Authorize fail", ShadowToast.getTextOfLatestToast());
        // A failed authorisation leaves the account's Weibo flag at 0 on the server.
        assertEquals(0, server.account(userId).get("weibobind").getAsInt());

        app.settle(1000);
        app.tap("#layout_phone");
        app.tap("更换");
        app.type("#phoneedit", "13800000004");
        app.tap("#btn_get_code");
        app.type("#codeedit", SignIn.code(app, "13800000004"));
        app.tap("#txt_phone_login");
        app.settle(500);
        // The code is valid but the number belongs to another account, so binding is refused.
        assertEquals("该手机号已绑定其他账号", ShadowToast.getTextOfLatestToast());

        app.type("#phoneedit", "13800000005");
        app.tap("#btn_get_code");
        app.type("#codeedit", SignIn.code(app, "13800000005"));
        app.tap("#txt_phone_login");
        app.settle(500);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13800000005", server.account(userId).get("tel").getAsString());
        // The refused bind left the other account's number untouched.
        assertEquals("13800000004", server.account(other).get("tel").getAsString());
    }
}
