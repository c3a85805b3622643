package com.pririto.custom.article;

public class LinkEditActivity extends com.pririto.custom.bean.BaseActivity {
}
