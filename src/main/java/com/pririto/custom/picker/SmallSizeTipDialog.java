/*
 * Shows a frameless confirm-or-cancel dialog about small photos, with a main message and an
 * optional highlighted message. newInstance puts both strings into the fragment's arguments so
 * they survive re-creation, onCreate reads them back, and onCreateView places them in the layout.
 * The buttons report to the host only when it implements TipListener, and the dialog never
 * dismisses itself, so closing it is left to the listener.
 */
package com.pririto.custom.picker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pririto.photoprint.R;

/**
 * 小尺寸照片的选择提示对话框
 */
public class SmallSizeTipDialog extends DialogFragment {

    public interface TipListener {
        void onConfirm();
        void onCancel();
    }

    private static final String KEY_MSG = "EXTRA_MSG";
    private static final String KEY_ACCENT_MSG = "EXTRA_ACCENT_MSG";

    private String message;
    private String accentMessage;

    TextView selectTipText;
    TextView unselectTipText;

    private TipListener listener;

    private void bindViews(View root){
        selectTipText= (TextView) root.findViewById(R.id.photoSmallSelectTipShowText);
        unselectTipText= (TextView) root.findViewById(R.id.photoSmallUnSelectTipShow);

        root.findViewById(R.id.photoSmallSelectTipOK).setOnClickListener(this::onClick);
        root.findViewById(R.id.photoSmallSelectTipNo).setOnClickListener(this::onClick);
    }

    public static SmallSizeTipDialog newInstance(String msg, String accentMsg) {
        SmallSizeTipDialog fragment = new SmallSizeTipDialog();
        Bundle args = new Bundle( 2);
        args.putString(KEY_MSG, msg);
        args.putString(KEY_ACCENT_MSG, accentMsg);

        fragment.setArguments(args);
        return fragment;
    }

    private void onClick(View v){
        int id = v.getId();
        if(id == R.id.photoSmallSelectTipOK){
            if (listener != null) {
                listener.onConfirm();
            }
        }
        else if(id == R.id.photoSmallSelectTipNo){
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is taken from the host on each attach and cleared on detach. If the host
        // does not implement TipListener, clicks do nothing.
        if (context instanceof TipListener) {
            listener = (TipListener) context;
        }
        else{
            listener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            message = getArguments().getString(KEY_MSG);
            accentMessage = getArguments().getString(KEY_ACCENT_MSG);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.dialogNoTitleNoFrame);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_small_size_tips, container, false);

        bindViews(view);

        // An empty message keeps the layout's default text. An empty highlighted message hides its
        // view completely.
        if (!TextUtils.isEmpty(message)) {
            selectTipText.setText(message);
        }
        if (!TextUtils.isEmpty(accentMessage)) {
            unselectTipText.setText(accentMessage);
            unselectTipText.setVisibility(View.VISIBLE);
        } else {
            unselectTipText.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops a detached dialog from calling into a host that is going
        // away.
        listener = null;
    }
}
