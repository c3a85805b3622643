package com.pririto.custom.edit;

public class PreviewPrintActivity extends android.app.Activity {
}
