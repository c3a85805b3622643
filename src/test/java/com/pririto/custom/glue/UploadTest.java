package com.pririto.custom.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.google.gson.JsonObject;
import com.pririto.custom.account.SignIn;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.making.MakingTest;
import com.pririto.custom.upload.UploadService;
import com.pririto.custom.upload.UploadingActivity;
import com.pririto.host.Photos;
import com.pririto.photoprint.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 39: a print order's photos are uploaded by UploadService, with progress, the mobile-data gate, retry and cancel. */
public class UploadTest extends MakingTest {

    /** From the start (with the mobile-data setting switched off in the settings if asked): two photos made into a print order. */
    private String orderPrints(String phone, boolean mobileDataOff) throws Exception {
        Photos.add("Camera", 2, 1200, 900);
        SignIn.as(app, server, phone);
        if (mobileDataOff) {
            app.tap("#setting_view");
            app.tap("#network_setting");
            app.back();
        }
        app.tap("#tab_indicator_0");
        app.tap("#start_1");
        app.tap("开始制作");
        allow();
        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.tap("#gridGallery 1 #imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        app.tap("下单");
        app.settle(1500);
        assertEquals(UploadingActivity.class, app.activity().getClass());
        return BApp.app.getAppid();
    }

    /** The active network becomes TYPE (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE), and the system says so. */
    private void network(int type) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(type == ConnectivityManager.TYPE_WIFI ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.settle(1000);
    }

    /** The upload service's notification, as the person sees it. */
    private String notice() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(R.string.uploading);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The upload service, bound as the app's screens bind it. */
    private UploadService service() throws Exception {
        UploadService[] bound = {null};
        Context context = RuntimeEnvironment.getApplication();
        context.bindService(new Intent(context, UploadService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((UploadService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        app.settle(100);
        return bound[0];
    }

    private void waitFor(String text) throws Exception {
        for (int i = 0; i < 60 && !app.screen().contains(text); i++) app.settle(250);
        assertTrue(app.screen(), app.screen().contains(text));
    }

    @Test
    public void printOrderIsUploadedAndAFailedPhotoRetried() throws Exception {
        // The stub answers the first photo's upload with an error; the service tries it again.
        server.failNext("api/service/uploadorderimage", 1);
        String workNo = orderPrints("13800000391", false);
        waitFor("上传完成");
        assertTrue(app.screen(), app.screen().contains("已上传 2/2 张"));
        // Both photos reached the stub, and the uploaded print work became an order to pay.
        JsonObject work = server.work(workNo);
        assertEquals(2, work.getAsJsonArray("_photos").size());
        assertEquals(1, work.get("status").getAsInt());
        assertEquals(1, server.order(work.get("_orderno").getAsString()).get("status").getAsInt());
    }

    @Test
    public void mobileDataSwitchedOffWaitsAndAsksUntilWifi() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        String workNo = orderPrints("13800000392", true);
        app.settle(1000);
        assertEquals("当前非WiFi网络，是否继续上传?", notice());
        assertTrue(app.screen(), app.screen().contains("正在上传图片"));
        assertEquals(0, server.work(workNo).getAsJsonArray("_photos").size());

        network(ConnectivityManager.TYPE_WIFI);
        waitFor("上传完成");
        assertEquals(2, server.work(workNo).getAsJsonArray("_photos").size());
    }

    @Test
    public void uploadWaitingAtTheGateIsCancelled() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        String workNo = orderPrints("13800000393", true);
        app.settle(1000);
        assertEquals("当前非WiFi网络，是否继续上传?", notice());
        // Nothing in the app's screens calls cancelApp for a print; the service's own entry is used.
        UploadService service = service();
        service.cancelApp(workNo);
        waitFor("已暂停上传");
        assertEquals("3008", service.getApp(null, workNo, 0).getStatus());
        assertEquals(0, server.work(workNo).getAsJsonArray("_photos").size());
    }
}
