package com.pririto.custom.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.pririto.custom.JobTest;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.book.TemplatesActivity;
import com.pririto.custom.social.Launch;

import org.junit.Test;

/** Job 9: the home tab shows the home page model and the hot works; a banner or an icon opens its screen. */
public class HomeTabTest extends JobTest {

    @Test
    public void homeShowsItsModelAndOpensBannersAndIcons() throws Exception {
        Launch.toMain(app);

        // a banner opens its page, a product icon (the photo book) its screen
        tapFirstPage((ViewGroup) app.find("#convenientBanner", false));
        app.settle(500);
        assertEquals(WebViewActivity.class, app.activity().getClass());
        app.back();
        app.tap("#start_2");
        assertEquals(TemplatesActivity.class, app.activity().getClass());
        app.back();

        // the template rows of the model, then the hot works at the end of the list
        scrollTo("#data_layout", "夏日时光");
        assertTrue(app.screen(), app.screen().contains("夏日时光"));
        scrollTo("#data_layout", "海边的夏天");
        assertTrue(app.screen(), app.screen().contains("海边的夏天"));
    }

    private static boolean tapFirstPage(ViewGroup group) throws Exception {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.isClickable()) return child.performClick();
            if (child instanceof ViewGroup && tapFirstPage((ViewGroup) child)) return true;
        }
        return false;
    }
}
