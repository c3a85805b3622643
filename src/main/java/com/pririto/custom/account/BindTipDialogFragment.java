/*
 * Shows a frameless dialog that asks the user to bind either a WeChat account or a phone, and
 * reports a confirm tap to the host Context if it implements BindTipListener. The mode travels
 * through the fragment arguments: newInstance stores it, onCreate reads it into bindMode,
 * onCreateView picks the wording from it, and dispatchConfirm picks the callback from it. The
 * listener is set in onAttach and cleared in onDetach, so callbacks go only to a host that is
 * currently attached.
 */
package com.pririto.custom.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pririto.photoprint.R;

public class BindTipDialogFragment extends DialogFragment {
    public interface BindTipListener {
        // 绑定手机
        void onPhoneBindClicked();

        // 微信绑定
        void onWechatBindClicked();
    }

    private static final String EXTRA_BIND_MODE = "EXTRA_BIND_MODE";

    public static final int MODE_BIND_WECHAT = 1;
    public static final int MODE_BIND_PHONE = 2;

    private int bindMode;
    private BindTipListener listener;

    /**
     * A mode matching neither constant calls no callback, and a host that does not implement
     * BindTipListener gets nothing either; the dialog still closes in both cases.
     */
    private void dispatchConfirm() {
        if (MODE_BIND_WECHAT == bindMode) {
            if (listener != null) {
                listener.onWechatBindClicked();
            }
        } else if (MODE_BIND_PHONE == bindMode) {
            if (listener != null) {
                listener.onPhoneBindClicked();
            }
        }
    }

    TextView contentView;
    TextView okButton;

    private void initViews(View rootView) {
        contentView = rootView.findViewById(R.id.contentView);

        okButton = rootView.findViewById(R.id.button_ok);
        okButton.setOnClickListener(this::onClick);
        rootView.findViewById(R.id.button_cancel).setOnClickListener(this::onClick);
    }

    /**
     * Putting the mode in the arguments Bundle instead of a field lets it survive when the
     * framework recreates the fragment, since arguments are restored with it.
     */
    public static BindTipDialogFragment newInstance(int bindMode) {
        BindTipDialogFragment f = new BindTipDialogFragment();
        Bundle args = new Bundle(1);
        args.putInt(EXTRA_BIND_MODE, bindMode);
        f.setArguments(args);
        return f;
    }

    private void onClick(View view) {
        int id = view.getId();
        if (id == R.id.button_ok) {
            // The callback runs before dismiss, so the host handles the choice while the fragment
            // is still attached and listener is still set.
            dispatchConfirm();
            dismiss();
        } else if (id == R.id.button_cancel) {
            dismiss();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof BindTipListener) {
            this.listener = (BindTipListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.bindMode = getArguments().getInt(EXTRA_BIND_MODE);
        }
    }

    public BindTipDialogFragment() {
        super();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        return new Dialog(context, R.style.dialogNoTitleNoFrame);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bind_tip, container, false);
        initViews(v);
        if (MODE_BIND_WECHAT == bindMode) {
            contentView.setText("为了确保手机和微信账号互通\n请尽快绑定微信");
            okButton.setText("绑定微信");
        } else {
            contentView.setText("为了确保手机和微信账号互通\n请尽快绑定手机");
            okButton.setText("绑定手机");
        }
        return v;
    }

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();
    }
}
