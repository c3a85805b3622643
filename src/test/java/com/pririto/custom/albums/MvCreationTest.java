package com.pririto.custom.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.activity.NormalActivity;

import org.junit.Test;

/** Job 35: MV album creation, from the MV album works' create button. */
public class MvCreationTest extends JobTest {

    @Test
    public void theCreateButtonListsTheServersMvMusic() throws Exception {
        SignIn.as(app, server, "13800000035");
        app.tap("#tab_indicator_0");
        app.tap("#start_8");
        app.settle(1000);
        app.tap("制作");
        app.settle(1500);
        assertEquals(NormalActivity.class, app.activity().getClass());
        String screen = app.screen();
        assertTrue(screen, screen.contains("选择音乐") && screen.contains("青春") && screen.contains("乐队"));
    }
}
