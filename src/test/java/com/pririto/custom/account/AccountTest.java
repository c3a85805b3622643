package com.pririto.custom.account;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.pririto.custom.JobTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 4: my account (AccountActivity): the nickname, at most 12 characters, not empty. */
public class AccountTest extends JobTest {

    @Test
    public void theNicknameIsCutToTwelveAndMayNotBeEmpty() throws Exception {
        String userId = SignIn.as(app, server, "13800000011");
        app.tap("#account_layout");
        app.tap("#layout_nickname");
        app.type("#custom_edit_text", "一二三四五六七八九十壹贰叁肆");
        assertEquals(12, ((EditText) app.find("#custom_edit_text", true)).getText().length());
        app.tap("#custom_btn_ok");
        app.settle(500);
        assertEquals("一二三四五六七八九十壹贰", server.account(userId).get("niname").getAsString());

        app.settle(1000);
        app.tap("#layout_nickname");
        app.type("#custom_edit_text", "");
        app.tap("#custom_btn_ok");
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("一二三四五六七八九十壹贰", server.account(userId).get("niname").getAsString());
    }
}
