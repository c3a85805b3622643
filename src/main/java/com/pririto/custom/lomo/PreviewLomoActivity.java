package com.pririto.custom.lomo;

public class PreviewLomoActivity extends android.app.Activity {
}
