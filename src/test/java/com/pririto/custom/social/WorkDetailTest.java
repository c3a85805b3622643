package com.pririto.custom.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.article.SimilarWorkEditActivity;
import com.pririto.host.Photos;

import org.junit.Test;

/** Job 13: a community work: like, follow its author, favourite, share, make the same. */
public class WorkDetailTest extends JobTest {

    @Test
    public void likesFollowsFavouritesAndShares() throws Exception {
        String user = SignIn.as(app, server, "13800000013");
        app.tap("社区");
        app.tap("宝宝一岁啦");
        app.settle(1000);
        assertEquals(WorksDetailActivity.class, app.activity().getClass());

        app.tap("#likes_layout");
        app.settle(800);
        assertEquals("1", ((TextView) app.find("#txt_likes_count", false)).getText().toString());
        app.settle(1500);
        app.tap("#txt_follow");
        // taps on this screen within 400 ms of real time count as one
        app.settle(1500);
        app.tap("#img_more");
        app.settle(1500);
        app.tap("#btn_favorite");
        app.settle(800);
        JsonObject me = server.account(user);
        assertEquals("o2", me.getAsJsonArray("_follows").get(0).getAsJsonObject().get("openuid").getAsString());
        assertEquals(1, me.getAsJsonArray("_stow_work").size());

        // the share sheet offers the targets; "more" hands the work's link on to the system's share and closes
        app.settle(1500);
        app.tap("#btn_share");
        app.settle(500);
        assertTrue(app.screen(), app.find("#share_weixin_layout", false).isShown());
        app.tap("#share_more_layout");
        app.settle(500);
        assertTrue(app.screen(), !app.screen().contains("朋友圈"));
        Intent send = app.systemScreen().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).matches("宝宝一岁啦:http://.*/page/work/.*"));
    }

    @Test
    public void makesTheSameAlbumFromOnesOwnPhotos() throws Exception {
        Photos.add("Camera", 1, 800, 600);
        SignIn.as(app, server, "13800000113");
        app.tap("社区");
        app.tap("海边的夏天");
        app.settle(1000);
        // The album's number tells its kind, so the page offers 做同款; the copy brings its photos and music.
        app.tap("#txt_copy");
        for (int i = 0; i < 20 && !(app.activity() instanceof SimilarWorkEditActivity); i++) app.settle(500);
        assertTrue(app.screen(), app.screen().contains("海边的夏天") && app.screen().contains("夏日微风"));
        app.tap("#rv_photos 0");
        allow();
        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.tap("制作");
        for (int i = 0; i < 120 && !(app.activity() instanceof WebViewWorksActivity); i++) app.settle(500);

        assertTrue(app.screen(), app.activity() instanceof WebViewWorksActivity);
        // Made once its photos are in, the new album can go to a circle.
        JsonObject work = server.work(app.activity().getIntent().getStringExtra("EXTRA_WORK_NO"));
        assertEquals("musicalbum", work.get("productType").getAsString());
        assertEquals(3, work.getAsJsonArray("_photos").size());
        assertEquals(1, work.get("status").getAsInt());
        assertEquals("海边的夏天", server.work(work.get("parent_workno").getAsString()).get("title").getAsString());
    }
}
