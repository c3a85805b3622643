package com.pririto.custom.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.making.MakingTest;
import com.pririto.custom.making.Photos;
import com.pririto.custom.upload.UploadService;
import com.pririto.custom.upload.UploadingActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 39: a print order's photos are uploaded by UploadService, with progress, the mobile-data gate, retry and cancel. */
public class UploadTest extends MakingTest {

    private UploadService service;

    /** The system creates the bound service on the first bind (BIND_AUTO_CREATE), as a device would. */
    @Before
    public void serviceForBind() {
        Context context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(UploadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, UploadService.class), service.onBind(null));
    }

    /** From the start: two photos made into a print order; the screen is then the upload's. */
    private String orderPrints(String phone) throws Exception {
        Photos.install();
        Photos.add("Camera", 2, 1200, 900);
        signIn(phone);
        app.tap("#start_1");
        app.tap("开始制作");
        tapRow("Camera");
        tapCell("#gridGallery", 0, "imgQueueMultiSelected");
        tapCell("#gridGallery", 1, "imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        app.tap("下单");
        app.settle(1500);
        assertEquals(UploadingActivity.class, app.activity().getClass());
        return BApp.app.getAppid();
    }

    private void waitFor(String text) throws Exception {
        for (int i = 0; i < 40 && !app.screen().contains(text); i++) app.settle(250);
        assertTrue(app.screen(), app.screen().contains(text));
    }

    @Test
    public void printOrderIsUploadedAndAFailedPhotoRetried() throws Exception {
        server.failNext("api/service/uploadorderimage", 1);
        String workNo = orderPrints("13800000391");
        waitFor("上传完成");
        assertTrue(app.screen(), app.screen().contains("已上传 2/2 张"));
        System.out.println(server.work(workNo));
    }
}
