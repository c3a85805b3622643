/*
 * Starts the app, accepts the agreement and goes through the guide, then checks that the main
 * screen shows its three tabs, shows no "购物车", and that the messages and search areas do not
 * overlap. It then opens "我的" and expects the order entry there. A second start with the static
 * flag cleared must skip the agreement, and declining the agreement must close the app.
 */
package com.pririto.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.main.MainActivity;
import com.pririto.custom.social.Launch;

import org.junit.Test;

/** Job 1: the start, through the privacy agreement, to the main screen and its tabs. */
public class StartTest extends JobTest {

    @Test
    public void acceptingTheAgreementLeadsToTheMainScreen() throws Exception {
        app.launch();
        app.tap("同意");
        Launch.guide(app);
        app.settle(2000);
        assertEquals(MainActivity.class, app.activity().getClass());
        for (String tab : new String[] {"首页", "社区", "我的"}) {
            assertTrue(app.screen(), app.find(tab, false).isShown());
        }
        assertFalse(app.screen(), app.screen().contains("购物车"));
        Rect messages = new Rect(), search = new Rect();
        app.find("#messages_layout_main", false).getGlobalVisibleRect(messages);
        app.find("#layoutSearch", false).getGlobalVisibleRect(search);
        // The check uses on-screen rectangles, so the messages area must not overlap the search
        // bar anywhere.
        assertFalse(messages + " over " + search, Rect.intersects(messages, search));
        app.tap("我的");
        assertTrue(app.screen(), app.find("#orderLayout", false).isShown());

        // A later start in a new process, whose flag starts unset, goes on to the main screen unasked.
        app.back();
        app.back();
        // The static flag is cleared as a new process would have it, so the following assertion
        // proves the acceptance is remembered somewhere other than this field.
        BaseActivity.sAgreementAccepted = false;
        app.launch();
        assertFalse(app.screen(), app.screen().contains("同意"));
        Launch.through(app);
        assertEquals(MainActivity.class, app.activity().getClass());
    }

    @Test
    public void decliningTheAgreementLeaves() throws Exception {
        app.launch();
        app.tap("不同意");
        // Either no activity or a finishing one counts as having left.
        assertTrue(app.activity() == null || app.activity().isFinishing());
    }
}
