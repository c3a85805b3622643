package com.pririto.custom.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.feed.CommentActivity;
import com.pririto.custom.feed.MessagesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 15: messages: the badge on the main screen, unread counts by kind, a list read, a reply from a message, a fan followed back. */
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

        // back goes from the list to the kinds, as 返回 does, then leaves; once read, the badge goes
        leave(MessagesActivity.class);
        app.settle(1000);
        assertFalse(app.screen(), app.screen().contains("消息\n  1\n"));

        // 用户0016 answers 用户0015's comment and follows 用户0015
        app.tap("社区");
        app.tap("宝宝一岁啦");
        app.settle(1000);
        app.tap("#messages_layout");
        app.tap("#edit_text_tip_view");
        app.type("#edit_reply", "真可爱");
        app.tap("#btn_send");
        app.settle(800);
        leave(CommentActivity.class);
        leave(WorksDetailActivity.class);
        SignIn.as(app, server, "13800000016");
        app.tap("社区");
        app.tap("宝宝一岁啦");
        app.settle(1000);
        app.tap("#messages_layout");
        app.settle(800);
        app.tap("真可爱");
        app.type("#edit_reply", "谢谢");
        app.tap("#btn_send");
        app.settle(800);
        leave(CommentActivity.class);
        leave(WorksDetailActivity.class);
        app.tap("#img_search");
        app.type("#edit_search", "用户0015");
        app.tap("#btn_search");
        app.settle(800);
        app.tap("#txt_follow");
        app.settle(800);
        app.back();

        // 用户0015 replies from the message, under that comment, and follows the fan back
        SignIn.as(app, server, "13800000015");
        app.tap("首页");
        app.settle(1000);
        app.tap("#messages_layout_main");
        app.settle(1000);
        app.tap("#layout_message_reply");
        app.settle(1000);
        app.tap("回复");
        app.settle(1000);
        // one reply panel; the comment count is unknown here, and stays so after a reply and a comment
        assertEquals(app.screen(), 2, app.screen().split("#edit_reply").length);
        app.type("#edit_reply", "不客气");
        app.tap("#btn_send");
        app.settle(800);
        assertTrue(app.screen(), app.screen().matches("(?s).*用户0015 回复 用户001[56]: 不客气.*"));
        assertTrue(app.screen(), app.screen().contains("] 返回\n  评论\n"));
        app.tap("#edit_text_tip_view");
        app.type("#edit_reply", "顶一下");
        app.tap("#btn_send");
        app.settle(800);
        assertTrue(app.screen(), app.screen().contains("] 返回\n  评论\n"));
        leave(CommentActivity.class);
        leave(MessagesActivity.class);
        app.settle(500);
        app.tap("#messages_layout_main");
        app.settle(1000);
        server.failNext("api/service/msglist", 1);
        app.tap("#layout_message_fans");
        app.settle(800);
        assertEquals("出错了", ShadowToast.getTextOfLatestToast());
        leave(MessagesActivity.class);
        app.settle(500);
        app.tap("#messages_layout_main");
        app.settle(1000);
        app.tap("#layout_message_fans");
        app.settle(800);
        app.tap("回关");
        app.settle(800);
        assertTrue(app.screen(), app.screen().contains("已关注") && !app.screen().contains("回关"));
    }
}
