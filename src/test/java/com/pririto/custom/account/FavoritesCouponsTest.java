package com.pririto.custom.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.JobTest;
import com.pririto.custom.activity.CouponsActivity;

import org.junit.Test;

/** Job 8: the coupons page (CouponsActivity) lists the user's coupons from the server; the favourites page opens. */
public class FavoritesCouponsTest extends JobTest {

    @Test
    public void listsTheCouponsAndOpensTheFavourites() throws Exception {
        SignIn.as(app, server, "13800000061");
        app.tap("#my_coupon_view");
        app.settle(500);
        assertEquals(CouponsActivity.class, app.activity().getClass());
        String screen = app.screen();
        assertTrue(screen, screen.contains("新人红包") && screen.contains("5.00") && screen.contains("冲印满减券"));
        app.back();

        app.settle(1000);
        app.tap("#my_favorite");
        app.settle(500);
        assertEquals(UserFavoriteActivity.class, app.activity().getClass());
        System.out.println("FAV " + app.screen());
    }
}
