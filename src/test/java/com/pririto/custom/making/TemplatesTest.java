/*
 * Drives the template flow against the test server in one fixed order, since each screen is
 * reached from the one before. It signs in, scrolls the home list to the all-templates entry and
 * opens a template's preview. It favourites the template and checks the account record, then
 * checks that the category and 收藏 tabs each filter the list. Last, it picks three photos through
 * the picker, waits for the works web view and checks the server's work record for product type,
 * template number and photo count.
 */
package com.pririto.custom.making;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewMouldActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.album.AlbumTemplatesActivity;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.host.Photos;

import org.junit.Test;

/** Job 31: templates, from the home tab's "全部模板" to a template's preview, its favourite and "make". */
public class TemplatesTest extends MakingTest {

    @Test
    public void browseFavouriteAndMakeAMusicAlbumTemplate() throws Exception {
        // Three 1200x900 photos in one folder; all three are picked later, which is why photocount
        // must be 3.
        Photos.add("Camera", 3, 1200, 900);
        String userId = signIn("13800000031");
        // The entry sits below the fold of #data_layout, so it is scrolled into view before the
        // tap can find it.
        scrollTo("#data_layout", "全部模板");
        app.tap("全部模板");
        assertEquals(AlbumTemplatesActivity.class, app.activity().getClass());
        String list = app.screen();
        assertTrue(list, list.contains("最新") && list.contains("爱情") && list.contains("夏日时光"));

        app.tap("夏日时光");
        assertEquals(WebViewMouldActivity.class, app.activity().getClass());
        app.tap("#txt_template_favorite");
        // The favourite is checked on the server: the account's JSON text must hold a non-empty
        // _stow_tpl array, and that text doubles as the failure message.
        assertTrue(String.valueOf(server.account(userId)), String.valueOf(server.account(userId)).contains("_stow_tpl\":[{"));
        // The favourite is listed under 收藏 (from another category's page).
        app.back();
        // Back on the list, the settle gives it time to reload before a category tab is tapped.
        app.settle(1000);
        app.tap("爱情");
        // Each tab shows only its own templates: 爱情 lists 爱的纪念 but not the favourite, while 收藏
        // lists the favourite alone.
        assertTrue(app.screen(), app.screen().contains("爱的纪念") && !app.screen().contains("夏日时光"));
        app.tap("收藏");
        assertTrue(app.screen(), app.screen().contains("夏日时光") && !app.screen().contains("爱的纪念"));

        // "Make" picks within the template's photo counts, and the album is made from three.
        app.tap("夏日时光");
        app.tap("立即制作");
        app.settle(1000);
        assertEquals(PickerActivity.class, app.activity().getClass());
        allow();
        // 添加(0/30) means nothing is picked yet, against the template's upper count of 30.
        assertTrue(app.screen(), app.screen().contains("添加(0/30)"));
        app.tap("Camera");
        for (int i = 0; i < 3; i++) app.tap("#gridGallery " + i + " #imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        app.tap("制作相册");
        // The album is made asynchronously, so this polls up to 20 times at 500 ms (about 10 s)
        // and stops as soon as the works activity is on top; the next assertion fails if it never
        // appears.
        for (int i = 0; i < 20 && !(app.activity() instanceof WebViewWorksActivity); i++) app.settle(500);
        assertEquals(WebViewWorksActivity.class, app.activity().getClass());
        // The appid is used as the work number for the server lookup.
        JsonObject work = server.work(BApp.app.getAppid());
        assertEquals("musicalbum", work.get("productType").getAsString());
        assertEquals("MB1001", work.get("templateno").getAsString());
        assertEquals(3, work.get("photocount").getAsInt());
    }
}
