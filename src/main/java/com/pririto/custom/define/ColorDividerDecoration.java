package com.pririto.custom.define;

import androidx.recyclerview.widget.RecyclerView;

public class ColorDividerDecoration extends RecyclerView.ItemDecoration {
}
