package com.pririto.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    }

    @Test
    public void decliningTheAgreementLeaves() throws Exception {
        app.launch();
        app.tap("不同意");
        assertTrue(app.activity() == null || app.activity().isFinishing());
    }
}
