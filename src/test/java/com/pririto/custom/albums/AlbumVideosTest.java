/*
 * Writes a 4096-byte file named album_1.mp4 into the recorder's video folder and opens the music
 * album works from the home tab. It checks that the file is listed under my videos, deletes it
 * through the item's menu and the confirming dialog, and then checks that the file is gone from
 * disk.
 */
package com.pririto.custom.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.album.AlbumVideosActivity;
import com.pririto.custom.record.RecorderActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Job 37: my videos, from the music album works' "my videos" button. */
public class AlbumVideosTest extends JobTest {

    @Test
    public void aRecordedVideoIsListedAndDeleted() throws Exception {
        SignIn.as(app, server, "13800000037");
        File video = new File(RecorderActivity.getVideoDirectory(), "album_1.mp4");
        Files.write(video.toPath(), new byte[4096]);
        app.tap("#tab_indicator_0");
        app.tap("#start_7");
        app.settle(1000);
        app.tap("我的视频");
        app.settle(1000);
        assertEquals(AlbumVideosActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("album_1.mp4"));
        app.tap("album_1.mp4");
        // The first 删除 is the item menu's entry and the second confirms it in the dialog.
        app.tap("删除");
        app.tap("删除");
        app.settle(500);
        assertFalse(video.exists());
    }
}
