package com.pririto.custom.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.feed.MessagesActivity;

import org.junit.Test;

/** Job 15: messages: the badge on the main screen, unread counts by kind, a list read. */
public class MessagesTest extends JobTest {

    @Test
    public void badgeCountsAndList() throws Exception {
        SignIn.as(app, server, "13800000015");
        app.tap("首页");
        app.settle(1000);
        // the new user's welcome message: one unread, on the badge and under its kind
        assertTrue(app.screen(), app.screen().contains("消息\n  1\n"));
        app.tap("#messages_layout_main");
        app.settle(1000);
        assertEquals(MessagesActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("系统消息\n  1\n"));
        app.tap("#layout_message_system");
        app.settle(1000);
        assertTrue(app.screen(), app.screen().contains("欢迎来到口袋冲印！新人红包已放入你的账户。"));

        // once read, the badge goes
        app.back();
        app.settle(1000);
        assertFalse(app.screen(), app.screen().contains("消息\n  1\n"));
    }
}
