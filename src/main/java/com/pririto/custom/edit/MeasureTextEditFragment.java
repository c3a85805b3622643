/*
 * A dialog that edits one text of a page so that the text keeps fitting its box. The MeasureModel
 * goes in as a serializable argument, is read back in onCreate and is edited in place. An
 * InputFilter refuses input that would not fit at the text's smallest size. A TextWatcher copies
 * each change into the model, updates the size hint and sends the host a preview. OK gives the
 * host the text and its fitted size; every other close reports onTextEditDismissed. Hosts are
 * found by testing the attached Context for each interface.
 */
package com.pririto.custom.edit;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.TemplateModel;
import com.pririto.custom.edit.model.TextInfo;
import com.pririto.custom.edit.model.TextMeasurer;
import com.pririto.photoprint.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Text entry for one text of a page, fitted to its box: the text may only grow while it still fits
 * the box at the text's smallest size. On confirm the host gets the text and the size it fits at.
 */
public class MeasureTextEditFragment extends DialogFragment {
    private static final String ARG_MODEL = "ARG_MEASURE_MODEL";
    private static final String ARG_POSITION = "ARG_POSITION";
    private static final String ARG_SHOW_KEYBOARD = "ARG_SHOW_KEYBOARD";

    private MeasureModel model;
    private int position;
    private boolean showKeyboard;
    /**
     * Set before dismiss on OK, so onDismiss, which also runs then, does not report a cancel.
     */
    private boolean confirmed;

    private EditText editText;
    private TextView labelView;
    private TextView sizeTipView;

    /**
     * Each is set in onAttach only if the context implements that interface, and all are cleared
     * in onDetach.
     */
    private TextEditListener listener;
    private TextEditHost textEditHost;
    private LabelEditHost labelEditHost;

    /**
     * @param model        the text to edit
     * @param position     passed back unchanged when nothing is typed
     * @param showKeyboard open the keyboard at once
     */
    public static MeasureTextEditFragment newInstance(MeasureModel model, int position, boolean showKeyboard) {
        MeasureTextEditFragment f = new MeasureTextEditFragment();
        Bundle args = new Bundle(3);
        args.putSerializable(ARG_MODEL, model);
        args.putInt(ARG_POSITION, position);
        args.putBoolean(ARG_SHOW_KEYBOARD, showKeyboard);
        f.setArguments(args);
        return f;
    }

    /** Sets the size a text is drawn at, fitted to its box. */
    public static void applyTextSize(PaperModel.TextComp comp, int size) {
        // A null component or a size below 1 is ignored; a missing TextInfo is replaced by the
        // default before the size is set.
        if (comp == null || size <= 0) {
            return;
        }
        if (comp.textInfo == null) {
            comp.textInfo = TextInfo.cloneDefault();
        }
        // The size is also set as the measure size, so the text is drawn at it without being
        // fitted again.
        comp.textInfo.setSize(size);
        comp.textInfo.setMeasureSize(size);
    }

    /** Sets the font of a text; its fitted size is measured again when drawn. */
    public static void applyFont(PaperModel.TextComp comp, String font) {
        if (comp == null) {
            return;
        }
        if (comp.textInfo == null) {
            comp.textInfo = TextInfo.cloneDefault();
        }
        comp.textInfo.setFont(font);
        comp.textInfo.setMeasureSize(0);
        // A text's second line gets the same font through the same method.
        if (comp.subText != null) {
            applyFont(comp.subText, font);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = context instanceof TextEditListener ? (TextEditListener) context : null;
        textEditHost = context instanceof TextEditHost ? (TextEditHost) context : null;
        labelEditHost = context instanceof LabelEditHost ? (LabelEditHost) context : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            model = (MeasureModel) args.getSerializable(ARG_MODEL);
            position = args.getInt(ARG_POSITION);
            showKeyboard = args.getBoolean(ARG_SHOW_KEYBOARD);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_measure_text_edit, container, false);
        editText = view.findViewById(R.id.edit_text);
        labelView = view.findViewById(R.id.txt_label);
        sizeTipView = view.findViewById(R.id.txt_size_tip);
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> confirm());
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());

        // Without a model the view stays empty, and OK only closes the dialog.
        if (model == null) {
            return view;
        }
        editText.setText(model.getText() == null ? "" : model.getText());
        editText.setSelection(editText.getText().length());
        // The text was put in before the filter, so it is shown whole; only later input is
        // checked.
        editText.setFilters(new InputFilter[]{new MeasureInputFilter(model)});
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the model's text in step with the field on every change.
                model.text = s.toString();
                updateSizeTip();
                if (listener != null) {
                    listener.onTextEditPreview(model);
                }
            }
        });
        bindLabel();
        updateSizeTip();

        View imageActions = view.findViewById(R.id.image_actions);
        PaperModel.ImageTextComp imageText = textEditHost == null ? null : textEditHost.getCurrentImageTextComp();
        // Photo actions appear only for a photo-text component whose main text is being edited.
        // Delete appears only if the component allows it. Both actions close the dialog before
        // handing off to the host.
        if (imageText != null && !textEditHost.isEditingSubText()) {
            imageActions.setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_change_image).setOnClickListener(v -> {
                dismiss();
                textEditHost.onImageTextChange(imageText);
            });
            View delete = view.findViewById(R.id.btn_delete_image);
            delete.setVisibility(imageText.canImageDelete() ? View.VISIBLE : View.GONE);
            delete.setOnClickListener(v -> {
                dismiss();
                textEditHost.onImageTextDelete(imageText);
            });
        } else {
            imageActions.setVisibility(View.GONE);
        }
        if (showKeyboard) {
            editText.requestFocus();
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().setSoftInputMode(
                        android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
        return view;
    }

    /** A label text shows its label; a tap moves to the next label no other text has taken. */
    private void bindLabel() {
        // Without a list of labels, the text's fixed label is shown, or nothing, and it cannot be
        // tapped.
        if (model.labels == null || model.labels.isEmpty()) {
            TemplateModel.Label label = model.label;
            labelView.setVisibility(label == null ? View.GONE : View.VISIBLE);
            labelView.setText(label == null ? "" : label.name);
            return;
        }
        labelView.setVisibility(View.VISIBLE);
        labelView.setText(model.label == null ? "选择标签" : model.label.name);
        labelView.setOnClickListener(v -> {
            ArrayList<TemplateModel.Label> taken = null;
            // Taken labels are known only when both a label text is being edited and the host can
            // list the page's other labels.
            PaperModel.LabelComp comp = listener == null ? null : listener.getEditingLabel();
            if (labelEditHost != null && comp != null) {
                taken = labelEditHost.getOtherLabels(comp);
            }
            int n = model.labels.size();
            // Tries each label once, starting after the current one and wrapping round. For
            // example, with 4 labels and index 2 it tries 3, 0, 1, 2; with index -1 it starts at
            // 0. A label sharing isSameKeyName with a taken one is skipped, and if all are taken
            // nothing changes.
            for (int step = 1; step <= n; step++) {
                int next = ((model.labelIndex < 0 ? -1 : model.labelIndex) + step) % n;
                TemplateModel.Label candidate = model.labels.get(next);
                if (taken != null && containsSame(taken, candidate)) {
                    continue;
                }
                model.labelIndex = next;
                model.label = candidate;
                // The component's index changes at once, before the dialog is confirmed.
                if (comp != null) {
                    comp.labelIndex = next;
                }
                labelView.setText(candidate.name);
                break;
            }
        });
    }

    private static boolean containsSame(ArrayList<TemplateModel.Label> labels, TemplateModel.Label label) {
        for (TemplateModel.Label l : labels) {
            if (l.isSameKeyName(label)) {
                return true;
            }
        }
        return false;
    }

    private void updateSizeTip() {
        if (sizeTipView == null || model == null) {
            return;
        }
        sizeTipView.setText("字号 " + model.measure(model.text));
    }

    private void confirm() {
        if (model == null) {
            dismiss();
            return;
        }
        confirmed = true;
        model.text = editText.getText().toString();
        // An empty text reports position instead of a measured size.
        int size = TextUtils.isEmpty(model.text) ? position : model.measure(model.text);
        dismiss();
        if (listener != null) {
            listener.onTextEdited(model, size);
        }
    }

    /** The window takes the layout's width, 300dp, which the content view that DialogFragment sets does not carry. */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(Math.round(300 * getResources().getDisplayMetrics().density),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDismiss(@NonNull android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every close. On OK confirmed is already true, so only the other closes are
        // reported.
        if (!confirmed && listener != null && model != null) {
            listener.onTextEditDismissed(model);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        textEditHost = null;
        labelEditHost = null;
    }

    /**
     * What is edited: a text's value, its box, lines and style, and for a label text its choice of
     * labels.
     */
    public static class MeasureModel implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String uuid;
        String text;
        final int width;
        final int height;
        final int lines;
        final TextInfo textInfo;
        TemplateModel.Label label;
        ArrayList<TemplateModel.Label> labels;
        int labelIndex = -1;

        private MeasureModel(PaperModel.TextComp comp, int width) {
            this.uuid = comp.uuid;
            this.text = comp.getText();
            // A width of 0 or below means the component's own width. Lines are at least 1, so a
            // box always holds one line.
            this.width = width > 0 ? width : comp.width;
            this.height = comp.height;
            this.lines = Math.max(1, comp.lines);
            this.textInfo = comp.textInfo == null ? TextInfo.cloneDefault() : comp.textInfo.copy();
            this.label = comp.getCurrentLabel();
        }

        /** A plain text; width is the box width to fit (0: the text's own box). */
        public static MeasureModel fromText(PaperModel.TextComp comp, int width) {
            return comp == null ? null : new MeasureModel(comp, width);
        }

        /** A label text, with the labels it may take. */
        public static MeasureModel fromLabel(PaperModel.LabelComp comp) {
            if (comp == null) {
                return null;
            }
            MeasureModel m = new MeasureModel(comp, 0);
            // The labels go into a new list, so changes to the model's list leave the component's
            // list alone.
            m.labels = comp.labels == null ? null : new ArrayList<>(comp.labels);
            m.labelIndex = comp.labelIndex;
            return m;
        }

        public String getUuid() {
            return uuid;
        }

        public String getText() {
            return text;
        }

        /** The size (page pixels) text fits the box at. */
        int measure(String value) {
            TextPaint paint = TextMeasurer.createPaint(textInfo);
            // The measured size is rounded and never below 1.
            return Math.max(1, Math.round(TextMeasurer.measureTextSize(paint, textInfo, value, width, height, lines)));
        }

        /** Whether value still fits the box at the text's smallest size. */
        boolean fits(String value) {
            // An empty text, or a box without width, always fits. The smallest size is the text's
            // minimum, or 6 when none is set. The text is wrapped at the box width at that size.
            // It fits when it takes no more lines than allowed and its height fits the box; a
            // height of 0 or below means no height limit. For example, with lines = 2, a text that
            // wraps to 3 lines does not fit.
            if (TextUtils.isEmpty(value) || width <= 0) {
                return true;
            }
            TextInfo smallest = textInfo.copy();
            float min = textInfo.getSizeMin() > 0 ? textInfo.getSizeMin() : 6f;
            smallest.setSize(min);
            smallest.setSizeMin(min);
            TextPaint paint = TextMeasurer.createPaint(smallest);
            paint.setTextSize(min);
            android.text.StaticLayout layout = android.text.StaticLayout.Builder
                    .obtain(value, 0, value.length(), paint, width).setIncludePad(false).build();
            return layout.getLineCount() <= lines && (height <= 0 || layout.getHeight() <= height);
        }
    }

    /** Refuses input that would no longer fit the text's box. */
    public static class MeasureInputFilter implements InputFilter {
        private final MeasureModel model;

        public MeasureInputFilter(MeasureModel model) {
            this.model = model;
        }

        /** The model's text cut to the longest start that fits its box. */
        public static String format(MeasureModel model) {
            // A null model gives null, and a null text gives an empty string. Each step cuts one
            // character and lays out the whole text again.
            if (model == null || model.text == null) {
                return model == null ? null : "";
            }
            String text = model.text;
            while (!text.isEmpty() && !model.fits(text)) {
                text = text.substring(0, text.length() - 1);
            }
            return text;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning null accepts the change as typed. result is the field as it would read
            // after the change. For example, dest "abc" with "b" (dstart 1, dend 2) replaced by
            // "xyz" gives "axyzc".
            if (model == null) {
                return null;
            }
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            if (model.fits(result)) {
                return null;
            }
            // Keep as much of the input as still fits.
            for (int n = end - start - 1; n > 0; n--) {
                String part = dest.subSequence(0, dstart).toString() + source.subSequence(start, start + n)
                        + dest.subSequence(dend, dest.length());
                if (model.fits(part)) {
                    return source.subSequence(start, start + n);
                }
            }
            return "";
        }
    }

    /** The host of the editor: gets the edited text and the size it fits at. */
    public interface TextEditListener {
        void onTextEdited(MeasureModel model, int textSize);

        /**
         * Called when the dialog closes without OK.
         */
        void onTextEditDismissed(MeasureModel model);

        /**
         * Called after each change; model.text holds the current text.
         */
        void onTextEditPreview(MeasureModel model);

        /** The label text being edited, or null. */
        PaperModel.LabelComp getEditingLabel();
    }

    /** A host whose texts can carry a photo (photo-text components). */
    public interface TextEditHost {
        /**
         * The photo-text component being edited, or null.
         */
        PaperModel.ImageTextComp getCurrentImageTextComp();

        void onImageTextChange(PaperModel.ImageTextComp comp);

        void onImageTextDelete(PaperModel.ImageTextComp comp);

       /**
        * True when the second line is edited; the photo actions are then hidden.
        */
       boolean isEditingSubText();
    }

    /** A host with label texts: the labels other texts of the page have taken. */
    public interface LabelEditHost {
        ArrayList<TemplateModel.Label> getOtherLabels(PaperModel.LabelComp except);
    }
}
