/*
 * Opens the coupons page and expects the coupon titles and the amount 5.00 from the server. It
 * then favourites a community work and checks that the server records it and that the favourites
 * screen lists it.
 */
package com.pririto.custom.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.JobTest;
import com.pririto.custom.activity.CouponsActivity;

import org.junit.Test;

/** Job 8: the coupons page (CouponsActivity) lists the user's coupons from the server; a work favourited in the
 * community is listed in the favourites (UserFavoriteActivity), loaded from the server. */
public class FavoritesCouponsTest extends JobTest {

    @Test
    public void listsTheCouponsAndTheFavourites() throws Exception {
        String user = SignIn.as(app, server, "13800000061");
        app.tap("#my_coupon_view");
        app.settle(500);
        assertEquals(CouponsActivity.class, app.activity().getClass());
        String screen = app.screen();
        assertTrue(screen, screen.contains("新人红包") && screen.contains("5.00") && screen.contains("冲印满减券"));
        app.back();

        app.tap("社区");
        app.tap("宝宝一岁啦");
        app.settle(1500);
        app.tap("#img_more");
        app.settle(1500);
        app.tap("#btn_favorite");
        app.settle(800);
        // After one tap the user's favourites array on the server holds exactly one entry.
        assertEquals(1, server.account(user).getAsJsonArray("_stow_work").size());
        app.back();
        app.tap("#tab_indicator_2");
        app.settle(1000);
        app.tap("#my_favorite");
        app.settle(800);
        assertEquals(UserFavoriteActivity.class, app.activity().getClass());
        // The title must sit in the favourites activity's own window, not in a view left over from
        // an earlier screen.
        assertSame(app.activity().getWindow().getDecorView(), app.find("宝宝一岁啦", false).getRootView());
    }
}
