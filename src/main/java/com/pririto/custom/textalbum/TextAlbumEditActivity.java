package com.pririto.custom.textalbum;

public class TextAlbumEditActivity extends com.pririto.custom.bean.BaseActivity {
}
