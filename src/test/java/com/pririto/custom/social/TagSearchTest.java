package com.pririto.custom.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.JobTest;
import com.pririto.custom.activity.WebViewMouldActivity;
import com.pririto.custom.album.TagSearchActivity;

import org.junit.Test;

/** Job 10: the home search box opens the tag search: hot tags, templates found by a tag. */
public class TagSearchTest extends JobTest {

    @Test
    public void searchesTemplatesByTag() throws Exception {
        Launch.toMain(app);
        app.tap("#layoutSearch");
        app.settle(500);
        assertEquals(TagSearchActivity.class, app.activity().getClass());

        // a hot tag finds the templates that carry it, of every kind
        app.tap("毕业");
        app.settle(500);
        assertTrue(app.screen(), app.find("#txt_empty_tip", false).isShown());
        app.back();
        app.tap("旅行");
        app.settle(500);
        String found = app.screen();
        assertTrue(found, found.contains("夏日时光") && found.contains("旅行日记") && !found.contains("爱的纪念"));

        // a typed tag; a template opens its page
        app.type("#edit_search", "爱情");
        app.tap("#btn_search");
        app.settle(500);
        app.tap("爱的纪念");
        assertEquals(WebViewMouldActivity.class, app.activity().getClass());
    }
}
