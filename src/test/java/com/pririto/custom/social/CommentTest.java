/*
 * Drives the comment panel of a community work. It opens a work from 社区, checks that an empty send
 * is refused and posts a comment. It replies to that comment while a watcher on #txt_work_title
 * records whether any text change ran off the main looper. Finally it reopens the panel to check
 * the server's count, likes the comment and deletes it.
 */
package com.pririto.custom.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.feed.CommentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 14: comments on a work: post (empty refused), reply, like, delete. */
public class CommentTest extends JobTest {

    @Test
    public void postsRepliesLikesAndDeletes() throws Exception {
        SignIn.as(app, server, "13800000014");
        app.tap("社区");
        app.tap("宝宝一岁啦");
        app.settle(1000);
        app.tap("#messages_layout");
        app.settle(800);
        app.tap("#edit_text_tip_view");
        app.tap("#btn_send");
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        app.type("#edit_reply", "真可爱");
        app.tap("#btn_send");
        app.settle(800);
        assertTrue(app.screen(), app.screen().contains("真可爱"));

        // reply to the comment in its panel, which redraws on the main thread, like it, delete it
        app.tap("真可爱");
        // A one-element array lets the anonymous watcher set a flag the test reads afterwards; |=
        // keeps it true once any change has run off the main looper.
        boolean[] offMain = {false};
        ((TextView) app.find("#txt_work_title", false)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                offMain[0] |= Looper.myLooper() != Looper.getMainLooper();
            }
            public void afterTextChanged(Editable s) {}
        });
        app.type("#edit_reply", "谢谢");
        app.tap("#btn_send");
        app.settle(800);
        // The reply line names the replier and the replied-to user, here the same account.
        assertTrue(app.screen(), app.screen().contains("用户0014 回复 用户0014: 谢谢"));
        // Every redraw of the panel title during the reply must have run on the main looper.
        assertFalse(offMain[0]);

        // opened again, the count is the server's: the comment and its reply
        leave(CommentActivity.class);
        // The panel is reopened so its count comes from the server: 2条评论 is the comment plus its
        // reply.
        app.tap("#messages_layout");
        app.settle(800);
        assertTrue(app.screen(), app.screen().contains("2条评论"));
        app.tap("真可爱");
        app.tap("#txt_like");
        app.settle(800);
        assertTrue(app.screen(), app.screen().contains("[tap #txt_like] 1"));
        app.tap("#txt_delete");
        // The second 删除 confirms the deletion.
        app.tap("删除");
        app.settle(800);
        assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
        // With the only comment gone, the panel shows its empty prompt.
        assertTrue(app.screen(), app.screen().contains("暂无评论,点击抢沙发!"));
    }
}
