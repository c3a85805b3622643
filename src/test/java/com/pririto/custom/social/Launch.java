package com.pririto.custom.social;

import com.pririto.custom.article.CoverImageSelectActivity;
import com.pririto.custom.main.MainActivity;
import com.pririto.host.Driver;

/** Starts the app as a person does, through the agreement and the guide when they show, to the main screen. */
public final class Launch {

    private Launch() {
    }

    public static void toMain(Driver app) throws Exception {
        app.launch();
        for (int i = 0; i < 12 && !(app.activity() instanceof MainActivity); i++) {
            tapIfShown(app, "同意");
            tapIfShown(app, "立即体验");
            // a later start, with the agreement accepted before, opens the cover picker on top first
            if (app.activity() instanceof CoverImageSelectActivity) app.back();
            app.settle(500);
        }
        app.settle(1000);
        // the tab shown last (kept by MainActivity) shows again: back to the home tab
        if (MainActivity.currentTab != MainActivity.TAB_HOME) app.tap("#tab_indicator_0");
    }

    static void tapIfShown(Driver app, String key) throws Exception {
        try {
            app.find(key, false);
        } catch (IllegalArgumentException e) {
            return;
        }
        app.tap(key);
    }
}
