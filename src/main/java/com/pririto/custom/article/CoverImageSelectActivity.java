package com.pririto.custom.article;

public class CoverImageSelectActivity extends com.pririto.custom.bean.BaseActivity {
}
