/*
 * Stand-in for UMeng Share's com.umeng.socialize.weixin.view.WXCallbackActivity (not served by
 * any registry this build reaches), the activity WeChat calls back after a share or sign-in. This
 * stand-in starts neither, so there is no response to hand on: the activity closes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
