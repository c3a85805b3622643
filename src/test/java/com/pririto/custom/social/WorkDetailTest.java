package com.pririto.custom.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;

import org.junit.Test;

/** Job 13: a community work: like, follow its author, favourite, share. */
public class WorkDetailTest extends JobTest {

    @Test
    public void likesFollowsFavouritesAndShares() throws Exception {
        String user = SignIn.as(app, server, "13800000013");
        app.tap("社区");
        app.tap("宝宝一岁啦");
        app.settle(1000);
        assertEquals(WorksDetailActivity.class, app.activity().getClass());

        app.tap("#likes_layout");
        app.settle(800);
        assertEquals("1", ((TextView) app.find("#txt_likes_count", false)).getText().toString());
        app.settle(1500);
        app.tap("#txt_follow");
        // taps on this screen within 400 ms of real time count as one
        app.settle(1500);
        app.tap("#img_more");
        app.settle(1500);
        app.tap("#btn_favorite");
        app.settle(800);
        JsonObject me = server.account(user);
        assertEquals("o2", me.getAsJsonArray("_follows").get(0).getAsJsonObject().get("openuid").getAsString());
        assertEquals(1, me.getAsJsonArray("_stow_work").size());

        // the share sheet offers the targets; "more" hands on to the system's share and closes
        app.settle(1500);
        app.tap("#btn_share");
        app.settle(500);
        assertTrue(app.screen(), app.find("#share_weixin_layout", false).isShown());
        app.tap("#share_more_layout");
        app.settle(500);
        assertTrue(app.screen(), !app.screen().contains("朋友圈"));
    }
}
