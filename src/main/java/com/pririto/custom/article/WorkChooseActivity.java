package com.pririto.custom.article;

public class WorkChooseActivity extends com.pririto.custom.bean.BaseActivity {
}
