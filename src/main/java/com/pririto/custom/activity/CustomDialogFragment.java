/*
 * Shows a configurable confirm dialog. Static show helpers pack title, messages, button texts,
 * accents, gravity, image and two extra strings into the fragment's arguments through
 * buildInstance, and onCreate reads them back. onCreateView inflates the layout, caches the views
 * and calls updateViews to apply that state. A button click goes to the listener set by the
 * helper, or else to the host context if it implements OnDialogButtonListener, passing the two
 * extra strings, and then dismisses the dialog. Every helper shows nothing and returns false or
 * null once the FragmentManager has saved its state.
 */
package com.pririto.custom.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pririto.photoprint.R;

public class CustomDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Taken from the host context in onAttach and cleared in onDetach; it is used only when
     * buttonListener is null.
     */
    @Nullable
    private OnDialogButtonListener contextListener;
    /**
     * Set by the show helpers or setButtonListener and preferred over contextListener. It lives
     * only in this field, so a fragment recreated from its arguments starts with it null and falls
     * back to the host context.
     */
    @Nullable
    private OnDialogButtonListener buttonListener;
    @Nullable
    private OnThirdMessageListener thirdMessageListener;

    /**
     * Keys written by buildInstance and read in onCreate. The third-message key is written
     * separately by showWithThirdMessage as a CharSequence.
     */
    private static final String titleArgKey = "ARG_TITLE";
    private static final String messageArgKey = "ARG_MESSAGE";
    private static final String secondMessageArgKey = "ARG_SECOND_MESSAGE";
    private static final String thirdMessageArgKey = "ARG_THIRD_MESSAGE";
    private static final String cancelTextArgKey = "ARG_CANCEL_TEXT";
    private static final String okTextArgKey = "ARG_OK_TEXT";
    private static final String messageFontSizeArgKey = "ARG_MESSAGE_FONT_SIZE";
    private static final String primaryGravityArgKey = "ARG_PRIMARY_GRAVITY";
    private static final String secondaryGravityArgKey = "ARG_SECONDARY_GRAVITY";
    private static final String imageResArgKey = "ARG_IMAGE_RES";
    private static final String accentOkArgKey = "ARG_ACCENT_OK";
    private static final String accentCancelArgKey = "ARG_ACCENT_CANCEL";
    private static final String hideCancelButtonArgKey = "ARG_HIDE_CANCEL_BUTTON";
    private static final String extraData1ArgKey = "ARG_EXTRA_DATA1";
    private static final String extraData2ArgKey = "ARG_EXTRA_DATA2";

    private String title;
    private CharSequence message;
    private CharSequence secondMessage;
    private CharSequence thirdMessage;
    private String cancelText;
    private String okText;
    /**
     * These initial values only matter when there are no arguments; otherwise onCreate overwrites
     * them with the same defaults as fallbacks.
     */
    private boolean accentOk = true;
    private boolean accentCancel = false;
    private boolean hideCancelButton = false;

    private int imageRes;
    private int primaryGravity = Gravity.CENTER;
    private int secondaryGravity = Gravity.CENTER;
    /**
     * Never read from arguments or reassigned, so the third message is always right-aligned.
     */
    private int thirdGravity = Gravity.RIGHT;

    /**
     * Pixel size applied only when positive; 0 keeps the layout's text size.
     */
    private int messageFontSize;

    private View headView;
    private TextView titleView;
    private TextView messageText;
    private TextView secondMessageText;
    private TextView thirdMessageText;
    private TextView okButton;
    private TextView cancelButton;
    private View buttonLine;
    private ImageView imageView;

    /**
     * Passed back unchanged to every listener callback, so a listener can see which data this
     * dialog was shown with; only showWithExtras supplies non-null values.
     */
    private String extraData1;
    private String extraData2;

    /**
     * Both callbacks receive extraData1 and extraData2. onCancelClicked fires for the cancel
     * button and also from onCancel when the dialog is cancelled by back press or an outside
     * touch.
     */
    public interface OnDialogButtonListener {
        void onOkClicked(@Nullable String data1, @Nullable String data2);
        void onCancelClicked(@Nullable String data1, @Nullable String data2);
    }

    /**
     * Set only through setThirdMessageListener; it receives the same two extra strings as the
     * button listener.
     */
    public interface OnThirdMessageListener {
        void onThirdMessageClicked(String data1, String data2);
    }

    /**
     * Shows a title, a message and two buttons with caller-chosen accents. It returns false when
     * state is already saved, because show commits a fragment transaction, which is not allowed
     * after that point.
     */
    public static boolean showWithCancelAndOk(@NonNull FragmentManager fm, String title, String message, String cancelText,
                                              boolean accentCancel, String okText, boolean accentOk) {
        boolean isStateLoss = fm.isStateSaved();
        if (isStateLoss) return false;
        DialogFragment fragment = buildInstance(title, message, null, cancelText, accentCancel, false, okText, accentOk, 0,
                Gravity.CENTER, Gravity.CENTER, 0, null, null);
        fragment.setStyle(STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(fm, CustomDialogFragment.class.getName());
        return true;
    }

    /**
     * No button texts are passed, so updateViews falls back to the built-in ok and cancel labels;
     * hideCancelButton true leaves only the ok button.
     */
    public static boolean showMessageHideCancel(@NonNull FragmentManager fm, String title, String message, boolean hideCancelButton) {
        boolean isStateLoss = fm.isStateSaved();
        if (isStateLoss) return false;
        DialogFragment fragment = buildInstance(title, message, null, null, false, hideCancelButton, null, true, 0,
                Gravity.CENTER, Gravity.CENTER, 0, null, null);
        fragment.setStyle(STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(fm, CustomDialogFragment.class.getName());
        return true;
    }

    /**
     * The only helper that fills extraData1 and extraData2. No listener is set, so clicks reach
     * the host only if its context implements OnDialogButtonListener.
     */
    public static boolean showWithExtras(@NonNull FragmentManager fm, String message, String cancelText, String okText, String data1, String data2) {
        boolean isStateLoss = fm.isStateSaved();
        if (isStateLoss) return false;
        DialogFragment fragment = buildInstance(null, message, null, cancelText, false, false, okText, true,
                0, Gravity.CENTER, Gravity.CENTER, 0, data1, data2);
        fragment.setStyle(STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(fm, CustomDialogFragment.class.getName());
        return true;
    }

    /**
     * Copies the fields into the views. It returns early while messageText is null, which is the
     * case before onCreateView has run. An empty title hides the whole head view. Empty second or
     * third messages hide their views, empty button texts use built-in labels, and an imageRes of
     * 0 or less clears and hides the image.
     */
    private void updateViews() {
        if (messageText == null) return;
        if (TextUtils.isEmpty(title)) {
            headView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            headView.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(message)) {
            messageText.setText("");
        } else {
            messageText.setText(message);
        }
        if (messageFontSize > 0) {
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageFontSize);
        }
        if (primaryGravity != messageText.getGravity()) {
            messageText.setGravity(primaryGravity);
        }
        if (secondMessageText != null) {
            if (secondaryGravity != secondMessageText.getGravity()) {
                secondMessageText.setGravity(secondaryGravity);
            }
            if (TextUtils.isEmpty(secondMessage)) {
                secondMessageText.setVisibility(View.GONE);
            } else {
                secondMessageText.setText(secondMessage);
                secondMessageText.setVisibility(View.VISIBLE);
            }
        }

        if (thirdMessageText != null) {
            if (thirdGravity != thirdMessageText.getGravity()) {
                thirdMessageText.setGravity(thirdGravity);
            }
            if (TextUtils.isEmpty(thirdMessage)) {
                thirdMessageText.setVisibility(View.GONE);
            } else {
                thirdMessageText.setText(thirdMessage);
                thirdMessageText.setVisibility(View.VISIBLE);
            }
        }

        if (!TextUtils.isEmpty(okText)) {
            okButton.setText(okText);
        } else {
            okButton.setText("确定");
        }

        // Hiding also removes the divider line. Nothing here makes either view visible again, so
        // when the flag is false the layout's own visibility applies.
        if (hideCancelButton) {
            buttonLine.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        } else {
            cancelButton.setText("取消");
        }

        // The accent flags map to each button's selected state; this re-applies what onCreateView
        // already set.
        cancelButton.setSelected(accentCancel);
        okButton.setSelected(accentOk);
        if (imageRes <= 0) {
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageResource(imageRes);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A message-only dialog with default labels and no listener.
     */
    private static CustomDialogFragment createMessageInstance(String message) {
        return buildInstance(null, message, null, null, false, false, null, true,
                0, Gravity.CENTER, Gravity.CENTER, 0, null, null);
    }

    /**
     * Builds a message dialog with the given button texts without showing it.
     */
    private static CustomDialogFragment createInstance(String message, String cancelText, String okText) {
        return buildInstance(null, message, null, cancelText, false, false, okText, true,
                0, Gravity.CENTER, Gravity.CENTER, 0, null, null);
    }

    private static CustomDialogFragment newBundledInstance(String title, String message, String secondMessage, String tvThird, String cancelText, boolean accentCancel, boolean hideCancelButton, String okText, boolean accentOk,
                                                           int messageFontSize, int gravity, int gravitySecond, int iconRes, String data1, String data2) {
        Bundle args = new Bundle();
        args.putString(titleArgKey, title);
        args.putString(messageArgKey, message);
        args.putString(secondMessageArgKey, secondMessage);
        args.putString(cancelTextArgKey, cancelText);
        args.putBoolean(accentCancelArgKey, accentCancel);
        args.putBoolean(hideCancelButtonArgKey, hideCancelButton);
        args.putString(okTextArgKey, okText);
        args.putBoolean(accentOkArgKey, accentOk);
        args.putInt(messageFontSizeArgKey, messageFontSize);
        args.putInt(primaryGravityArgKey, gravity);
        args.putInt(secondaryGravityArgKey, gravitySecond);
        args.putInt(imageResArgKey, iconRes);
        args.putString(extraData1ArgKey, data1);
        args.putString(extraData2ArgKey, data2);

        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every show helper goes through here. The values go into the arguments Bundle rather than
     * fields so that onCreate can read them back after the system recreates the fragment. Null
     * strings are stored as null, and onCreate's getString defaults turn them into empty text.
     */
    private static CustomDialogFragment buildInstance(String title, String message, String secondMessage, String cancelText, boolean accentCancel,
                                                      boolean hideCancelButton, String okText, boolean accentOk,
                                                      int messageFontSize, int gravity, int gravitySecond,
                                                      int iconRes, String data1, String data2) {
        Bundle args = new Bundle();
        args.putString(titleArgKey, title);
        args.putString(messageArgKey, message);
        args.putString(secondMessageArgKey, secondMessage);
        args.putString(cancelTextArgKey, cancelText);
        args.putBoolean(accentCancelArgKey, accentCancel);
        args.putBoolean(hideCancelButtonArgKey, hideCancelButton);
        args.putString(okTextArgKey, okText);
        args.putBoolean(accentOkArgKey, accentOk);
        args.putInt(messageFontSizeArgKey, messageFontSize);
        args.putInt(primaryGravityArgKey, gravity);
        args.putInt(secondaryGravityArgKey, gravitySecond);
        args.putInt(imageResArgKey, iconRes);
        args.putString(extraData1ArgKey, data1);
        args.putString(extraData2ArgKey, data2);

        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the shown fragment so the caller can keep a handle, or null when state is saved.
     * cancelable false blocks back-press and outside-touch cancellation, leaving only the buttons
     * to close it.
     */
    public static CustomDialogFragment showWithListener(@NonNull FragmentManager fm, String title, String message, String okText, String cancelText, boolean hideCancelButton, boolean cancelable, OnDialogButtonListener listener) {
        boolean isStateLoss = fm.isStateSaved();
        if (isStateLoss) return null;
        CustomDialogFragment fragment = buildInstance(title, message, null, cancelText, false, hideCancelButton, okText, true, 0, Gravity.CENTER, Gravity.CENTER, 0, null, null);
        fragment.setButtonListener(listener);
        fragment.setCancelable(cancelable);
        fragment.setStyle(STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(fm, CustomDialogFragment.class.getName());
        return fragment;
    }

    public static boolean showSimpleMessage(@NonNull FragmentManager fm, String message) {
        boolean isStateLoss = fm.isStateSaved();
        if (isStateLoss) return false;
        DialogFragment fragment = createMessageInstance(message);
        fragment.setStyle(STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(fm, CustomDialogFragment.class.getName());
        return true;
    }

    public static boolean showWithThirdMessage(@NonNull FragmentManager fm, String title, String message, CharSequence tvThir,
                                               String cancelText, String okText, OnDialogButtonListener listener, OnThirdMessageListener listenerThirdTv) {
        boolean isStateLoss = fm.isStateSaved();
        if (isStateLoss) return false;
        CustomDialogFragment fragment = buildInstance(title, message, null, cancelText, false, false, okText, true,
                0, Gravity.CENTER, Gravity.CENTER, 0, null, null);
        // Added after buildInstance because that method has no parameter for it. It is stored with
        // putCharSequence so a CharSequence, not just a String, can be passed.
        fragment.getArguments().putCharSequence(thirdMessageArgKey, tvThir);
        fragment.setButtonListener(listener);
        fragment.setThirdMessageListener(listenerThirdTv);
        fragment.setStyle(STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(fm, CustomDialogFragment.class.getName());
        return true;
    }

    /**
     * Hides the cancel button, so the accented ok button is the only one left.
     */
    public static boolean showAccentOk(@NonNull FragmentManager fm, @NonNull String title, @NonNull String message, @NonNull String okText) {
        boolean isStateLoss = fm.isStateSaved();
        if (isStateLoss) return false;
        DialogFragment fragment = buildInstance(title, message, null, null, false, true, okText, true,
                0, Gravity.CENTER, Gravity.CENTER, 0, null, null);
        fragment.setStyle(STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(fm, CustomDialogFragment.class.getName());
        return true;
    }

    /**
     * Same as showWithButtonListener with no title, so the head view is hidden.
     */
    public static boolean showWithDefaultListener(@NonNull FragmentManager fm, String message, String cancelText, String okText, OnDialogButtonListener listener) {
        return showWithButtonListener(fm, null, message, cancelText, okText, listener);
    }

    /**
     * No listener is set, so clicks reach the host only if its context implements the interface.
     */
    public static boolean showWithOkText(@NonNull FragmentManager fm, String title, String message, String cancelText, String okText) {
        boolean isStateLoss = fm.isStateSaved();
        if (isStateLoss) return false;
        DialogFragment fragment = buildInstance(title, message, null, cancelText, false, false, okText, true,
                0, Gravity.CENTER, Gravity.CENTER, 0, null, null);
        fragment.setStyle(STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(fm, CustomDialogFragment.class.getName());
        return true;
    }

    public static boolean showWithButtonListener(@NonNull FragmentManager fm, String title, String message, String cancelText, String okText, OnDialogButtonListener listener) {
        boolean isStateLoss = fm.isStateSaved();
        if (isStateLoss) return false;
        CustomDialogFragment fragment = buildInstance(title, message, null, cancelText, false, false, okText, true,
                0, Gravity.CENTER, Gravity.CENTER, 0, null, null);
        fragment.setButtonListener(listener);
        fragment.setStyle(STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(fm, CustomDialogFragment.class.getName());
        return true;
    }

    /**
     * With cancelable false, back press and outside touch no longer reach onCancel, so the buttons
     * become the only way to answer.
     */
    public static boolean showCancelable(@NonNull FragmentManager fm, String title, String message, String cancelText, String okText, boolean cancelable, OnDialogButtonListener listener) {
        boolean isStateLoss = fm.isStateSaved();
        if (isStateLoss) return false;
        CustomDialogFragment fragment = buildInstance(title, message, null, cancelText, false, false, okText, true,
                0, Gravity.CENTER, Gravity.CENTER, 0, null, null);
        fragment.setButtonListener(listener);
        fragment.setStyle(STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.setCancelable(cancelable);
        fragment.show(fm, CustomDialogFragment.class.getName());
        return true;
    }

    /**
     * Exposes every option except the extra data and the third message. iconRes 0 hides the image,
     * and messageFontSize 0 keeps the layout size.
     */
    public static boolean showFull(@NonNull FragmentManager fm, String title, String message, String secondMessage, String cancelText,
                                   boolean accentCancel, boolean hideCancelButton, String okText, boolean accentOk, int messageFontSize,
                                   int gravity, int gravitySecond, int iconRes, OnDialogButtonListener listener) {
        boolean isStateLoss = fm.isStateSaved();
        if (isStateLoss) return false;
        CustomDialogFragment fragment = buildInstance(title, message, secondMessage, cancelText, accentCancel, hideCancelButton, okText, accentOk,
                messageFontSize, gravity, gravitySecond, iconRes, null, null);
        fragment.setButtonListener(listener);
        fragment.setStyle(STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        fragment.show(fm, CustomDialogFragment.class.getName());
        return true;
    }

    public OnDialogButtonListener getButtonListener() {
        return buttonListener;
    }

    /**
     * Recomputed on every attach, so a host that does not implement the interface leaves no
     * listener from an earlier host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnDialogButtonListener) {
            this.contextListener = (OnDialogButtonListener) context;
        } else {
            this.contextListener = null;
        }
    }

    /**
     * A cancel by back press or outside touch is reported like the cancel button, choosing
     * buttonListener first and contextListener second.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (buttonListener != null) {
            buttonListener.onCancelClicked(extraData1, extraData2);
        } else if (this.contextListener != null) {
            this.contextListener.onCancelClicked(extraData1, extraData2);
        }
    }

    /**
     * A tap on the third message returns before dismissal. Any other view notifies at most one
     * listener and then dismisses, even when no listener is set or the id matches neither button.
     */
    @Override
    public void onClick(View v) {
        if (v != null && v.getId() == R.id.custom_dialog_text_third) {
            if (thirdMessageListener != null) {
                thirdMessageListener.onThirdMessageClicked(extraData1, extraData2);
            }
            // Clicking the third message keeps the dialog open
            return;
        } else {
            if (buttonListener != null) {
                int id = v.getId();
                if (R.id.custom_btn_ok == id) {
                    buttonListener.onOkClicked(extraData1, extraData2);
                } else if (R.id.custom_btn_cancel == id) {
                    buttonListener.onCancelClicked(extraData1, extraData2);
                }
            } else if (this.contextListener != null) {
                int id = v.getId();
                if (R.id.custom_btn_ok == id) {
                    this.contextListener.onOkClicked(extraData1, extraData2);
                } else if (R.id.custom_btn_cancel == id) {
                    this.contextListener.onCancelClicked(extraData1, extraData2);
                }
            }
        }
        // The state-loss variant lets a click that arrives after state is saved still close the
        // dialog instead of failing the commit.
        dismissAllowingStateLoss();
    }

    /**
     * Reads back everything buildInstance stored. The empty-string defaults mean these fields are
     * never null afterwards, except extraData1 and extraData2, which stay null when absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(titleArgKey, "");
            message = args.getString(messageArgKey, "");
            secondMessage = args.getString(secondMessageArgKey, "");
            thirdMessage = args.getCharSequence(thirdMessageArgKey, "");
            okText = args.getString(okTextArgKey, "");
            accentOk = args.getBoolean(accentOkArgKey, true);
            cancelText = args.getString(cancelTextArgKey, "");
            accentCancel = args.getBoolean(accentCancelArgKey, false);
            hideCancelButton = args.getBoolean(hideCancelButtonArgKey, false);
            imageRes = args.getInt(imageResArgKey, 0);
            messageFontSize = args.getInt(messageFontSizeArgKey, 0);
            primaryGravity = args.getInt(primaryGravityArgKey, Gravity.CENTER);
            secondaryGravity = args.getInt(secondaryGravityArgKey, Gravity.CENTER);
            extraData1 = args.getString(extraData1ArgKey);
            extraData2 = args.getString(extraData2ArgKey);
        }
    }

    /**
     * The dialog theme comes from this call rather than from the theme given to setStyle.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 自定义对话框
        Context context = getContext();
        return new Dialog(context, R.style.dialogNoTitleNoFrame);
    }


    /**
     * Caches the views and wires ok, cancel and the third message to onClick before updateViews
     * fills them; updateViews depends on these references being set.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_dialog, container, false);
        headView = view.findViewById(R.id.custom_dialog_head);
        titleView = view.findViewById(R.id.custom_dialog_title);
        messageText = view.findViewById(R.id.custom_dialog_text);
        secondMessageText = view.findViewById(R.id.custom_dialog_text_second);
        thirdMessageText = view.findViewById(R.id.custom_dialog_text_third);
        cancelButton = view.findViewById(R.id.custom_btn_cancel);
        buttonLine = view.findViewById(R.id.custom_btn_line);
        okButton = view.findViewById(R.id.custom_btn_ok);
        imageView = view.findViewById(R.id.custom_dialog_image);
        cancelButton.setSelected(accentCancel);
        okButton.setSelected(accentOk);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        thirdMessageText.setOnClickListener(this);
        updateViews();
        return view;
    }

    /**
     * Drops the host reference so a detached fragment no longer calls into it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.contextListener = null;
    }

    /**
     * Replaces any earlier listener and takes priority over the host context from the next click
     * on.
     */
    public void setButtonListener(OnDialogButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    public void setThirdMessageListener(OnThirdMessageListener thirdMessageListener) {
        this.thirdMessageListener = thirdMessageListener;
    }

}
