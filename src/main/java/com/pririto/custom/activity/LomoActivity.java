package com.pririto.custom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pririto.custom.define.AppConstants;
import com.pririto.custom.lomo.LomoTemplatesActivity;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PickerActivity;

/**
 * Entry of the collage ("pintu") and polaroid ("pailide") products. A polaroid starts from its
 * templates (LomoTemplatesActivity); a collage starts by picking its photos, after which the
 * picker opens the collage editor.
 */
public class LomoActivity extends Activity {

    private static final String PRODUCT_TYPE_KEY = "KEY_PRODUCT_TYPE";
    private static final String SOURCE_KEY = "INTENT_FROM";

    /** A collage takes one to nine photos. */
    private static final int COLLAGE_MIN_COUNT = 1;
    private static final int COLLAGE_MAX_COUNT = 9;

    public static void start(Context context, String productType, int source) {
        if (null == context) return;
        Intent intent = new Intent(context, LomoActivity.class);
        intent.putExtra(PRODUCT_TYPE_KEY, productType);
        intent.putExtra(SOURCE_KEY, source);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String productType = getIntent().getStringExtra(PRODUCT_TYPE_KEY);
        if (AppConstants.TYPE_PAILIDE.equals(productType)) {
            LomoTemplatesActivity.start(this);
        } else if (AppConstants.TYPE_PINTU.equals(productType)) {
            PickerActivity.startProduct(this, AppConstants.TYPE_PINTU, AppConstants.pintuProductId,
                    COLLAGE_MIN_COUNT, COLLAGE_MAX_COUNT, CustomSize.CollageSize);
        }
        finish();
        overridePendingTransition(0, 0);
    }
}
