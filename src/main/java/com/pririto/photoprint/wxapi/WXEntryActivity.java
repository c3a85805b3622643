/*
 * Receives WeChat callbacks through the library base class, finishing instead of crashing if its
 * onCreate throws.
 */
package com.pririto.photoprint.wxapi;

import android.os.Bundle;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
        }catch (Exception e){
            finish();
        }
    }
}
