package com.pririto.custom.making;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.edit.PreviewPrintActivity;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.host.Photos;

import org.junit.Test;

/** Job 23: the photo picker, opened from the print product's "开始制作". */
public class PickerTest extends MakingTest {

    @Test
    public void picksPhotosFromAFolderAndGoesOnToThePrintPreview() throws Exception {
        Photos.add("Camera", 3, 1200, 900);
        Photos.add("Small", 1, 320, 240);
        start();
        app.tap("#start_1");
        app.tap("6寸");
        app.tap("开始制作");
        allow();
        assertEquals(PickerActivity.class, app.activity().getClass());
        String folders = app.screen();
        assertTrue(folders, folders.contains("Camera") && folders.contains("3张照片") && folders.contains("Small"));

        // A photo too small for a six-inch print (its size in pixels from the product) is refused.
        app.tap("Small");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        assertEquals("像素不足,不能冲印,请选择小尺寸相纸", toast());
        app.tap("#btn_titlebar_back");

        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.tap("#gridGallery 1 #imgQueueMultiSelected");
        assertTrue(app.screen(), app.screen().contains("再选择118张"));

        // A tap on the photo itself opens the detail pager, on the first photo with no page change.
        app.tap("#gridGallery 0");
        assertTrue(app.screen(), app.screen().contains("1/3") && app.screen().contains("已选2张"));
        app.tap("返回");
        app.tap("#gridGallery 2");
        assertTrue(app.screen(), app.screen().contains("3/3") && app.screen().contains("已选2张"));
        app.tap("返回");

        app.tap("#btn_titlebar_next");
        assertEquals(PreviewPrintActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("共2张"));
    }
}
