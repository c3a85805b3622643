package com.pririto.custom.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pririto.custom.JobTest;
import com.pririto.custom.shop.ShopPath;
import com.pririto.photoprint.wxapi.WXEntryActivity;
import com.pririto.photoprint.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;

/** Job 44: WeChat's callbacks: the pay result screen shows an error, closes on a cancel; the share/login entry closes. */
public class WeChatCallbackTest extends JobTest {

    @Test
    public void payResultsAreShownOrClose() throws Exception {
        ShopPath.startSignedIn(app, server, "13800000044");
        // WeChat opens its pay entry with its answer, which its SDK hands to onResp.
        app.activity().startActivity(new Intent(app.activity(), WXPayEntryActivity.class));
        app.settle(500);
        WXPayEntryActivity entry = (WXPayEntryActivity) app.activity();
        entry.onResp(payResp(-1, "签名错误"));
        app.settle(300);
        assertEquals("支付出错:签名错误", ShopPath.text(app, "#show_text"));
        entry.onResp(payResp(-2, null));
        app.settle(300);
        assertTrue(entry.isFinishing());

        app.activity().startActivity(new Intent(app.activity(), WXEntryActivity.class));
        app.settle(500);
        assertTrue(!(app.activity() instanceof WXEntryActivity));
    }

    private static PayResp payResp(int code, String text) {
        PayResp resp = new PayResp();
        resp.errCode = code;
        resp.errStr = text;
        return resp;
    }
}
