package com.pririto.custom.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonPrimitive;
import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;

import org.junit.Test;

/** Job 11: the community tab: hot works, circles to follow, all circles, a circle's page. */
public class CommunityTabTest extends JobTest {

    @Test
    public void followsACircleAndOpensItsPage() throws Exception {
        String user = SignIn.as(app, server, "13800000011");
        app.tap("社区");
        assertTrue(app.screen(), app.screen().contains("宝宝一岁啦"));

        // follow a recommended circle
        app.tap("圈子");
        app.tap("＋关注");
        app.settle(500);
        assertTrue(server.account(user).getAsJsonArray("_circles").contains(new JsonPrimitive("1")));
        assertTrue(app.screen(), app.screen().contains("已关注"));

        // all circles, then a circle's page with its works
        app.tap("还没有加入圈子 · 全部圈子 >");
        assertEquals(GroupsActivity.class, app.activity().getClass());
        app.tap("萌宝 热度81");
        app.settle(500);
        assertEquals(GroupActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("宝宝一岁啦"));
    }
}
