package com.pririto.custom.making;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.activity.WebViewMouldActivity;
import com.pririto.custom.album.AlbumTemplatesActivity;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.host.Photos;

import org.junit.Test;

/** Job 31: templates, from the home tab's "全部模板" to a template's preview, its favourite and "make". */
public class TemplatesTest extends MakingTest {

    @Test
    public void browseFavouriteAndMakeAMusicAlbumTemplate() throws Exception {
        Photos.add("Camera", 3, 1200, 900);
        String userId = signIn("13800000031");
        scrollTo("#data_layout", "全部模板");
        app.tap("全部模板");
        assertEquals(AlbumTemplatesActivity.class, app.activity().getClass());
        String list = app.screen();
        assertTrue(list, list.contains("最新") && list.contains("爱情") && list.contains("夏日时光"));

        app.tap("夏日时光");
        assertEquals(WebViewMouldActivity.class, app.activity().getClass());
        app.tap("#txt_template_favorite");
        assertTrue(String.valueOf(server.account(userId)), String.valueOf(server.account(userId)).contains("_stow_tpl\":[{"));

        app.tap("立即制作");
        app.settle(1000);
        assertEquals(PickerActivity.class, app.activity().getClass());
        allow();
        assertTrue(app.screen(), app.screen().contains("Camera"));
    }
}
