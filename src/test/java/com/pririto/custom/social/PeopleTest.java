package com.pririto.custom.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 12: people: search a user (an empty search refused), follow them, their page, their fans. */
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
        assertTrue(app.screen(), app.screen().contains("粉丝 1") && app.screen().contains("宝宝一岁啦"));
        app.tap("#txt_fans_count");
        app.settle(800);
        assertTrue(app.screen(), app.screen().contains("阿花的粉丝") && app.screen().contains("用户0012"));
    }
}
