/*
 * Tests the article list and editor reached from the home page's article entry. Drafts are saved
 * in the app's local database through its DAO session and reopened. A published article made with
 * PublishTest is opened for its settings and its editor, given a cover, retitled and deleted. The
 * editor's save refuses an article without content or a cover. Helpers open the editor, add a text
 * section and retitle and save, and sections() counts the rows of the local section table.
 */
package com.pririto.custom.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.activity.WorksSettingActivity;
import com.pririto.custom.article.ArticleEditActivity;
import com.pririto.custom.article.ArticlesActivity;
import com.pririto.custom.social.PublishTest;
import com.pririto.host.Photos;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Job 33: articles, from the home page's article entry. */
public class ArticlesTest extends JobTest {

    /** Signs in, opens the article list from the home page and the editor from its create button. */
    private void openEditor() throws Exception {
        // Registers 100,000 total, free and available blocks for the root path, so any free-space
        // query sees room.
        ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000);
        SignIn.as(app, server, "13800000033");
        app.tap("#tab_indicator_0");
        app.tap("#start_9");
        app.settle(1000);
        assertEquals(ArticlesActivity.class, app.activity().getClass());
        app.tap("写图文");
        app.settle(1000);
        assertEquals(ArticleEditActivity.class, app.activity().getClass());
    }

    private void addText(String text) throws Exception {
        // The text dialog's input is found by its hint, the 5000-character limit.
        app.tap("文字");
        app.type("不超过5000字", text);
        app.tap("完成");
    }

    @Test
    public void anArticleIsKeptAsADraftOnTheDeviceAndReopened() throws Exception {
        openEditor();
        app.tap("#txt_article_title");
        app.type("不超过50字", "春游");
        app.tap("完成");
        addText("春天的第一段");
        app.tap("＋ 添加");
        addText("春天的第二段");
        app.tap("返回");
        app.tap("存为草稿");
        app.settle(1000);

        assertEquals(ArticlesActivity.class, app.activity().getClass());
        // Exactly one draft row exists locally; its two text sections are separate rows counted by
        // sections().
        assertEquals(1, ((BApp) RuntimeEnvironment.getApplication()).getDaoSession().getArticleDraftDao().count());
        assertTrue(app.screen(), app.screen().contains("草稿"));
        app.tap("春游");
        app.settle(1000);
        assertEquals(ArticleEditActivity.class, app.activity().getClass());
        assertEquals(2, sections());
        // The section added last is on top; deleted, it stays deleted when the draft is saved and reopened.
        assertEquals("春天的第二段", ((android.widget.TextView) app.find("#txt_desc", false)).getText().toString());
        // Deletes the section on top, then confirms it in the dialog.
        app.tap("删除");
        app.tap("#custom_btn_ok");
        app.tap("返回");
        app.tap("存为草稿");
        app.settle(1000);
        app.tap("春游");
        app.settle(1000);
        // After saving and reopening, only the first section is left, and the table holds one row.
        assertEquals("春天的第一段", ((android.widget.TextView) app.find("#txt_desc", false)).getText().toString());
        assertEquals(1, sections());
    }

    /**
     * Counts every section row in the local database, not only those of one draft.
     */
    private static long sections() {
        return ((BApp) RuntimeEnvironment.getApplication()).getDaoSession().getSectionModelDao().count();
    }

    @Test
    public void aPublishedArticlesMoreOpensItsSettingsAndItsEditor() throws Exception {
        ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000);
        // PublishTest.article creates the published article 春游 for the signed-in user; its text is
        // checked in the editor below.
        PublishTest.article(SignIn.as(app, server, "13800000233"), "春游");
        app.tap("#tab_indicator_0");
        app.tap("#start_9");
        app.settle(1000);
        // A freshly published article shows zero views and share-only visibility.
        assertTrue(app.screen(), app.screen().contains("0浏览") && app.screen().contains("分享可见"));
        app.tap("更多");
        app.tap("设置");
        app.settle(1000);
        assertEquals(WorksSettingActivity.class, app.activity().getClass());
        app.back();
        app.tap("更多");
        app.tap("编辑");
        app.settle(1000);
        assertEquals(ArticleEditActivity.class, app.activity().getClass());
        assertEquals("春天的第一段", ((android.widget.TextView) app.find("#txt_desc", false)).getText().toString());

        // Saved, with a cover, its page shows the edited work each time, not the one fetched at the first save.
        Photos.add("Camera", 1, 800, 600);
        // Photos.add put one 800×600 photo in the Camera album, which the cover picker lists
        // first.
        app.tap("更换封面");
        app.tap("从相册选择");
        allow();
        app.tap("Camera");
        // Ticks the first photo in the gallery grid as the new cover.
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.settle(1000);
        app.tap("确定");
        // Saves the title 秋游, goes back, and edits again to save 冬游. The page shown after the
        // second save must carry 冬游.
        retitle("秋游");
        app.back();
        app.tap("更多");
        app.tap("编辑");
        app.settle(1000);
        retitle("冬游");
        assertEquals(WebViewWorksActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("冬游"));
        app.back();

        // Deleted, it stays gone when a draft is deleted after it.
        app.tap("写图文");
        app.settle(1000);
        addText("夏天的一段");
        app.tap("返回");
        app.tap("存为草稿");
        app.settle(1000);
        // The new draft takes row 0 and the published article moves to row 1, which is deleted
        // here; the draft is then opened from row 0 and deleted.
        app.tap("#data_list_layout 1 #img_more");
        app.tap("删除");
        app.tap("#custom_btn_ok");
        app.settle(1000);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        app.tap("#data_list_layout 0");
        app.settle(1000);
        app.tap("返回");
        app.tap("删除草稿");
        app.settle(1000);
        // After both deletions the retitled article does not reappear in the list.
        assertFalse(app.screen(), app.screen().contains("冬游"));
    }

    private void retitle(String title) throws Exception {
        app.tap("#txt_article_title");
        app.type("不超过50字", title);
        app.tap("完成");
        app.tap("保存");
        // Waits three seconds after saving so the save can finish before the next step.
        app.settle(3000);
    }

    @Test
    public void publishingNeedsContentAndACover() throws Exception {
        openEditor();
        // An empty article is refused before the cover is checked.
        app.tap("保存");
        assertEquals("内容不能为空!", ShadowToast.getTextOfLatestToast());

        app.tap("#txt_article_title");
        app.type("不超过50字", "春游");
        app.tap("完成");
        addText("春天的第一段");
        app.tap("保存");
        // With a title and a text section but no cover, saving is refused for the missing cover.
        assertEquals("请选择封面图", ShadowToast.getTextOfLatestToast());
    }
}
