package com.pririto.custom.making;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.activity.WebViewMouldActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.album.AlbumTemplatesActivity;
import com.pririto.custom.book.BookImagesEditActivity;
import com.pririto.custom.book.BookPreviewActivity;
import com.pririto.custom.book.EditMultiImageActivity;
import com.pririto.custom.book.TemplatesActivity;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.upload.UploadingActivity;
import com.pririto.host.Photos;
import com.pririto.photoprint.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 28: a photo book, from "my books" through a template and its photos to the pages, one page
 * edited, the submitted work and its upload; then a photo of the book replaced on the server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookTest extends MakingTest {

    @Test
    public void templatePhotosPagesThenSubmitMakesTheBookAndUploads() throws Exception {
        Photos.add("Camera", 20, 1200, 1200);
        signIn("13800000028");
        app.tap("#start_2");
        assertEquals(TemplatesActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("点击创建照片书"));
        app.tap("创建");
        app.tap("开始制作");
        assertEquals(AlbumTemplatesActivity.class, app.activity().getClass());
        waitFor("成长纪念册");
        assertTrue("list not shown, toast: " + toast(), app.screen().contains("成长纪念册"));
        app.tap("成长纪念册");
        assertEquals(WebViewMouldActivity.class, app.activity().getClass());

        // The template is fetched (zip, MD5, unzip) once asked for off Wi-Fi, then its photos picked.
        app.tap("#create_layout");
        assertTrue(app.screen(), app.screen().contains("当前不是WiFi网络,是否下载此模板?"));
        app.tap("#confirm_ok");
        app.settle(1500);
        assertEquals(PickerActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("添加(0/20)"));
        allow();
        // Back on the template's page, the download's panel is gone; the template now opens the picker at once.
        app.back();
        assertFalse(app.screen(), app.screen().contains("下载模板"));
        app.tap("#create_layout");
        assertEquals(PickerActivity.class, app.activity().getClass());
        app.tap("Camera");
        for (int i = 0; i < 20; i++) {
            ((RecyclerView) app.find("#gridGallery", false)).scrollToPosition(i);
            app.settle(50);
            app.tap("#gridGallery" + " " + i + " #imgQueueMultiSelected");
        }
        app.tap("#btn_titlebar_next");
        waitFor("第1页");
        assertEquals(BookPreviewActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("封面") && app.screen().contains("第1页"));
        // The pages' pictures are drawn from their edit_asset:// addresses.
        for (int i = 0; i < 20 && !pagePictureShown(); i++) app.settle(500);
        assertTrue(String.valueOf(ImageLoader.getInstance().getMemoryCache().keys()), pagePictureShown());

        // 第1页's photo is replaced in its editor; the grid then draws the page with the new photo.
        int page1 = pageColor(2);
        app.tap("#data_list_layout 2 编辑");
        assertEquals(EditMultiImageActivity.class, app.activity().getClass());
        app.touch("#edit_view 0.5 0.5");
        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.tap("完成");
        app.settle(1000);
        assertEquals(BookPreviewActivity.class, app.activity().getClass());
        assertEquals("已保存", toast());
        for (int i = 0; i < 20 && pageColor(2) == page1; i++) app.settle(500);
        assertNotEquals(Integer.toHexString(page1), page1, pageColor(2));

        // Unedited pages are pointed out once, then the count is confirmed.
        app.tap("下一步");
        app.tap("知道了");
        assertTrue(app.screen(), app.screen().contains("合计:20页 已编辑:1页"));
        app.tap("确认提交");
        waitFor("正在上传");
        assertEquals(UploadingActivity.class, app.activity().getClass());
        assertEquals("加入上传队列成功", toast());
        String no = app.activity().getIntent().getStringExtra("EXTRA_APP_ID");
        JsonObject work = server.work(no);
        assertEquals("photobook", work.get("productType").getAsString());
        assertEquals("PB1001", work.get("templateno").getAsString());

        // Uploaded, the book shows; its page asks to replace a photo, which is picked, placed and sent.
        for (int i = 0; i < 120 && !(app.activity() instanceof WebViewWorksActivity); i++) app.settle(500);
        // the stub counts the book's photos as they arrive: all 20 once the upload is done
        assertEquals(20, server.work(no).get("photocount").getAsInt());
        app.page("[{\"command\":\"uploadpic\",\"param\":{\"workno\":\"" + no + "\",\"mode\":\"replace\"}}]");
        assertEquals(BookImagesEditActivity.class, app.activity().getClass());
        JsonArray before = server.work(no).getAsJsonArray("_photos");
        app.tap("第1页");
        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.settle(1000);
        assertEquals(EditMultiImageActivity.class, app.activity().getClass());
        app.tap("完成");
        assertTrue(app.screen(), app.screen().contains("是否上传此图替换原图？"));
        app.tap("#custom_btn_ok");
        for (int i = 0; i < 40 && !(app.activity() instanceof BookImagesEditActivity); i++) app.settle(500);
        assertEquals("成功!", toast());
        JsonArray after = server.work(no).getAsJsonArray("_photos");
        assertEquals(before.size(), after.size());
        assertEquals(before.get(0), after.get(0));
        assertTrue(after + " after " + before, !after.contains(before.get(1)));
    }

    /** The colour at the middle of the picture of the preview grid's row ROW. */
    private int pageColor(int row) throws Exception {
        RecyclerView grid = (RecyclerView) app.find("#data_list_layout", false);
        ImageView picture = grid.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.item_image);
        Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static boolean pagePictureShown() {
        return ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith("edit_asset://"));
    }

    /** Lets time pass until TEXT shows (pages are drawn, and exported, off the main thread). */
    private void waitFor(String text) throws Exception {
        for (int i = 0; i < 120 && !app.screen().contains(text); i++) app.settle(500);
    }
}
