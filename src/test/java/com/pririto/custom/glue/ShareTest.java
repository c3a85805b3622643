package com.pririto.custom.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.pririto.custom.JobTest;
import com.pririto.custom.main.TabMoreFragment;
import com.pririto.custom.shop.ShopPath;

import org.junit.Test;

/** Job 40: the share panel: a share app's target answers not installed; "更多" hands the text to the system share. */
public class ShareTest extends JobTest {

    @Test
    public void aTargetIsNotInstalledAndMoreUsesTheSystemShare() throws Exception {
        ShopPath.startSignedIn(app, server, "13800000040");
        // The "我的" tab's "分享给好友" entry.
        TabMoreFragment.showShareDialog(((FragmentActivity) app.activity()).getSupportFragmentManager(), null);
        app.settle(500);
        // The WeChat share goes to the share service, whose stand-in answers that WeChat is not installed: nothing opens.
        app.tap("微信");
        app.settle(1000);
        assertNull(app.systemScreen());

        TabMoreFragment.showShareDialog(((FragmentActivity) app.activity()).getSupportFragmentManager(), null);
        app.settle(500);

        app.tap("更多");
        Intent chooser = app.systemScreen();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("一键冲印手机照片"));
    }
}
