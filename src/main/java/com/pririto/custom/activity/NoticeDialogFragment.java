/*
 * Shows a notice dialog with an optional image, an optional message and two buttons. newInstance
 * stores the image resource and the message in the arguments, and onCreate reads them back.
 * onCreateView inflates the layout, binds the views and hides the image or message when absent.
 * Each button reports to the host context when it implements NoticeListener and then dismisses the
 * dialog.
 */
package com.pririto.custom.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pririto.photoprint.R;

public class NoticeDialogFragment extends DialogFragment {

    private static final String resExtraKey = "EXTRA_RES";
    private static final String msgExtraKey = "EXTRA_MSG";
    private int imageRes;
    private String message;

    TextView messageText;
    ImageView tipImage;

    /**
     * Both buttons share onClick, which tells them apart by view id.
     */
    private void bindViews(View view) {
        messageText =  view.findViewById(R.id.txt_msg);
        tipImage = view.findViewById(R.id.img_tip);
        view.findViewById(R.id.button_ok).setOnClickListener(this::onClick);
        view.findViewById(R.id.button_not_show).setOnClickListener(this::onClick);
    }

    public NoticeDialogFragment() {
    }

    public interface NoticeListener {
        void onOkClicked();

        void onNotShowAgain();
    }

    /**
     * Comes only from the host context in onAttach, because there is no setter; a host that does
     * not implement NoticeListener gets no callbacks.
     */
    private NoticeListener listener;

    /**
     * Both values go into the arguments so they are restored when the system recreates the
     * fragment; a res of 0 means no image.
     */
    public static NoticeDialogFragment newInstance(int res, String message) {
        NoticeDialogFragment fragment = new NoticeDialogFragment();
        Bundle args = new Bundle(2);
        args.putInt(resExtraKey, res);
        args.putString(msgExtraKey, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each button notifies the listener if present and then dismisses; any other view does
     * nothing.
     */
    private void onClick(View v) {
        if (v.getId() == R.id.button_ok) {
            if (listener != null) {
                listener.onOkClicked();
            }
            dismiss();
        } else if (v.getId() == R.id.button_not_show) {
            if (listener != null) {
                listener.onNotShowAgain();
            }
            dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement NoticeListener leaves listener as it was, which is
        // null on first attach and after onDetach.
        if (context instanceof NoticeListener) {
            this.listener = (NoticeListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, imageRes stays 0 and message stays null, so onCreateView hides both
        // views.
        if (getArguments() != null) {
            this.imageRes = getArguments().getInt(resExtraKey);
            this.message = getArguments().getString(msgExtraKey);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 自定义对话框
        return new Dialog(getActivity(), R.style.dialogNoTitleNoFrame);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_notice, container, false);
        bindViews(view);
        // A non-zero id is shown, and 0 hides the image view.
        if (imageRes != 0) {
            try {
                tipImage.setImageResource(imageRes);
                tipImage.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
        } else {
            tipImage.setVisibility(View.GONE);
        }
        // An empty or null message hides the text view with GONE, so it takes no space in the
        // layout.
        if (!TextUtils.isEmpty(message)) {
            messageText.setText(message);
            messageText.setVisibility(View.VISIBLE);
        } else {
            messageText.setText("");
            messageText.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Clears the host reference taken in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }
}
