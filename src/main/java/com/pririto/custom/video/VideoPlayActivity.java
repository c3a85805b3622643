package com.pririto.custom.video;

public class VideoPlayActivity extends com.pririto.custom.bean.BaseActivity {
}
