package com.pririto.custom.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.JobTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 2: phone sign-in (LoginActivity, PhoneLoginFragment, UMSMS) and sign-out in the settings. */
public class PhoneLoginTest extends JobTest {

    @Test
    public void signsInByPhoneAndOutInTheSettings() throws Exception {
        String userId = SignIn.as(app, server, "13800000001");
        assertEquals("13800000001", server.account(userId).get("tel").getAsString());
        assertTrue(app.screen(), app.find("#txt_nickname", false).isShown());
        assertEquals("用户0001", ((android.widget.TextView) app.find("#txt_nickname", false)).getText().toString());

        SignIn.signOut(app);
        assertTrue(Account.getUserId() == null || Account.getUserId().isEmpty());
        assertTrue(app.screen(), app.screen().contains("点击登录"));
    }

    @Test
    public void aWrongNumberAnEmptyCodeOrAWrongCodeIsRefused() throws Exception {
        SignIn.openForm(app);
        app.type("#phoneedit", "1380000");
        app.tap("#btn_get_code");
        assertEquals("手机号码不正确!", ShadowToast.getTextOfLatestToast());

        app.type("#phoneedit", "13800000002");
        app.tap("#txt_phone_login");
        assertEquals("验证码不能为空!", ShadowToast.getTextOfLatestToast());

        app.tap("#btn_get_code");
        String code = SignIn.code(app, "13800000002");
        app.type("#codeedit", String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        app.tap("#txt_phone_login");
        app.settle(500);
        assertTrue(Account.getUserId() == null || Account.getUserId().isEmpty());
        assertEquals(LoginActivity.class, app.activity().getClass());
        assertNotEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }
}
