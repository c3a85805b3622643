package com.pririto.custom.video;

public class VideoListActivity extends com.pririto.custom.bean.BaseActivity {
}
