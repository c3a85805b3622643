package com.pririto.custom.article;

public class SimilarWorkEditActivity extends com.pririto.custom.bean.BaseActivity {
}
