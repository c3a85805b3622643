/*
 * Checks the signed-in "my" tab: the name and the follow counts, and that the order and about
 * entries open their screens. After sign-out, the order entry must show a toast and go to the
 * login screen.
 */
package com.pririto.custom.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.JobTest;
import com.pririto.custom.activity.AboutActivity;
import com.pririto.custom.order.OrdersActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the "my" tab (TabMoreFragment): its profile and counts, and its entries, which ask for sign-in first. */
public class MyTabTest extends JobTest {

    @Test
    public void showsTheProfileAndOpensItsEntries() throws Exception {
        SignIn.as(app, server, "13800000031");
        String screen = app.screen();
        // The display name ends with the last four digits of the phone number used to sign in.
        assertTrue(screen, screen.contains("用户0031") && screen.contains("关注 0") && screen.contains("粉丝 0"));
        app.tap("#orderLayout");
        assertEquals(OrdersActivity.class, app.activity().getClass());
        app.back();
        app.settle(1000);
        app.tap("#about_view");
        assertEquals(AboutActivity.class, app.activity().getClass());
        app.back();

        SignIn.signOut(app);
        app.settle(1000);
        app.tap("#orderLayout");
        // A signed-out tap is stopped with a toast and sent to sign-in.
        assertEquals("请登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class, app.activity().getClass());
    }
}
