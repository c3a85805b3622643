package com.pririto.custom.glue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pririto.custom.activity.WelcomeDetailActivity;
import com.pririto.custom.article.CoverImageSelectActivity;
import com.pririto.custom.main.MainActivity;
import com.pririto.custom.making.MakingTest;
import com.pririto.custom.social.Launch;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * Job 43: self-update. The server publishes a newer version; the app offers it (MainActivity on the
 * first start, WelcomeActivity on later ones), downloads it, checks its MD5 and starts the install.
 * The tests share one process, in name order, as starts of the app one after another.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest extends MakingTest {

    private static byte[] apk(int seed) {
        byte[] bytes = new byte[96 * 1024];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /** The package installer's screen, once the app starts it for the downloaded file; null if it doesn't. */
    private Intent installStarted() throws Exception {
        for (int i = 0; i < 50 && app.systemScreen() == null; i++) app.settle(100);
        return app.systemScreen();
    }

    private void waitFor(String text) throws Exception {
        for (int i = 0; i < 30 && !app.screen().contains(text); i++) {
            if (app.screen().contains("同意")) app.tap("同意");
            else if (app.activity() instanceof WelcomeDetailActivity) Launch.guide(app);
            else if (app.activity() instanceof CoverImageSelectActivity) app.back();
            else app.settle(300);
        }
        assertTrue(app.screen(), app.screen().contains(text));
    }

    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void a_optionalUpdatePutOffThenAWrongMd5Refused() throws Exception {
        server.publishVersion(2, 1, apk(2), apk(-2));
        start();
        waitFor("发现新版本");
        assertTrue(app.screen(), app.screen().contains("版本 2") && app.screen().contains("立即更新"));
        app.tap("以后再说");
        assertFalse(app.screen(), app.screen().contains("发现新版本"));
        assertEquals(MainActivity.class, app.activity().getClass());

        // Back twice leaves the app; it starts again offline, so the welcome screen skips its check
        // and the main screen makes it once the network is back.
        app.back();
        app.back();
        online(false);
        app.launch();
        online(true);
        waitFor("发现新版本");
        app.tap("立即更新");
        // The file came down (b shows the same download installing) but its MD5 isn't the announced one.
        assertNull(installStarted());
        assertEquals("下载安装文件失败!", toast());
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "Update/KDCY-2.apk").exists());
    }

    @Test
    public void b_acceptedUpdateIsDownloadedCheckedAndInstalled() throws Exception {
        server.publishVersion(3, 1, apk(3), apk(3));
        app.launch();
        waitFor("立即更新");
        app.tap("立即更新");
        Intent install = installStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "Update/KDCY-3.apk");
        assertTrue(install.getData().toString(), install.getData().getPath().endsWith("/Update/KDCY-3.apk"));
        assertArrayEquals(apk(3), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void c_forcedUpdateOffersNoLater() throws Exception {
        server.publishVersion(4, 4, apk(4), apk(4));
        app.launch();
        waitFor("必须更新版本");
        assertTrue(app.screen(), app.screen().contains("退出应用") && !app.screen().contains("以后再说"));
        // The dialog can't be put away; "退出应用" ends the process (System.exit), so the test stops here.
        app.back();
        assertTrue(app.screen(), app.screen().contains("必须更新版本"));
    }

    @Test
    public void d_optionalUpdateOnALaterStartDoesNotHoldTheApp() throws Exception {
        server.publishVersion(5, 1, apk(5), apk(5));
        app.launch();
        waitFor("以后再说");
        Launch.through(app);
        assertEquals(MainActivity.class, app.activity().getClass());
    }
}
