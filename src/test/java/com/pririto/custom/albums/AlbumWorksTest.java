/*
 * Covers the music album works list. makeWork creates a work over the server's HTTP API, openWorks
 * signs in, makes a musicalbum work and opens the list from the home page, and each test then acts
 * on that work. Deletion is checked by the server's isdel flag, the free album quota by the
 * account's freealbumcount and a preference counter, and contribution by the toast refusing an
 * unfinished work.
 */
package com.pririto.custom.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonParser;
import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.album.AlbumWorksActivity;
import com.pririto.custom.define.TipPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Job 32: my album works, from the home page's music album entry. */
public class AlbumWorksTest extends JobTest {

    /** A work of the user made on the server beforehand (as an earlier session of the app would have). */
    static String makeWork(String userId, String type) throws Exception {
        // setDoOutput makes this a POST. The body is form-encoded user id and product type, sent
        // to the server's makework endpoint.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/service/makework").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("userid=" + userId + "&prodtype=" + URLEncoder.encode(type, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            // The new work's number is read from data.workno in the JSON reply.
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data").get("workno").getAsString();
        }
    }

    private String openWorks(String phone) throws Exception {
        String user = SignIn.as(app, server, phone);
        // The work is made after sign-in and before the list opens, so the list shows it when it
        // loads.
        String no = makeWork(user, "musicalbum");
        app.tap("#tab_indicator_0");
        app.tap("#start_7");
        app.settle(1500);
        assertEquals(AlbumWorksActivity.class, app.activity().getClass());
        return no;
    }

    @Test
    public void aWorkIsListedAndDeleted() throws Exception {
        String no = openWorks("13800000032");
        assertTrue(app.screen(), app.screen().contains("我的作品"));
        app.tap("更多");
        app.tap("删除");
        app.tap("删除");
        app.settle(1000);
        // Deleting marks the server record with isdel = 1; the record itself stays readable.
        assertEquals(1, server.work(no).get("isdel").getAsInt());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(app.screen(), !app.screen().contains("我的作品"));
    }

    @Test
    public void anOpenedWorksMoreSheetActsOnIt() throws Exception {
        // Each test signs in with its own number, so the tests' works never share an account.
        String no = openWorks("13800000232");
        app.tap("我的作品");
        app.settle(1000);
        assertEquals(WebViewWorksActivity.class, app.activity().getClass());
        app.tap("#img_works_more");
        String sheet = app.screen();
        assertTrue(sheet, sheet.contains("操作") && sheet.contains("换模板") && sheet.contains("投稿"));
        app.tap("删除");
        app.tap("#custom_btn_ok");
        // Polls up to ten times, 500 ms apart, and stops as soon as the work page is no longer on
        // top.
        for (int i = 0; i < 10 && app.activity() instanceof WebViewWorksActivity; i++) app.settle(500);
        assertEquals(1, server.work(no).get("isdel").getAsInt());
        assertEquals(AlbumWorksActivity.class, app.activity().getClass());
        assertTrue(app.screen(), !app.screen().contains("我的作品"));
    }

    @Test
    public void recordedAlbumsUseTheFreeQuotaAndAnUnfinishedWorkIsNotContributed() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Two successful recordings are counted beforehand. Below, one of them is used up (leaving
        // 1), and the account's free album count is 0.
        TipPreferences.incrementRecorderSuccessCount(prefs);
        TipPreferences.incrementRecorderSuccessCount(prefs);
        String no = openWorks("13800000132");
        // The work's owner is read back from the server record.
        String user = server.work(no).get("_user").getAsString();
        assertEquals(0, server.account(user).get("freealbumcount").getAsInt());
        assertEquals(1, TipPreferences.getRecorderSuccessCount(prefs));

        app.tap("更多");
        app.tap("投稿");
        app.settle(1000);
        app.tap("旅行");
        app.tap("提交");
        assertTrue(app.screen(), app.screen().contains("是否将作品的查看权限设为公开并投稿"));
        app.tap("投稿");
        app.settle(1000);
        // The server refuses the contribution because the work was never finished.
        assertEquals("作品还没有制作完成", ShadowToast.getTextOfLatestToast());
    }
}
