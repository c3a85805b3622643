/*
 * Shows a frameless dialog with a single OK button, built in onCreateDialog with a no-title style.
 * When the hosting Activity implements SuccessDialogListener, it is told each time the dialog is
 * dismissed.
 */
package com.pririto.custom.social;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pririto.photoprint.R;

/**
 * 成功提示对话框
 */
public class SuccessDialogFragment extends DialogFragment {
    private SuccessDialogListener listener;

    public static SuccessDialogFragment newInstance() {
        return new SuccessDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken only from the host Context; otherwise dismissals go unreported.
        if (context instanceof SuccessDialogListener) {
            listener = (SuccessDialogListener) context;
        } else {
            listener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_success_dialog, container, false);
        bindButtons(rootView);
        return rootView;
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach, so a dismiss callback that arrives after detaching finds
        // no host to call.
        listener = null;
        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title, no-frame style makes the inflated layout the whole visible dialog.
        return new Dialog(getActivity(), R.style.dialogNoTitleNoFrame);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onDismiss runs for the OK button and for any other way the dialog closes, so the
        // listener hears of every close.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    private void bindButtons(View rootView) {
        rootView.findViewById(R.id.btn_ok).setOnClickListener(this::onClick);
    }

    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_ok) {
            dismiss();
        }
    }

    /**
     * 对话框监听
     */
    public interface SuccessDialogListener {

        /**
         * 对话框关闭后回调
         */
        void onDismissed();
    }
}
