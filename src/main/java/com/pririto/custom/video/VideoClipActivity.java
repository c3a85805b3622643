package com.pririto.custom.video;

public class VideoClipActivity extends com.pririto.custom.bean.BaseActivity {
}
