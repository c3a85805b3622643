package com.pririto.custom.making;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.define.Asset;
import com.pririto.custom.edit.PreviewPrintActivity;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.upload.UploadingActivity;
import com.pririto.host.Photos;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.awt.image.BufferedImage;

/** Job 24: prints, from the picked photos through the print preview's bulk options to the order and the files uploaded (real pixels). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintsTest extends MakingTest {

    @Test
    public void bulkOptionsThenOrderCreatesThePrintWorkAndUploads() throws Exception {
        Photos.add("Camera", 3, 1200, 900);
        String userId = signIn("13800000024");
        app.tap("#start_1");
        app.tap("开始制作");
        allow();
        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.tap("#gridGallery 1 #imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        assertEquals(PreviewPrintActivity.class, app.activity().getClass());
        Asset first = PickerSession.getInstance().selectedAssets.get(0);

        app.tap("批量设置");
        app.tap("全部留白");
        assertTrue(first.isBlankMode());
        assertTrue(app.screen(), app.screen().contains("留白"));
        app.tap("批量设置");
        app.tap("全部满版裁切");
        assertFalse(first.isBlankMode());
        app.tap("批量设置");
        app.tap("全部打印日期");
        assertTrue(first.isDrawDate());
        assertFalse(first.getDateStr().isEmpty());
        app.tap("批量设置");
        app.tap("全部不打印日期");
        assertFalse(first.isDrawDate());

        // One photo is removed; the last one can't be.
        app.tap("#print_list 0 #item_close");
        assertTrue(app.screen(), app.screen().contains("共1张"));
        app.tap("#print_list 0 #item_close");
        assertEquals("至少保留一张照片", toast());

        // Back in the picker a third photo joins, its row never toggled (满版); the first row turns 留白.
        app.tap("#btn_titlebar_back");
        app.tap("#gridGallery 2 #imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        app.tap("#print_list 0 #txt_print_mode");
        app.tap("批量设置");
        app.tap("全部打印日期");

        app.tap("下单");
        app.settle(1500);
        assertEquals(UploadingActivity.class, app.activity().getClass());
        // The print work is made on the server with the photos left; the upload is queued.
        String workNo = BApp.app.getAppid();
        assertTrue(app.screen(), app.screen().contains("正在上传"));
        for (int i = 0; i < 20 && !app.screen().contains("上传完成"); i++) app.settle(500);
        assertTrue(app.screen(), app.screen().contains("上传完成") && app.screen().contains("已上传 2/2 张"));
        // the stub counts the work's photos as they arrive: both once the upload is done
        assertEquals(2, server.work(workNo).get("photocount").getAsInt());

        // Each file the stub received is its row: 5寸 (1500x1050), the 留白 one with white sides, both dated.
        int blank = 0;
        for (BufferedImage print : uploaded(userId, workNo)) {
            assertEquals(1500, print.getWidth());
            assertEquals(1050, print.getHeight());
            if ((print.getRGB(3, 525) & 0xF0F0F0) == 0xF0F0F0 && (print.getRGB(1496, 525) & 0xF0F0F0) == 0xF0F0F0) blank++;
            assertTrue("no date", hasDate(print));
        }
        assertEquals(1, blank);
    }

    /** Whether the print's bottom-right corner holds the date's orange. */
    private static boolean hasDate(BufferedImage print) {
        for (int x = print.getWidth() * 3 / 4; x < print.getWidth(); x++) {
            for (int y = print.getHeight() * 7 / 8; y < print.getHeight(); y++) {
                Color c = new Color(print.getRGB(x, y));
                if (c.getRed() > 230 && Math.abs(c.getGreen() - 140) < 30 && c.getBlue() < 50) return true;
            }
        }
        return false;
    }
}
