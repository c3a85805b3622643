/*
 * Shows a frameless confirmation dialog for a login type and reports the user's choice to the
 * hosting activity. newInstance stores the type in the arguments and onCreate reads it back.
 * onAttach takes the host as the listener only if it implements GrantListener. onCreateView wires
 * the OK and cancel views, and each calls the listener when one is present and then dismisses the
 * dialog.
 */
package com.pririto.custom.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pririto.photoprint.R;

public class GrantDialogFragment extends DialogFragment {
    /**
     * Argument key written by newInstance and read by onCreate; both must use the same key or
     * loginType stays null.
     */
    private static final String LOGIN_TYPE_KEY = "ARG_LOGIN_TYPE";
    TextView tipText;
    TextView okButton;
    ImageView cancelButton;

    private String loginType;

    private GrantListener listener;

    /**
     * Reports the stored login type, which is null when no arguments were set, and dismisses
     * whether or not a listener is attached.
     */
    private void onOkClick(View view) {
        if (listener != null) {
            listener.onGrantConfirmed(loginType);
        }
        dismiss();
    }

    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onGrantCancelled();
        }
        dismiss();
    }

    public interface GrantListener {
        void onGrantConfirmed(String loginType);

        void onGrantCancelled();
    }

    /**
     * The type goes into the arguments rather than a field so that it is restored when the
     * framework recreates the fragment.
     */
    public static GrantDialogFragment newInstance(String loginType) {
        GrantDialogFragment fragment = new GrantDialogFragment();
        Bundle args = new Bundle(1);
        args.putString(LOGIN_TYPE_KEY, loginType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement GrantListener leaves listener null, so the buttons only
        // close the dialog.
        if (context instanceof GrantListener) {
            listener = (GrantListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            loginType = args.getString(LOGIN_TYPE_KEY);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.dialogNoTitleNoFrame);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grant, container, false);
        tipText =  (TextView) view.findViewById(R.id.txt_tip);
        okButton = (TextView) view.findViewById(R.id.btn_ok);
        cancelButton =  (ImageView) view.findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(this::onOkClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        return view;
    }

    /**
     * The view references are cleared because the fragment can outlive its destroyed view
     * hierarchy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tipText = null;
        okButton = null;
        cancelButton = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host reference is dropped at detach so the listener does not hold on to the
        // activity.
        listener = null;
    }
}
