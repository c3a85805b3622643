package com.pririto.custom.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.widget.RadioButton;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.glue.WebCommandTest;
import com.pririto.custom.making.Photos;
import com.pririto.custom.record.RecorderActivity;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

/** Job 36: a music album recorded to video, from its work page's record command. */
public class RecorderTest extends JobTest {

    private void pageAsksToRecord(String no) throws Exception {
        WebCommandTest.pageSends(app, "[{\"command\":\"screenrec\",\"param\":{\"recordurl\":\""
                + server.baseUrl() + "page/work/" + no + "\",\"workmusic\":\"\"}}]");
    }

    /** From the home tab through the music album works to the work's page, which asks to record. */
    private void openWork(String no) throws Exception {
        app.tap("#tab_indicator_0");
        app.tap("#start_7");
        app.settle(1000);
        app.tap("我的作品");
        app.settle(1000);
        assertEquals(WebViewWorksActivity.class, app.activity().getClass());
        pageAsksToRecord(no);
    }

    /** The system's screen-capture consent is another app's screen, which the host cannot start. */
    private void tapToSystemScreen(String key) throws Exception {
        try {
            app.tap(key);
            throw new AssertionError("no screen-capture consent asked for\n" + app.screen());
        } catch (ClassNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("MediaProjectionPermissionActivity"));
        }
    }

    @Test
    public void theRecorderAsksForTheScreenAndFreeRecordingsAreCounted() throws Exception {
        Photos.install();
        String user = SignIn.as(app, server, "13800000036");
        String no = AlbumWorksTest.makeWork(user, "musicalbum");
        openWork(no);
        assertTrue(app.screen(), app.screen().contains("选择视频清晰度") && app.screen().contains("剩余次数: 3"));
        app.tap("超清");
        tapToSystemScreen("确定");
        Activity recorder = app.activity();
        assertEquals(RecorderActivity.class, recorder.getClass());
        // The person refuses the capture: the recorder closes.
        MediaProjectionManager projection = (MediaProjectionManager) recorder.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        shadowOf(recorder).receiveResult(projection.createScreenCaptureIntent(), Activity.RESULT_CANCELED, null);
        app.settle(500);
        assertEquals(WebViewWorksActivity.class, app.activity().getClass());

        // With the free recordings used up (seen at the next sign-in), a non-member is offered membership instead.
        for (int i = 0; i < 3; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/service/reportrecord").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("userid=" + user).getBytes());
            c.getInputStream().close();
        }
        app.back();
        app.back();
        SignIn.as(app, server, "13800000036");
        openWork(no);
        assertTrue(app.screen(), app.screen().contains("剩余次数: 0"));
        assertTrue("the last quality chosen", ((RadioButton) app.find("#radio_high", false)).isChecked());
        app.tap("确定");
        app.settle(500);
        assertEquals(WebViewActivity.class, app.activity().getClass());
    }
}
