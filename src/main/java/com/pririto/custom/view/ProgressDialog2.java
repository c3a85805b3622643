package com.pririto.custom.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pririto.photoprint.R;

/**
 * A progress dialog held by the caller (the fragment-based CustomProgressDialog is for screens
 * that own a FragmentManager; both use the same layout). It shows a title, a message, a progress
 * bar and a cancel button that runs the given action and closes the dialog.
 */
public class ProgressDialog2 extends Dialog {
    private final String title;
    private final String cancelText;
    private final Runnable cancelAction;
    private int max;
    private int progress;
    private String message;
    private boolean cancelVisible = true;
    private boolean showProgress = true;

    private TextView titleView;
    private TextView messageView;
    private View spaceLine;
    private TextView cancelButton;
    private CustomProgressView progressView;

    public ProgressDialog2(Context context, int max, String title, String message, String cancelText,
                           Runnable cancelAction) {
        super(context, R.style.dialogNoTitleNoFrame);
        this.max = max > 0 ? max : 100;
        this.title = title;
        this.message = message;
        this.cancelText = cancelText;
        this.cancelAction = cancelAction;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_progress_dialog);
        titleView = findViewById(R.id.custom_dialog_title);
        messageView = findViewById(R.id.custom_dialog_text);
        spaceLine = findViewById(R.id.custom_space_line);
        cancelButton = findViewById(R.id.custom_btn_cancel);
        progressView = findViewById(R.id.custom_dialog_progress);
        cancelButton.setOnClickListener(v -> {
            dismiss();
            if (cancelAction != null) {
                cancelAction.run();
            }
        });
        updateViews();
    }

    private void updateViews() {
        if (messageView == null) {
            return;
        }
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) || TextUtils.isEmpty(title.trim()) ? View.GONE : View.VISIBLE);
        messageView.setText(message == null ? "" : message);
        cancelButton.setText(TextUtils.isEmpty(cancelText) ? getContext().getString(R.string.confirm_dialog_cancel) : cancelText);
        cancelButton.setVisibility(cancelVisible ? View.VISIBLE : View.GONE);
        spaceLine.setVisibility(cancelVisible ? View.VISIBLE : View.GONE);
        progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        progressView.setMax(max);
        progressView.setProgress(progress);
    }

    /** Sets the progress (0 to max) and the message shown with it; safe from any thread. */
    public void setProgress(int progress, String text) {
        this.progress = Math.max(0, Math.min(progress, max));
        this.message = text;
        View view = messageView;
        if (view != null) {
            view.post(this::updateViews);
        }
    }

    public void setCancelVisible(boolean visible) {
        this.cancelVisible = visible;
        updateViews();
    }

    /** Shows the progress bar (on by default); without it only the message tells the state. */
    public void setShowProgress(boolean show) {
        this.showProgress = show;
        updateViews();
    }
}
