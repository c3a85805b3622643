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

/** Job 24: prints, from the picked photos through the print preview's bulk options to the order and upload. */
public class PrintsTest extends MakingTest {

    @Test
    public void bulkOptionsThenOrderCreatesThePrintWorkAndUploads() throws Exception {
        Photos.add("Camera", 2, 1200, 900);
        signIn("13800000024");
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

        app.tap("下单");
        app.settle(1500);
        assertEquals(UploadingActivity.class, app.activity().getClass());
        // The print work is made on the server with the photos left; the upload is queued.
        assertEquals(1, server.work(BApp.app.getAppid()).get("photocount").getAsInt());
        assertTrue(app.screen(), app.screen().contains("正在上传"));
        // The 满版 photo is cut to the print's shape and sent.
        for (int i = 0; i < 20 && !app.screen().contains("上传完成"); i++) app.settle(500);
        assertTrue(app.screen(), app.screen().contains("上传完成") && app.screen().contains("已上传 1/1 张"));
    }
}
