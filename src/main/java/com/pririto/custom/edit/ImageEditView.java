package com.pririto.custom.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ImageEditView extends View {
    public ImageEditView(Context context, AttributeSet attrs) { super(context, attrs); }
    public interface ImageEditListener {}
}
