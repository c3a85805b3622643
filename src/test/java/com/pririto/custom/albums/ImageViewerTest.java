package com.pririto.custom.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.activity.ShareFileActivity;
import com.pririto.custom.activity.WebViewWorksActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 38: the image viewer, from a work page's picture preview. */
public class ImageViewerTest extends JobTest {

    @Test
    public void aWorksPicturesAreViewedSavedAndShared() throws Exception {
        String user = SignIn.as(app, server, "13800000038");
        AlbumWorksTest.makeWork(user, "musicalbum");
        app.tap("#tab_indicator_0");
        app.tap("#start_7");
        app.settle(1000);
        app.tap("我的作品");
        app.settle(1000);
        assertEquals(WebViewWorksActivity.class, app.activity().getClass());
        String a = server.baseUrl() + "img/tpl_cover.png", b = server.baseUrl() + "img/tpl_bg.png";
        // The page previews its second picture, with save and share.
        app.page("[{\"command\":\"previewImage\",\"param\":{\"current\":\"" + b + "\",\"urls\":[\"" + a + "\",\"" + b
                + "\"],\"btn\":[{\"type\":\"save\"},{\"type\":\"share\"}]}}]");
        assertTrue(app.screen(), app.screen().contains("2/2"));

        app.tap("保存");
        allow();
        for (int i = 0; i < 50 && !"已保存至系统相册".equals(ShadowToast.getTextOfLatestToast()); i++) app.settle(100);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "KDCY");
        assertEquals(1, saved.list().length);
        // The person is told once the media scanner has the file.
        assertEquals("已保存至系统相册", ShadowToast.getTextOfLatestToast());
        // The same picture again is known to be saved already.
        app.tap("保存");
        assertEquals("已保存至系统相册", ShadowToast.getTextOfLatestToast());

        app.settle(1500);
        app.tap("分享");
        assertEquals(ShareFileActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("朋友圈"));
        // 更多 hands the picture's link to the system's share.
        app.tap("更多");
        Intent send = app.systemScreen().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(b, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
