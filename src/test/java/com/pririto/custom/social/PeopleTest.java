package com.pririto.custom.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.photoprint.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 12: people: search a user (an empty search refused), follow them, their page, their fans, a circle's members. */
public class PeopleTest extends JobTest {

    @Test
    public void searchesFollowsAndOpensAUser() throws Exception {
        String user = SignIn.as(app, server, "13800000012");
        app.tap("社区");
        app.tap("#img_search");
        assertEquals(UsersActivity.class, app.activity().getClass());
        app.tap("#btn_search");
        app.settle(800);
        assertEquals("请输入要搜索的用户昵称", ShadowToast.getTextOfLatestToast());

        app.type("#edit_search", "阿花");
        app.tap("#btn_search");
        app.settle(800);
        app.tap("#txt_follow");
        app.settle(800);
        assertEquals("o2", server.account(user).getAsJsonArray("_follows").get(0).getAsJsonObject().get("openuid").getAsString());

        // the user's page, with their works and the new fan among their fans
        app.tap("记录生活");
        app.settle(800);
        assertEquals(UserActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("粉丝 1"));
        assertEquals("宝宝一岁啦", ((TextView) app.activity().findViewById(R.id.txt_title)).getText().toString());
        app.tap("#txt_fans_count");
        app.settle(800);
        assertTrue(app.screen(), app.screen().contains("阿花的粉丝") && app.screen().contains("用户0012"));

        // a circle's members: follow a circle, open its page (failing once, then again), its members
        app.back();
        app.back();
        app.back();
        app.tap("圈子");
        app.tap("＋关注");
        app.tap("还没有加入圈子 · 全部圈子 >");
        server.failNext("api/service/CircleInfo", 1);
        server.failNext("api/service/CircleWorks", 1);
        app.tap("旅行 热度101");
        app.settle(500);
        assertTrue(ShadowToast.showedToast("获取圈子信息失败") && ShadowToast.showedToast("出错了"));
        app.back();
        app.tap("旅行 热度101");
        app.settle(500);
        app.tap("#txt_member_count");
        app.settle(800);
        assertEquals(UsersActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("旅行的关注者") && app.screen().contains("用户0012"));
    }
}
