package com.pririto.custom.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.google.gson.JsonObject;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.NormalActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.making.MakingTest;
import com.pririto.custom.making.Photos;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.upload.UploadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 35: MV album creation, from the MV album works' create button through a song's template and photos to the album. */
public class MvCreationTest extends MakingTest {

    @Test
    public void aSongsTemplateAndThreePhotosMakeTheMvAlbum() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UploadService.class),
                Robolectric.buildService(UploadService.class).create().get().onBind(null));
        Photos.install();
        Photos.add("Camera", 3, 1200, 900);
        signIn("13800000035");
        app.tap("#start_8");
        app.settle(1000);
        app.tap("制作");
        app.settle(1500);
        assertEquals(NormalActivity.class, app.activity().getClass());
        String screen = app.screen();
        assertTrue(screen, screen.contains("选择音乐") && screen.contains("青春") && screen.contains("乐队"));

        app.tap("青春");
        app.settle(1500);
        app.tap("立即制作");
        app.settle(1000);
        assertEquals(PickerActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("添加(0/50)"));
        tapRow("Camera");
        for (int i = 0; i < 3; i++) tapCell("#gridGallery", i, "imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        app.settle(3000);
        assertEquals(WebViewWorksActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("青春MV"));
        JsonObject work = server.work(BApp.app.getAppid());
        assertEquals("mvalbum", work.get("productType").getAsString());
        assertEquals(3, work.get("photocount").getAsInt());
    }
}
