package com.pririto.custom.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.album.AlbumTemplatesActivity;
import com.pririto.custom.card.CardEditActivity;
import com.pririto.custom.card.CardPreviewActivity;
import com.pririto.custom.card.CardsActivity;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.making.MakingTest;
import com.pririto.host.Driver;
import com.pririto.host.Photos;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 29: a name card, from "my cards" through a template, the required fields and each page's editor (a photo in the
 * front's picture part, the back's name typed on the card) to the submitted work and its uploaded pages.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NameCardTest extends MakingTest {
    private static final String EXTRA_WORK_NO = "EXTRA_WORK_NO";

    @Test
    public void requiredFieldsThenEachPageThenSubmitMakesTheCard() throws Exception {
        Photos.add("Camera", 1, 1200, 900);
        String userId = signIn("13800000029");
        app.tap("#start_3");
        assertEquals(CardsActivity.class, app.activity().getClass());
        assertEquals(0, cards());
        app.tap("#cardCreateView");
        app.settle(2000);
        app.tap("商务名片");
        app.tap("立即制作");
        app.settle(1000);
        assertTrue(toast(), app.screen().contains("是否下载此模板"));
        app.tap("下载");
        app.settle(3000);
        assertEquals(CardPreviewActivity.class, app.activity().getClass());

        // The required fields of the basic information are refused while empty.
        app.tap("下一步");
        assertEquals("请填写:姓名", toast());
        List<EditText> fields = new ArrayList<>();
        fields(app.activity().getWindow().getDecorView(), fields);
        for (int i = 0; i < fields.size(); i++) fields.get(i).setText(i % 2 == 0 ? "张三" : "13912345678");
        app.settle(300);
        app.tap("下一步");

        // Each page must be opened in the editor before the card is submitted.
        app.tap("下一步");
        assertTrue(app.screen(), app.screen().contains("请选择要填写的页面"));
        for (String page : new String[]{"正面", "背面"}) {
            if (!page.equals("正面")) app.tap("下一步");
            app.tap(page);
            app.settle(1000);
            assertEquals(CardEditActivity.class, app.activity().getClass());
            if (page.equals("正面")) {
                // A photo placed in the front's picture part, then cropped with the frame dragged off its 3:4.
                drawn().touch("#edit_view 0.79 0.46");
                allow();
                app.tap("Camera");
                app.tap("#gridGallery 0 #imgQueueMultiSelected");
                cropped();
                drawn().touch("#edit_view 0.79 0.46");
                app.tap("编辑");
                app.touch("#ucrop 0.95 0.83 to 0.6 0.7");
                cropped();
                PaperModel.ImageTextComp part = ((CardEditActivity) app.activity()).getImageTextComp();
                assertTrue(part.srcWidth + "x" + part.srcHeight, Math.abs(4f * part.srcWidth / part.srcHeight - 3) > 0.2f);
            } else {
                // The back's name typed anew in the dialog its touch on the card opens.
                drawn().touch("#edit_view 0.15 0.417");
                app.type("#edit_text", "张三丰");
                app.tap("确定");
            }
            app.tap("#btn_save_collage");
            app.settle(1000);
            assertEquals("已保存", toast());
        }
        app.tap("下一步");
        app.tap("确认提交");
        for (int i = 0; i < 40 && !(app.activity() instanceof WebViewWorksActivity); i++) app.settle(500);

        // The pages are uploaded, and the upload screen hands over to the card's own page.
        assertEquals(WebViewWorksActivity.class, app.activity().getClass());
        // The card is made on the server, with the values typed.
        JsonObject work = server.work(app.activity().getIntent().getStringExtra(EXTRA_WORK_NO));
        assertEquals(userId, work.get("_user").getAsString());
        assertEquals("NC1001", work.get("templateno").getAsString());
        assertTrue(String.valueOf(work), String.valueOf(work.get("contentlist")).contains("13912345678"));
        // The uploaded pages: the front's picture part holds the photo's colour, not the card's cream; the back's name
        // (张三丰) reaches further than the front's (张三).
        List<BufferedImage> pages = uploaded(userId, work.get("workno").getAsString());
        BufferedImage front = pages.get(0), back = pages.get(1);
        assertTrue(Integer.toHexString(front.getRGB(863, 240)), (front.getRGB(863, 240) & 0xFF) < 150);
        assertTrue(nameEnd(back) + " against " + nameEnd(front), nameEnd(back) > nameEnd(front) + 20);

        // Back through the template list to my cards, which lists it; a card is deleted there after the confirmation.
        app.back();
        assertEquals(AlbumTemplatesActivity.class, app.activity().getClass());
        app.back();
        assertEquals(CardsActivity.class, app.activity().getClass());
        assertEquals(1, cards());
        app.tap("#delete");
        app.tap("删除");
        app.settle(1000);
        assertEquals("作品删除成功", toast());
        assertEquals(1, server.work(work.get("workno").getAsString()).get("isdel").getAsInt());
        assertEquals(0, cards());
    }

    /** Taps the photo editor's 完成, then waits out its crop and save (加载中…, off the main thread) until the card's editor is back. */
    private void cropped() throws Exception {
        app.tap("完成");
        for (int i = 0; i < 20 && !(app.activity() instanceof CardEditActivity); i++) app.settle(500);
    }

    /** The card's editor with its page drawn: the page is laid out when it is drawn, as on a device before any touch. */
    private Driver drawn() throws Exception {
        View view = app.find("#edit_view", false);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return app;
    }

    /** The right end of the dark ink in the band of the card's name, in page pixels. */
    private static int nameEnd(BufferedImage page) {
        for (int x = 680; x > 80; x--) {
            for (int y = 100; y < 180; y++) if ((page.getRGB(x, y) & 0xFF) < 128) return x;
        }
        return 0;
    }

    /** The cards that my cards lists. */
    private int cards() throws Exception {
        return ((PullLoadMoreRecyclerView) app.find("#data_list_layout", false)).getRecyclerView().getAdapter().getItemCount();
    }

    private static void fields(View view, List<EditText> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
