package com.pririto.custom.album;

public class TagSearchActivity extends com.pririto.custom.bean.BaseActivity {
}
