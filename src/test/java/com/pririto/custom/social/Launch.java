package com.pririto.custom.social;

import com.pririto.custom.activity.WelcomeDetailActivity;
import com.pririto.custom.article.CoverImageSelectActivity;
import com.pririto.custom.main.MainActivity;
import com.pririto.host.Driver;

/** Starts the app as a person does, through the agreement and the guide when they show, to the main screen. */
public final class Launch {

    private Launch() {
    }

    public static void toMain(Driver app) throws Exception {
        app.launch();
        through(app);
    }

    /** From the screens that a start shows (agreement, guide, cover picker) to the main screen's home tab. */
    public static void through(Driver app) throws Exception {
        for (int i = 0; i < 12 && !(app.activity() instanceof MainActivity); i++) {
            tapIfShown(app, "同意");
            if (app.activity() instanceof WelcomeDetailActivity) guide(app);
            // a later start, with the agreement accepted before, opens the cover picker on top first
            if (app.activity() instanceof CoverImageSelectActivity) app.back();
            app.settle(500);
        }
        app.settle(1000);
        pastCoupons(app);
        // the tab shown last (kept by MainActivity) shows again: back to the home tab
        if (MainActivity.currentTab != MainActivity.TAB_HOME) app.tap("#tab_indicator_0");
    }

    /**
     * A signed-in user's coupons show in a dialog over the main screen: back cancels it, which
     * opens them (查看), and back again comes back to the main screen.
     */
    public static void pastCoupons(Driver app) throws Exception {
        if (!app.screen().contains("一大波红包已放入你的账号")) return;
        app.back();
        app.back();
    }

    /** Swipes through the guide to its last page and takes its way in. */
    public static void guide(Driver app) throws Exception {
        for (int i = 0; i < 5 && !tapIfShown(app, "立即体验"); i++) app.scroll("right", null);
    }

    static boolean tapIfShown(Driver app, String key) throws Exception {
        try {
            app.find(key, false);
        } catch (IllegalArgumentException e) {
            return false;
        }
        app.tap(key);
        return true;
    }
}
