package com.pririto.custom.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.activity.NormalActivity;
import com.pririto.custom.activity.WebViewWorksActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Job 16: a work, opened from "my works", is published to a circle (NormalActivity type 4, GroupsSelectFragment) on
 * its page's 投稿 command; a work that is not public is made public on confirmation. */
public class PublishTest extends JobTest {

    /** A finished article of the user with one text, made on the server beforehand (as an earlier session of the app would have). */
    public static String article(String userId, String title) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/service/SynTuwenWork").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(("{\"userid\":\"" + userId + "\",\"title\":\"" + title + "\",\"content\":[{\"text\":\"春天的第一段\"}]}").getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data").get("workno").getAsString();
        }
    }

    @Test
    public void publishesAWorkToACircleFromItsPage() throws Exception {
        String user = SignIn.as(app, server, "13800000016");
        String no = article(user, "春游");

        app.tap("#my_works_view");
        app.settle(1000);
        app.tap("春游");
        app.settle(1000);
        assertEquals(WebViewWorksActivity.class, app.activity().getClass());
        app.page("[{\"command\":\"tougao\",\"param\":{\"workno\":\"" + no + "\"}}]");
        assertEquals(NormalActivity.class, app.activity().getClass());
        app.tap("提交");
        assertEquals("请选择圈子", ShadowToast.getTextOfLatestToast());
        // taps on this screen within 400 ms of real time count as one
        app.settle(1500);
        app.tap("旅行");
        app.tap("提交");
        assertTrue(app.screen(), app.screen().contains("是否将作品权限设为公开并投稿"));
        app.tap("投稿");
        app.settle(1000);
        JsonObject work = server.work(no);
        assertEquals(1, work.get("_circle").getAsInt());
        assertEquals(4, work.get("permission").getAsInt());
        assertEquals("投稿成功", ShadowToast.getTextOfLatestToast());
    }
}
