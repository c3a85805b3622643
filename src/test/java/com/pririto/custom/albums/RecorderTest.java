package com.pririto.custom.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.record.RecorderActivity;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

/** Job 36: a music album recorded to video, from its work page's record command. */
public class RecorderTest extends JobTest {

    private void pageAsksToRecord(String no) throws Exception {
        app.page("[{\"command\":\"screenrec\",\"param\":{\"recordurl\":\""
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

    @Test
    public void theRecorderAsksForTheScreenAndFreeRecordingsAreCounted() throws Exception {
        String user = SignIn.as(app, server, "13800000036");
        String no = AlbumWorksTest.makeWork(user, "musicalbum");
        openWork(no);
        assertTrue(app.screen(), app.screen().contains("选择视频清晰度") && app.screen().contains("剩余次数: 3"));
        app.tap("超清");
        app.tap("确定");
        allow();
        assertEquals(RecorderActivity.class, app.activity().getClass());
        // The system asks for the screen; the person refuses the capture: the recorder closes.
        assertTrue(app.screen(), app.systemScreen().getComponent().getClassName().contains("MediaProjectionPermissionActivity"));
        app.back();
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
