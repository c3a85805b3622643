/*
 * Builds an MV album end to end on MakingTest's base. Three 1200×900 photos are added to the
 * device's Camera album, the user signs in and opens the MV works from the home page, picks the 青春
 * song and its template, selects all three photos and waits for the work page. The server's record
 * for the work must say mvalbum with three photos.
 */
package com.pririto.custom.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.NormalActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.making.MakingTest;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.host.Photos;

import org.junit.Test;

/** Job 35: MV album creation, from the MV album works' create button through a song's template and photos to the album. */
public class MvCreationTest extends MakingTest {

    @Test
    public void aSongsTemplateAndThreePhotosMakeTheMvAlbum() throws Exception {
        Photos.add("Camera", 3, 1200, 900);
        // signIn comes from MakingTest; the next tap assumes it ends on the home tab.
        signIn("13800000035");
        app.tap("#start_8");
        app.settle(1000);
        app.tap("制作");
        app.settle(1500);
        assertEquals(NormalActivity.class, app.activity().getClass());
        String screen = app.screen();
        assertTrue(screen, screen.contains("选择音乐") && screen.contains("青春") && screen.contains("乐队"));

        app.tap("青春");
        app.tap("立即制作");
        app.settle(1000);
        assertEquals(PickerActivity.class, app.activity().getClass());
        allow();
        // The picker starts with none chosen, out of a limit of 50.
        assertTrue(app.screen(), app.screen().contains("添加(0/50)"));
        app.tap("Camera");
        // Ticks grid items 0, 1 and 2, the three photos added above.
        for (int i = 0; i < 3; i++) app.tap("#gridGallery " + i + " #imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        // Polls up to 20 times, 500 ms apart, and stops once the work page is on top.
        for (int i = 0; i < 20 && !(app.activity() instanceof WebViewWorksActivity); i++) app.settle(500);
        assertEquals(WebViewWorksActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("青春MV"));
        // The server's work is looked up by the value the app's getAppid returns.
        JsonObject work = server.work(BApp.app.getAppid());
        assertEquals("mvalbum", work.get("productType").getAsString());
        assertEquals(3, work.get("photocount").getAsInt());
    }
}
