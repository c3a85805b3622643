package com.pririto.custom.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.pririto.photoprint.R;

/**
 * The follow button of a user row: "关注" while not following, "已关注" once following (any
 * state above 0). The view is selected while following, for a state-list background.
 */
public class FollowStateView extends AppCompatTextView {

    public FollowStateView(Context context) {
        this(context, null);
    }

    public FollowStateView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FollowStateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFollowState(0);
    }

    public void setFollowState(int state) {
        boolean followed = state > 0;
        setSelected(followed);
        setText(followed ? R.string.follow_state_followed : R.string.follow_state_follow);
        setTextColor(ContextCompat.getColor(getContext(), followed ? R.color.follow_text_followed : R.color.follow_text_follow));
    }
}
