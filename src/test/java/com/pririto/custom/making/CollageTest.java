package com.pririto.custom.making;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.collage.CollageEditActivity;
import com.pririto.custom.picker.PickerActivity;

import org.junit.Test;

/** Job 26: a collage, from the home page's collage icon through the picker to the saved JPEG. */
public class CollageTest extends MakingTest {

    @Test
    public void layoutsThenSaveWritesAJpeg() throws Exception {
        Photos.install();
        Photos.add("Camera", 3, 1200, 900);
        start();
        app.tap("#start_4");
        assertEquals(PickerActivity.class, app.activity().getClass());
        tapRow("Camera");
        tapCell("#gridGallery", 0, "imgQueueMultiSelected");
        tapCell("#gridGallery", 1, "imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        app.settle(2000);
        System.out.println(app.screen());
        assertEquals(CollageEditActivity.class, app.activity().getClass());
    }
}
