/*
 * Drives the text album editor end to end against the server. Each test signs in as its own new
 * user and opens the editor on the 诗意文字 template through openEditor. The first test builds an
 * album with a title, a line, music, a cover and a second page over a photo, then saves it. It
 * checks the saved work through getworks and the server's work record, reopens the album with the
 * page's editwork command, and saves again to see the photos kept. The second test walks through
 * the editor's refusals: deleting the last page, a missing title, missing text, the 12-character
 * line cap and the 3-page cap.
 */
package com.pririto.custom.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pririto.custom.activity.WebViewMouldActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.making.MakingTest;
import com.pririto.custom.textalbum.TextAlbumContentEdit;
import com.pririto.custom.textalbum.TextAlbumEditActivity;
import com.pririto.custom.textalbum.TextAlbumEditAdapter;
import com.pririto.host.Photos;

import org.junit.Test;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Job 34: a text album, from the home page's text album entry through its works and templates. */
public class TextAlbumTest extends MakingTest {

    /**
     * Adds one 800x600 photo to the Camera album before sign-in, so the cover and page pickers
     * have something to choose; returns the user id that signIn gives.
     */
    private String openEditor(String phone) throws Exception {
        Photos.add("Camera", 1, 800, 600);
        String user = signIn(phone);
        app.tap("#start_10");
        app.tap("点击创建文字相册");
        app.tap("诗意文字");
        app.tap("立即制作");
        app.settle(1000);
        assertEquals(TextAlbumEditActivity.class, app.activity().getClass());
        return user;
    }

    /** The number of the user's one text album, as the server lists it (api/service/getworks). */
    private static String onlyAlbum(String user) throws Exception {
        // Posts a form body of userid and prodtype=textalbum, then reads the JSON reply's list
        // array.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/service/getworks").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("userid=" + user + "&prodtype=textalbum").getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            JsonArray list = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("list");
            // Exactly one album is expected, which holds only because each test signs in with a
            // fresh phone number; a second saved album for the same user fails here.
            assertEquals(1, list.size());
            return list.get(0).getAsJsonObject().get("workno").getAsString();
        }
    }

    /** Types the album's title in the title dialog that shows. */
    private void typeTitle(String text) throws Exception {
        // The title dialog is taken to be the newest window, the last one in the list, so this
        // depends on the dialog being on top.
        List<View> windows = app.windows();
        edit(windows.get(windows.size() - 1)).setText(text);
        app.tap("确定");
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if the tree has
     * none; typeTitle would then fail on setText.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void anAlbumWithTitleLinesMusicAndCoverIsSaved() throws Exception {
        String user = openEditor("13800000034");
        app.tap("#txt_article_title");
        typeTitle("春日");
        app.type("#edit_line", "春风十里");
        app.tap("#txt_article_music");
        app.tap("夏日微风");
        app.tap("完成");
        app.tap("更换封面");
        allow();
        app.tap("Camera");
        app.tap("#gridGallery 0");
        app.tap("选择");
        String editor = app.screen();
        assertTrue(editor, editor.contains("夏日微风"));
        // A second page over a photo.
        scrollTo("#rv_pages", "添加一页");
        app.tap("＋ 添加一页");
        // Item 2 of the page list is the page just added; the photo chosen for it is what the
        // server later stores as pages[1].
        app.tap("#rv_pages 2 #img_bg");
        app.tap("Camera");
        app.tap("#gridGallery 0");
        app.tap("选择");
        app.tap("保存");
        app.settle(3000);

        assertEquals("保存成功!", toast());
        assertTrue(app.screen(), app.screen().contains("春日"));
        String no = onlyAlbum(user);
        JsonObject work = server.work(no);
        assertEquals("春日", work.get("title").getAsString());
        assertEquals("TA1001", work.get("templateno").getAsString());
        assertEquals("夏日微风", work.getAsJsonObject("music").get("title").getAsString());
        // The album's own cover, not its template's, is what its works list shows.
        assertTrue(work.toString(), work.get("coverpic").getAsString().endsWith(work.get("cover_ossfile").getAsString()));
        assertEquals("春风十里", work.getAsJsonArray("pages").get(0).getAsJsonObject()
                .getAsJsonArray("lines").get(0).getAsJsonObject().get("text").getAsString());

        // The album's page asks to edit it: its editor opens with its pages.
        assertEquals(WebViewWorksActivity.class, app.activity().getClass());
        app.page("[{\"command\":\"editwork\",\"param\":{\"workno\":\"" + no + "\"}}]");
        assertEquals(TextAlbumEditActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("春风十里"));
        // It keeps its cover and its page's photo, and a second save sends them.
        String cover = work.get("cover").getAsString();
        String photo = work.getAsJsonArray("pages").get(1).getAsJsonObject().getAsJsonObject("background").get("img").getAsString();
        // Image addresses don't appear in the screen text, so the reopened editor's content model
        // is read from the list's adapter to compare them directly.
        TextAlbumContentEdit reopened = ((TextAlbumEditAdapter) ((RecyclerView) app.find("#rv_pages", false)).getAdapter()).getContentEdit();
        assertEquals(cover, reopened.getCoverUrl());
        assertEquals(photo, reopened.getPages().get(1).getBackground().getUrl());
        app.tap("保存");
        app.settle(3000);
        assertEquals("保存成功!", toast());
        // After the second save the server's second page must still point at the same photo.
        assertEquals(photo, server.work(no).getAsJsonArray("pages").get(1).getAsJsonObject().getAsJsonObject("background").get("img").getAsString());
    }

    @Test
    public void aTitleTextAndTheTemplatesLimitsAreKept() throws Exception {
        openEditor("13800000134");
        // The editor starts with a single page, so deleting it is refused.
        app.tap("删除");
        assertEquals("至少保留一页", toast());

        app.tap("保存");
        assertEquals("请输入标题", toast());
        assertTrue(app.screen(), app.screen().contains("相册标题"));
        typeTitle("春日");
        app.tap("保存");
        assertEquals("请输入文字", toast());

        // A line takes the template's 12 characters at most.
        app.type("#edit_line", "一二三四五六七八九十甲乙丙");
        EditText line = (EditText) app.find("#edit_line", true);
        assertEquals("一二三四五六七八九十甲乙", line.getText().toString());
        line.append("丁");
        assertEquals("每行最多12个字", toast());

        // The template allows 3 pages, 6 for members.
        for (int i = 0; i < 3; i++) {
            scrollTo("#rv_pages", "添加一页");
            app.tap("＋ 添加一页");
        }
        assertEquals("最多3页，开通会员可添加6页", toast());

        // Leaving with unsaved edits asks first; 放弃 discards them and returns to the template
        // page.
        app.back();
        app.tap("放弃");
        assertEquals(WebViewMouldActivity.class, app.activity().getClass());
    }
}
