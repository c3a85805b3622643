/*
 * Shows a one-line text input in a dialog fragment and reports the result through a Listener that
 * the host context implements. The static show methods build the fragment with newInstance, and
 * onCreate reads that argument bundle back into fields. onCreateView then inflates the layout,
 * installs the input filters and fills the views from those fields, and the dialog's show listener
 * focuses the field and may open the keyboard. In filename mode an extra filter rejects any
 * inserted text that holds a character from INVALID_CHARS or starts with a dot, and shows a toast.
 * Both buttons only call the listener; neither one dismisses the dialog here.
 */
package com.pririto.custom.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pririto.custom.define.AppConstants;
import com.pririto.custom.util.AppUtils;
import com.pririto.photoprint.R;

public class TextEditDialog extends DialogFragment {

    /**
     * Tag passed to AppConstants.logError by the three creation callbacks.
     */
    private static final String LOG_TAG = "b1";

    /**
     * Argument keys that newInstance writes and onCreate reads back; both must use the same key
     * for each value, or onCreate gets null, 0 or false instead.
     */
    private static final String KEY_TEXT_TIP = "EXTRA_TEXT_TIP",
            KEY_TEXT = "EXTRA_TEXT",
            KEY_MAX_COUNT = "EXTRA_MAX_COUNT",
            KEY_SHOW_IME = "EXTRA_SHOW_IME",
            KEY_CANCEL_TEXT = "EXTRA_CANCEL_TEXT",
            KEY_CONFIRM_TEXT = "EXTRA_CONFIRM_TEXT",
            KEY_IS_EDIT_FILENAME = "EXTRA_IS_EDIT_FILENAME";

    /**
     * Shared by sanitizeName, which strips these strings, and filterInput, which rejects any
     * inserted text containing one of them; besides the path and wildcard symbols the list holds
     * tab, backspace, carriage return and newline.
     */
    private static final String[] INVALID_CHARS = new String[]{
            "/", "\\", ":", "*", "?", "<", ">", "|",  "\t", "\b", "\r", "\n"};

    TextView tipView;
    EditText inputEdit;
    TextView cancelButton;
    TextView okButton;

    private String text, tipText, cancelText, confirmText;
    /**
     * 30 is kept only when the fragment has no arguments; newInstance always stores a count and
     * onCreate reads it, so every static show method replaces this default with maxNameLen.
     */
    private int maxCount = 30;
    private boolean showIme = true;
    private boolean  editFilename;
    /**
     * Set only in onAttach, when the host context implements Listener, and cleared in onDetach;
     * while it is null, both buttons do nothing.
     */
    private Listener listener;
    /**
     * Holds the last toast from showToast so that the next message can cancel it instead of
     * queuing behind it.
     */
    private Toast toast;

    /**
     * Removes every occurrence of each INVALID_CHARS entry first and only then cuts to maxLength
     * chars, so removed characters don't count toward the limit: "ab*cd/ef" with maxLength 4
     * becomes "abcdef" and then "abcd". maxLength must not be negative, because substring would
     * then throw.
     */
    public static String sanitizeName(@NonNull String in, int maxLength) {
        for (String invalid : INVALID_CHARS) {
            in = in.replace(invalid, "");
        }
        if (in.length() > maxLength) {
            return in.substring(0, maxLength);
        }
        return in;
    }

    private void hideKeyboard() {
        try {
            Context context = getContext();
            if (context == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared click handler for both buttons; it dispatches on the view ids registered in
     * bindViews.
     */
    private void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.custom_btn_cancel) {
            cancelInput();
        } else if (vid == R.id.custom_btn_ok) {
            confirm();
        }
    }

    /**
     * Expects the inflated layout to contain all four ids; a missing button would make
     * setOnClickListener throw.
     */
    private void bindViews(View root) {
        tipView = root.findViewById(R.id.custom_tip_text);
        inputEdit = root.findViewById(R.id.custom_edit_text);

        cancelButton = root.findViewById(R.id.custom_btn_cancel);
        okButton = root.findViewById(R.id.custom_btn_ok);
        okButton.setOnClickListener(this::onClick);
        cancelButton.setOnClickListener(this::onClick);
    }

    /**
     * Runs as the dialog's OnShowListener, so the field is already in a shown window when focus
     * and the soft keyboard are requested. selectAll highlights the preset text so that the first
     * keystroke replaces it.
     */
    private void focusInput(DialogInterface dialog) {
        final View input = inputEdit;
        if (input != null) {
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            input.requestFocus();
            ((EditText)input).selectAll();
            if (showIme) {
                showKeyboard();
            }
        }
    }

    /**
     * Checks the whole inserted chunk, not single characters: returning "" drops the entire
     * insertion, so pasting "a/b" inserts nothing and shows a toast, while returning source keeps
     * it unchanged. The leading-dot rule holds only when the insertion starts at position 0, so
     * "." is rejected at the start but accepted after "a".
     */
    private CharSequence filterInput(CharSequence source, int start,
                                     int end, Spanned dest, int dstart, int dend) {
        if (source == null) {
            return "";
        }

        final String tmpstr = source.toString();
        for (String invalid : INVALID_CHARS) {
            if (tmpstr.contains(invalid)) {
                showToast("文件名不能包含/\\:*?<>|等特殊字符!");
                return "";
            }
        }
        if (tmpstr.startsWith(".") && dstart == 0) {
            showToast("文件名不能以.开头!");
            return "";
        }
        return source;
    }

    /**
     * Stores every value in the argument bundle rather than in fields, so the fragment manager can
     * rebuild the dialog with the same values after recreation. The 4 is only an initial capacity;
     * the bundle grows to hold all seven entries.
     */
    public static TextEditDialog newInstance(String title, String rename,
                                             final int maxNameLen, boolean canShowInput, String cancel, String confirm, boolean isFilename) {
        TextEditDialog editDialog = new TextEditDialog();
        Bundle bundle = new Bundle(4);
        bundle.putString(KEY_TEXT_TIP, title);
        bundle.putString(KEY_TEXT, rename);
        bundle.putInt(KEY_MAX_COUNT, maxNameLen);
        bundle.putBoolean(KEY_SHOW_IME, canShowInput);
        bundle.putString(KEY_CANCEL_TEXT, cancel);
        bundle.putString(KEY_CONFIRM_TEXT, confirm);
        bundle.putBoolean(KEY_IS_EDIT_FILENAME, isFilename);
        editDialog.setArguments(bundle);
        return editDialog;
    }

    /**
     * 确认
     * */
    private void confirm() {
        // Passes the field text, already limited by the installed filters, to the listener; the
        // dialog stays open, so the code handling onConfirm decides whether to dismiss it.
        final String inputText = inputEdit.getText().toString();
        if (listener != null) {
            listener.onConfirm(inputText);
        }
    }

    /**
     * 取消
     * */
    private void cancelInput() {
        // Like confirm, this only notifies the listener and leaves the dialog shown.
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * onAttach picks up the implementation by type from the host context; nothing else in this
     * class assigns the listener.
     */
    public interface Listener {

        void onConfirm(String input);

        void onCancel();
    }

    /**
     * setFilters replaces whatever filters the field already has, so calling this again from
     * setContent installs a LengthFilter for the new maxCount. In filename mode the character
     * check runs before the length cap, so a rejected chunk never reaches LengthFilter.
     */
    private void applyInputFilters() {
        final EditText input = inputEdit;
        if (editFilename) {
            InputFilter[] filters = new InputFilter[]{
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start,
                                                   int end, Spanned dest, int dstart, int dend) {
                            return filterInput(source, start, end, dest, dstart, dend);
                        }
                    },
                    new InputFilter.LengthFilter(maxCount)};
            input.setFilters(filters);
        } else {
            InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(maxCount)};
            input.setFilters(filters);
        }
        // The hint shows the same number as the length cap.
        input.setHint("不超过" + maxCount + "字");
    }

    /**
     * @param maxNameLen 最大字数
     * */
    public static TextEditDialog showDialog(@NonNull FragmentManager fragmentMgr, String tip, String rename,
                                         final int maxNameLen) {
        // Always uses plain mode with the default button labels and a keyboard shown on open.
        return showDialogWithStyle(fragmentMgr, tip, rename, maxNameLen, true);
    }

    /**
     * @param maxNameLen 最大字数
     * */
    public static TextEditDialog showDialogWithStyle(@NonNull FragmentManager fragmentMgr, String tip, String rename,
                                            final int maxNameLen, boolean showIme) {
        // Passing null button labels makes onCreateView keep the labels from the layout, and false
        // turns filename filtering off.
        TextEditDialog editDialog = TextEditDialog.newInstance(tip, rename, maxNameLen, showIme,  null, null, false);
        editDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        // show commits the fragment transaction without running it at once, so the dialog's views
        // don't exist yet when this returns; a setContent call right after it only updates fields.
        editDialog.show(fragmentMgr, TextEditDialog.class.getName());
        return editDialog;
    }

    public static TextEditDialog showDialogFull(@NonNull FragmentManager fragmentMgr, String tip, String rename,
                                             final int maxNameLen, boolean showIme, String cancel, String confirm, boolean isFileName, boolean cancelable) {
        TextEditDialog editDialog = TextEditDialog.newInstance(tip, rename, maxNameLen, showIme, cancel, confirm, isFileName);
        editDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        editDialog.show(fragmentMgr, TextEditDialog.class.getName());
        editDialog.setCancelable(cancelable);
        return editDialog;
    }

    private void showKeyboard() {
        try {
            Context context = getContext();
            if (context == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            imm.showSoftInput(inputEdit, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showToast(String msg) {
        // Nothing is shown without an activity or with an empty message.
        final Activity a = getActivity();
        if (a != null && !TextUtils.isEmpty(msg)) {
            // The earlier toast is cancelled before the finishing check, so a stale message goes
            // away even when the new one is not shown.
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            // isDestroyed is consulted only when AppUtils.hasJellyBeanMr1 returns true.
            if (a.isFinishing() || (AppUtils.hasJellyBeanMr1() && a.isDestroyed())) {
                return;
            }
            toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * @param tip 提示信息
     * @param text 输入内容
     * @param maxCount 最大字数
     * */
    public void setContent(String tip, String text, int maxCount) {
        // Normalizes a null tip or text to "" and always stores the values, but applies them to
        // views only once onCreateView has run; before that, onCreateView picks up the stored
        // fields. These fields are not written to the arguments, so a recreated dialog goes back
        // to the newInstance values.
        this.tipText = tip == null ? "" : tip;
        this.text = text == null ? "" : text;
        this.maxCount = maxCount;
        if (inputEdit == null) {
            return;
        }
        // Filters are reinstalled before setText because TextView.setText runs them: with maxCount
        // 5, the text "holiday" shows as "holid", and in filename mode a text containing "/" or
        // starting with "." becomes empty and shows a toast.
        applyInputFilters();
        inputEdit.setText(this.text);
        tipView.setText(this.tipText);
        // Places the cursor after the possibly trimmed text.
        inputEdit.setSelection(inputEdit.getText().length());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.logError(LOG_TAG, "onCreate");

        // Without arguments the field defaults stay as they are; with arguments every field is
        // overwritten, including maxCount, which becomes 0 if the key were absent.
        Bundle args = getArguments();
        if (args != null) {
            tipText = args.getString(KEY_TEXT_TIP);
            text = args.getString(KEY_TEXT);
            maxCount = args.getInt(KEY_MAX_COUNT);
            showIme = args.getBoolean(KEY_SHOW_IME);
            cancelText = args.getString(KEY_CANCEL_TEXT);
            confirmText = args.getString(KEY_CONFIRM_TEXT);
            editFilename = args.getBoolean(KEY_IS_EDIT_FILENAME);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppConstants.logError(LOG_TAG, "onCreateDialog");

        // Builds the Dialog with its own theme and turns off cancelling on that Dialog object; the
        // show listener registered here is what triggers focusInput.
        Dialog dialog = new Dialog(getActivity(), R.style.dialogNoTitleNoFrame);
        dialog.setOnShowListener(this::focusInput);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppConstants.logError(LOG_TAG, "onCreateView");

        // attachToRoot is false because DialogFragment places the returned view into the dialog
        // itself.
        final View v = inflater.inflate(R.layout.fragment_dialog_text_edit, container, false);
        // init views
        bindViews(v);

        // Filters go on before the text is set, so the initial text is also checked and trimmed by
        // them.
        applyInputFilters();

        tipView.setText(tipText == null ? "" : tipText);
        inputEdit.setText(text == null ? "" : text);

        // Empty or null labels keep the button texts from the layout.
        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            okButton.setText(confirmText);
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops button callbacks from reaching a host that the fragment has
        // left.
        listener = null;
    }
}
