/*
 * Edits one piece of text in three modes: an existing section, a new section at a given position,
 * or the title. A factory puts the mode and its settings into the arguments, or the show methods
 * overwrite the same fields on a fragment that already exists; either way bindViews then loads the
 * text into the views, doing nothing until onCreateView has made them. The fields are saved under
 * the same keys the arguments use, so readState restores from either. Confirm and cancel hide the
 * keyboard and report to the host activity through TextEditListener, the callback chosen by mode.
 * With the HTML style, section text is turned into plain text for editing and escaped back to HTML
 * on confirm.
 */
package com.pririto.custom.article;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pririto.custom.bean.BaseActivity;
import com.pririto.photoprint.R;

/**
 * The in-page text editor of the article editor: edits a section's text, a new section's text or
 * the title, and hands the result to the host's TextEditListener. Text style 1 keeps section text
 * as HTML, as RichTextEditActivity does; style 0 is plain text.
 */
public class ArticleTextEditFragment extends Fragment {

    /**
     * Implemented by the host activity.
     */
    public interface TextEditListener {
        /**
         * Called on confirm in add mode with a new SectionModel built from the passed section and
         * holding the typed text, plus the position given to newAddInstance or showAdd.
         */
        void onSectionAdded(SectionModel section, int position);

        /**
         * Called on confirm in edit mode with a new SectionModel built from the section being
         * edited, carrying the new text.
         */
        void onSectionEdited(SectionModel section);

        /**
         * Called on confirm in title mode with the typed text trimmed of surrounding whitespace,
         * without the HTML escaping that section text gets.
         */
        void onTitleEdited(String text);

        /** An edit of a section was cancelled. */
        void onEditorClose();

        /** An add was cancelled; the editor takes no height any more. */
        void onEditorHeight(int keyboardHeight);

        /** A title edit was cancelled. */
        void onEditorDismiss();
    }

    /**
     * The mode picks which value is loaded (title text or section text) and which callback confirm
     * and cancel use; any value other than MODE_ADD or MODE_TITLE is handled like MODE_EDIT.
     */
    private static final int MODE_EDIT = 1;
    private static final int MODE_ADD = 2;
    private static final int MODE_TITLE = 3;

    /**
     * The same keys serve the factory arguments and the saved instance state, which is what lets
     * readState read either bundle.
     */
    private static final String KEY_MODE = "EXTRA_MODE";
    private static final String KEY_SECTION = "EXTRA_SECTION_MODEL";
    private static final String KEY_TEXT = "EXTRA_TEXT";
    private static final String KEY_MAX_COUNT = "EXTRA_MAX_COUNT";
    private static final String KEY_POSITION = "EXTRA_POSITION";
    private static final String KEY_ACCEPT_ENTER = "EXTRA_ACCEPT_ENTER";
    private static final String KEY_TITLE_NAME = "EXTRA_TITLE_NAME";
    private static final String KEY_TEXT_STYLE = "EXTRA_TEXT_EDIT_STYLE";

    private int mode;
    private SectionModel section;
    private String text;
    /**
     * 0 or less means no length limit: no filter is installed and the counter shows the bare
     * length.
     */
    private int maxCount;
    /**
     * Used only in add mode, where it is passed back with the new section.
     */
    private int position;
    /**
     * false makes the field single-line, so the enter key cannot add a line break.
     */
    private boolean acceptEnter = true;
    private String titleName;
    private int textStyle;

    private EditText editText;
    private TextView titleView;
    private TextView countView;

    /**
     * Edit mode always accepts line breaks and uses a fixed heading; position is not stored and
     * reads back as 0.
     */
    public static ArticleTextEditFragment newEditInstance(SectionModel section, int maxCount, int textStyle) {
        Bundle args = new Bundle();
        args.putInt(KEY_MODE, MODE_EDIT);
        args.putParcelable(KEY_SECTION, section);
        args.putInt(KEY_MAX_COUNT, maxCount);
        args.putBoolean(KEY_ACCEPT_ENTER, true);
        args.putString(KEY_TITLE_NAME, "编辑");
        args.putInt(KEY_TEXT_STYLE, textStyle);
        return newInstance(args);
    }

    public static ArticleTextEditFragment newAddInstance(SectionModel section, int maxCount, int position, int textStyle) {
        Bundle args = new Bundle();
        args.putInt(KEY_MODE, MODE_ADD);
        args.putParcelable(KEY_SECTION, section);
        args.putInt(KEY_MAX_COUNT, maxCount);
        args.putInt(KEY_POSITION, position);
        args.putBoolean(KEY_ACCEPT_ENTER, true);
        args.putString(KEY_TITLE_NAME, "编辑");
        args.putInt(KEY_TEXT_STYLE, textStyle);
        return newInstance(args);
    }

    /**
     * Title mode carries text instead of a section, and the caller chooses whether line breaks are
     * allowed and what the heading says.
     */
    public static ArticleTextEditFragment newTitleInstance(String text, int maxCount, boolean acceptEnter, String titleName, int textStyle) {
        Bundle args = new Bundle();
        args.putInt(KEY_MODE, MODE_TITLE);
        args.putString(KEY_TEXT, text);
        args.putInt(KEY_MAX_COUNT, maxCount);
        args.putBoolean(KEY_ACCEPT_ENTER, acceptEnter);
        args.putString(KEY_TITLE_NAME, titleName);
        args.putInt(KEY_TEXT_STYLE, textStyle);
        return newInstance(args);
    }

    private static ArticleTextEditFragment newInstance(Bundle args) {
        ArticleTextEditFragment fragment = new ArticleTextEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, so values set later through showEdit,
        // showAdd or showTitle survive recreation even though the arguments still hold the factory
        // values.
        readState(savedInstanceState != null ? savedInstanceState : getArguments());
    }

    /**
     * A null bundle leaves every field at its default: mode 0, which is handled like edit mode,
     * and acceptEnter true.
     */
    private void readState(Bundle args) {
        if (args == null) {
            return;
        }
        mode = args.getInt(KEY_MODE, MODE_EDIT);
        section = args.getParcelable(KEY_SECTION);
        text = args.getString(KEY_TEXT);
        // A missing max count reads as 0, which means no limit.
        maxCount = args.getInt(KEY_MAX_COUNT);
        position = args.getInt(KEY_POSITION);
        acceptEnter = args.getBoolean(KEY_ACCEPT_ENTER, true);
        titleName = args.getString(KEY_TITLE_NAME);
        textStyle = args.getInt(KEY_TEXT_STYLE);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MODE, mode);
        outState.putParcelable(KEY_SECTION, section);
        outState.putString(KEY_TEXT, text);
        outState.putInt(KEY_MAX_COUNT, maxCount);
        outState.putInt(KEY_POSITION, position);
        outState.putBoolean(KEY_ACCEPT_ENTER, acceptEnter);
        outState.putString(KEY_TITLE_NAME, titleName);
        outState.putInt(KEY_TEXT_STYLE, textStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are created here, after onCreate has read the state, and bindViews at the end
        // fills them.
        View view = inflater.inflate(R.layout.fragment_text_edit, container, false);
        // The editor covers the page below it, so touches must not fall through.
        view.setClickable(true);
        editText = view.findViewById(R.id.edit_text);
        titleView = view.findViewById(R.id.txt_title);
        countView = view.findViewById(R.id.txt_count);
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> cancel());
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> confirm());
        // The counter follows every change, including the setText done by bindViews.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCount();
            }
        });
        // Needed because a show method may have run before the views existed; at that time
        // bindViews returned early.
        bindViews();
        return view;
    }

    /**
     * Lets a fragment that already exists be reused without a new transaction; position is reset
     * to 0.
     */
    public void showEdit(SectionModel section, int maxCount, boolean acceptEnter, String titleName, int textStyle) {
        show(MODE_EDIT, section, null, maxCount, 0, acceptEnter, titleName, textStyle);
    }

    public void showAdd(SectionModel section, int maxCount, int position, boolean acceptEnter, String titleName, int textStyle) {
        show(MODE_ADD, section, null, maxCount, position, acceptEnter, titleName, textStyle);
    }

    public void showTitle(String text, int maxCount, boolean acceptEnter, String titleName, int textStyle) {
        show(MODE_TITLE, null, text, maxCount, 0, acceptEnter, titleName, textStyle);
    }

    /**
     * Overwrites every piece of state, including fields the chosen mode does not use, so nothing
     * carries over from the previous use.
     */
    private void show(int mode, SectionModel section, String text, int maxCount, int position,
                      boolean acceptEnter, String titleName, int textStyle) {
        this.mode = mode;
        this.section = section;
        this.text = text;
        this.maxCount = maxCount;
        this.position = position;
        this.acceptEnter = acceptEnter;
        this.titleName = titleName;
        this.textStyle = textStyle;
        bindViews();
    }

    /**
     * Replaces whatever is typed with the stored value, puts the cursor at the end, focuses the
     * field and opens the keyboard.
     */
    private void bindViews() {
        if (editText == null) {
            return;
        }
        titleView.setText(titleName == null ? "" : titleName);
        // The filter is installed before setText, and TextView applies filters to set text as
        // well, so a stored value longer than maxCount is cut to maxCount characters when loaded.
        editText.setFilters(maxCount > 0 ? new InputFilter[]{new InputFilter.LengthFilter(maxCount)} : new InputFilter[0]);
        editText.setSingleLine(!acceptEnter);
        // Title mode edits text; the section modes edit the section's text, and a null section
        // gives an empty field.
        String value = MODE_TITLE == mode ? text : (section == null ? null : section.getText());
        editText.setText(toPlain(value));
        editText.setSelection(editText.getText().length());
        editText.requestFocus();
        BaseActivity.showKeyboard(editText.getContext(), editText);
        updateCount();
    }

    /**
     * countView is null until the view exists. Example: 12 characters with maxCount 50 show
     * "12/50"; with maxCount 0 they show "12".
     */
    private void updateCount() {
        if (countView == null) {
            return;
        }
        int length = editText.getText().length();
        countView.setText(maxCount > 0 ? length + "/" + maxCount : String.valueOf(length));
    }

    /**
     * The back key cancels the edit.
     */
    public void handleBack() {
        cancel();
    }

    /**
     * The keyboard is hidden before the listener check, so it closes even when the host does not
     * implement TextEditListener.
     */
    private void cancel() {
        hideKeyboard();
        TextEditListener listener = getListener();
        if (listener == null) {
            return;
        }
        // Cancelling an add reports an editor height of 0, a title edit reports a dismissal, and
        // any other mode reports a close.
        if (MODE_ADD == mode) {
            listener.onEditorHeight(0);
        } else if (MODE_TITLE == mode) {
            listener.onEditorDismiss();
        } else {
            listener.onEditorClose();
        }
    }

    /**
     * Without a listener nothing is reported and the typed text stays in the field.
     */
    private void confirm() {
        hideKeyboard();
        TextEditListener listener = getListener();
        if (listener == null) {
            return;
        }
        String value = editText.getText().toString();
        if (MODE_TITLE == mode) {
            listener.onTitleEdited(value.trim());
            return;
        }
        // The result is a new SectionModel built from the section, so the host receives a separate
        // object whose text is the new one.
        SectionModel result = new SectionModel(section);
        result.setText(fromPlain(value));
        if (MODE_ADD == mode) {
            listener.onSectionAdded(result, position);
        } else {
            listener.onSectionEdited(result);
        }
    }

    /**
     * In HTML style the markup is parsed and dropped and the result trimmed. Example:
     * "<p>Hi<br>there</p>" becomes "Hi\nthere". Empty or null input gives "".
     */
    private String toPlain(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        if (RichTextEditActivity.TextEditStyle.HTML_STYLE == textStyle) {
            return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        }
        return value;
    }

    /**
     * Escaping runs before the line breaks are replaced; the other order would escape the inserted
     * tags. Example: "a<b\nc" becomes "a&lt;b<br>c".
     */
    private String fromPlain(String value) {
        if (RichTextEditActivity.TextEditStyle.HTML_STYLE == textStyle) {
            return TextUtils.htmlEncode(value).replace("\n", "<br>");
        }
        return value;
    }

    private void hideKeyboard() {
        if (editText != null) {
            BaseActivity.hideKeyboard(editText.getContext(), editText);
        }
    }

    /**
     * The host activity is the fragment's context; while the fragment is detached the context is
     * null and no listener is returned.
     */
    @Nullable
    private TextEditListener getListener() {
        Context context = getContext();
        if (context instanceof TextEditListener) {
            return (TextEditListener) context;
        }
        return null;
    }
}
