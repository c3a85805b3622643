/*
 * Shows a message with cancel and confirm buttons and reports the choice to a
 * ConfirmDialogListener. The chained setters store the optional parts in fields: title, icon,
 * footer, button colours, and message size and gravity. updateViews copies those fields to the
 * views. It does nothing until onCreate has found the views, and onCreate then runs it once, so
 * setters work before or after show. Back-key and outside-touch cancels reach onCancel through the
 * cancel listener set in the constructor.
 */
package com.pririto.custom.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pririto.photoprint.R;

/**
 * A two-button question dialog: an optional title and picture, the message, an optional footer
 * line, then a cancel and a confirm button. Either button, or cancelling the dialog, tells the
 * listener and closes it.
 */
public class ConfirmDialog extends Dialog {

    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * message and the button texts are fixed at construction. An empty button text falls back to
     * the default string resources in updateViews.
     */
    private final CharSequence message;
    private final String cancelText;
    private final String confirmText;
    private final ConfirmDialogListener listener;

    private CharSequence title;
    private CharSequence footerText;
    private int iconResId;
    private boolean highlightCancel;
    private boolean highlightConfirm = true;
    /**
     * A size of 0 and gravities of -1 leave the layout's own values in place.
     */
    private int messageTextSize;
    private int messageGravity = -1;
    private int messageLayoutGravity = -1;

    private TextView titleView;
    private ImageView iconView;
    private TextView messageView;
    private TextView footerView;
    private TextView cancelButton;
    private TextView confirmButton;

    public ConfirmDialog(Context context, CharSequence message, ConfirmDialogListener listener) {
        this(context, message, context.getString(R.string.confirm_dialog_cancel),
                context.getString(R.string.confirm_dialog_ok), listener);
    }

    /**
     * Cancelling by an outside touch is on by default; setCancelOptions can change it.
     */
    public ConfirmDialog(Context context, CharSequence message, String cancelText, String confirmText,
                         ConfirmDialogListener listener) {
        super(context, R.style.dialogNoTitleNoFrame);
        this.message = message;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.listener = listener;
        setCanceledOnTouchOutside(true);
        // Set through super so back-key and outside-touch cancels reach the listener. A later
        // setOnCancelListener call replaces it, and onCancel would then stop firing for those
        // cancels.
        super.setOnCancelListener(dialog -> {
            if (this.listener != null) {
                this.listener.onCancel();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        titleView = findViewById(R.id.confirm_title);
        iconView = findViewById(R.id.confirm_icon);
        messageView = findViewById(R.id.confirm_message);
        footerView = findViewById(R.id.confirm_footer);
        cancelButton = findViewById(R.id.confirm_cancel);
        confirmButton = findViewById(R.id.confirm_ok);

        // The buttons dismiss rather than cancel, so the cancel listener doesn't also fire and
        // onCancel is called once.
        cancelButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        });
        confirmButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
        });
        updateViews();
    }

    private void updateViews() {
        // messageView is null before onCreate, so setters called earlier only store their values,
        // and onCreate applies them.
        if (messageView == null) {
            return;
        }
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        if (iconResId != 0) {
            iconView.setImageResource(iconResId);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
        messageView.setText(message);
        if (messageTextSize > 0) {
            // The size is in raw pixels, so the user's font scale isn't applied.
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
        }
        if (messageGravity >= 0) {
            messageView.setGravity(messageGravity);
        }
        if (messageLayoutGravity >= 0) {
            // The cast requires the message view's parent in dialog_confirm to be a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) messageView.getLayoutParams();
            lp.gravity = messageLayoutGravity;
            messageView.setLayoutParams(lp);
        }
        footerView.setText(footerText);
        footerView.setVisibility(TextUtils.isEmpty(footerText) ? View.GONE : View.VISIBLE);
        cancelButton.setText(TextUtils.isEmpty(cancelText) ? getContext().getString(R.string.confirm_dialog_cancel) : cancelText);
        confirmButton.setText(TextUtils.isEmpty(confirmText) ? getContext().getString(R.string.confirm_dialog_ok) : confirmText);
        cancelButton.setTextColor(ContextCompat.getColor(getContext(),
                highlightCancel ? R.color.dialog_button_highlight : R.color.dialog_button_normal));
        confirmButton.setTextColor(ContextCompat.getColor(getContext(),
                highlightConfirm ? R.color.dialog_button_highlight : R.color.dialog_button_normal));
    }

    /**
     * Stores the title and refreshes the views; an empty title hides the title view.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        updateViews();
    }

    /** A picture shown above the message. */
    public ConfirmDialog setIcon(int resId) {
        this.iconResId = resId;
        updateViews();
        return this;
    }

    /** A small line under the message. */
    public ConfirmDialog setFooterText(CharSequence text) {
        this.footerText = text;
        updateViews();
        return this;
    }

    /** Which buttons are drawn in the accent colour; by default only the confirm button. */
    public ConfirmDialog setHighlight(boolean cancel, boolean confirm) {
        this.highlightCancel = cancel;
        this.highlightConfirm = confirm;
        updateViews();
        return this;
    }

    public ConfirmDialog setMessageTextSize(int px) {
        this.messageTextSize = px;
        updateViews();
        return this;
    }

    /**
     * @param textGravity   gravity of the text inside the message view
     * @param layoutGravity gravity of the message view inside the dialog
     */
    public ConfirmDialog setMessageGravity(int textGravity, int layoutGravity) {
        this.messageGravity = textGravity;
        this.messageLayoutGravity = layoutGravity;
        updateViews();
        return this;
    }

    /**
     * Overrides the constructor's default of cancelling on an outside touch.
     */
    public ConfirmDialog setCancelOptions(boolean canceledOnTouchOutside, boolean cancelable) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        return this;
    }
}
