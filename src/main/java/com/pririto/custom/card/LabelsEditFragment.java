/*
 * Lists every label text field of a set of PaperModel pages in one scrolling form, with required
 * fields first, and hands the pages to a host once nothing is left unfilled. The host is the
 * attaching Context when it implements LabelsHost, and onCreateView pulls its pages through
 * bindAdapter; setData and updateData swap in other pages later. After every edit, each row's
 * EditText writes its whole text into its TextComp, so the pages already hold the input when
 * checkAndSubmit runs. checkAndSubmit hides the keyboard and gathers unfilled items from all
 * pages, then either toasts and scrolls to the first one or calls host.onSubmitPapers.
 */
package com.pririto.custom.card;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.edit.MeasureTextEditFragment;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.PaperModel.LabelComp;
import com.pririto.custom.edit.model.PaperModel.LabelItem;
import com.pririto.custom.edit.model.PaperModel.TextComp;
import com.pririto.custom.edit.model.TemplateModel;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 文本编辑
 */
public class LabelsEditFragment extends BaseFragment {
    /**
     * Key under which newInstance stores the mode and onCreate reads it back.
     */
    private static final String ARG_MODE_KEY = "ARG_MODE";

    /**
     * Holds MODE_NORMAL or MODE_SINGLE and stays MODE_NORMAL (0) when no arguments were set; only
     * checkAndSubmit reads it, through isSingleMode.
     */
    private int mode;//列表编辑模式

    //普通模式
    public static final int MODE_NORMAL = 0;
    //单张模式
    public static final int MODE_SINGLE = 1;

    /**
     * Puts the mode in the fragment arguments, which the framework keeps when it recreates the
     * fragment, unlike a field set after construction.
     */
    public static LabelsEditFragment newInstance(int mode) {
        LabelsEditFragment fragment = new LabelsEditFragment();
        Bundle args = new Bundle(2);
        args.putInt(ARG_MODE_KEY, mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Kept public and empty because the framework recreates fragments through the no-argument
     * constructor.
     */
    public LabelsEditFragment() {
    }

    /**
     * Set in onAttach only when the Context implements LabelsHost, and cleared in onDetach; every
     * use checks it for null.
     */
    private LabelsHost host;
    RecyclerView recyclerView;
    /**
     * Created once per fragment and kept across view re-creations; it owns the flattened, sorted
     * row list built from paperModels.
     */
    private final TextCompAdapter adapter = new TextCompAdapter();
    /**
     * The same list reference the adapter was given; checkAndSubmit validates it and passes it to
     * the host unchanged.
     */
    private ArrayList<PaperModel> paperModels;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof LabelsHost) {
            host = (LabelsHost) context;
        } else {
            // Without a host the form still works, but onCreateView shows no rows and
            // checkAndSubmit submits to no one.
            host = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt returns 0, that is MODE_NORMAL, when the key is absent.
            mode = getArguments().getInt(ARG_MODE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_labels_edit, container, false);
        // Must run first, because setupRecyclerView and bindAdapter both dereference recyclerView.
        findRecyclerView(view);

        // Registering a listener makes the root clickable, so taps on empty space stop here
        // instead of reaching views behind the fragment.
        view.setOnClickListener(LabelsEditFragment::onRootClick);

        setupRecyclerView();

        bindAdapter();

        return view;
    }

    /**
     * Overrides the mode given in the arguments and shows these papers, without asking the host.
     */
    public void setData(int mode, ArrayList<PaperModel> papers) {
        this.mode = mode;
        // If this is called before onCreateView, the value is replaced: bindAdapter then reloads
        // paperModels from the host, or sets it to null when there is no host.
        this.paperModels = papers;
        adapter.setPapers(papers);
        // setPapers rebuilds the whole row list, so a full refresh is needed; no single-item
        // change is known.
        adapter.notifyDataSetChanged();
    }

    private static void onRootClick(View view) {

    }

    private void bindAdapter() {
        // No host gives null, which the adapter turns into an empty list.
        paperModels = host == null ? null : host.getPapers();
        adapter.setPapers(paperModels);

        recyclerView.setAdapter(adapter);
    }

    private void findRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.layout_data);
    }

    private void setupRecyclerView() {
        Context context = getActivity();

        // The divider's thickness and colour come from resources, and the decoration draws it
        // between rows.
        int decorationHeight = getResources().getDimensionPixelSize(R.dimen.global_line_height);
        // Declares that adapter changes never alter the list's own size, so item updates need no
        // re-measure of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        int decorationColor = getResources().getColor(R.color.color_line_gray);
        recyclerView.addItemDecoration(new ColorDividerDecoration(
                decorationHeight, decorationColor));

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    private boolean isSingleMode() {
        return MODE_SINGLE == mode;
    }

    /**
     * 滚动到指定的位置
     */
    private void scrollToComp(PaperModel.TextComp comp) {
        if (comp == null) {
            return;
        }

        if (recyclerView == null) {
            return;
        }

        // Rows are matched by reference through findPosition; a null comp, a missing view or a
        // comp with no row (-1) leaves the scroll where it is.
        int index = adapter.findPosition(comp);
        if (index < 0) {
            return;
        }

        recyclerView.smoothScrollToPosition(index);
    }

    /**
     * 隐藏输入法
     */
    public void hideKeyboard() {

        // Any exception here is printed and swallowed, so callers such as checkAndSubmit always
        // carry on.
        try {
            // Before onCreateView there is no view, and so no window token to hide the keyboard
            // from.
            if (recyclerView == null) {
                return;
            }

            Context context = getContext();
            if (context == null) {
                return;
            }

            InputMethodManager inputMethodManager
                    = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager == null) {
                return;
            }

            // The list's window token is used; EditTexts inside the list share that window.
            inputMethodManager.hideSoftInputFromWindow(
                    recyclerView.getWindowToken(),
                    0);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 检查并提交
     */
    public void checkAndSubmit() {

        // Runs before validation, so the keyboard closes whether the check fails or the pages are
        // submitted.
        hideKeyboard();

        if (paperModels != null) {
            // 收集所有未填写的文案
            ArrayList<LabelItem> uncheckeds = new ArrayList<>();

            for (PaperModel paperModel : paperModels) {
                // Passes true in normal mode and false in single mode; what the flag selects is
                // decided inside PaperModel.
                uncheckeds.addAll(paperModel.getUnFilledTextComps(!isSingleMode()));
            }

            if (!uncheckeds.isEmpty()) {
                //找到了未填項
                LabelItem fastItem = uncheckeds.get(0);
                // A label with a null name gives just the prefix "请填写:".
                this.showShortToast("请填写:" + StringUtils.nullToEmpty(fastItem.label.name));
                // If that comp has no row in the adapter, the scroll is skipped but submission is
                // still blocked.
                scrollToComp(fastItem.textComp);
                return;
            }
        }

        // When paperModels is null, validation is skipped and the host receives null.
        if (host != null) {
            host.onSubmitPapers(paperModels);
        }
    }

    /**
     * Has the same effect as setData: it replaces the mode and the pages and redraws every row.
     */
    public void updateData(int mode, ArrayList<PaperModel> paperModels) {
        this.mode = mode;
        this.paperModels = paperModels;

        adapter.setPapers(paperModels);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the detached Context, so later checkAndSubmit calls skip the host.
        host = null;
    }

    /**
     * Flattens the label items of all given pages into one row list. Each row gets an EditText
     * whose filters and key listener follow the label's input type, and edits are written back
     * into the item's TextComp.
     */
    private static class TextCompAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final String TAG = "q0$a";
        private static int s_count = 0;

        public interface OnItemClickListener {
            void onItemClick(TextCompViewHolder holder, LabelItem data);
        }

        static class TextCompViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;
            private EditText valueEdit;

            public TextCompViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.txt_prop_name);
                valueEdit = itemView.findViewById(R.id.edit_prop_value);
            }
        }

        private final ArrayList<LabelItem> items = new ArrayList<>();
        /**
         * Optional row-tap callback; while it is null, taps on rows do nothing.
         */
        private OnItemClickListener listener;

        private ArrayList<PaperModel> papers;

        public TextCompAdapter() {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * 查找文案框在列表中的索引，用于滚动到可见位置。
         */
        public int findPosition(PaperModel.TextComp comp) {
            // Returns -1 for null or no match; the comparison is by reference, so an equal but
            // distinct TextComp does not match.
            if (comp == null) {
                return -1;
            }

            for (int i = 0; i < items.size(); i++) {
                LabelItem item = items.get(i);
                if (comp == item.textComp) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * 填充文案框数据源，并将“必填”项排在最前。
         */
        public void setPapers(ArrayList<PaperModel> paperModels) {
            this.papers = paperModels;
            // Rebuilt from scratch on every call, so rows from earlier pages never linger.
            items.clear();

            if (papers != null) {
                for (PaperModel paper : papers) {
                    items.addAll(paper.getLabelTexts());
                }

                // Collections.sort is stable, so page order is kept within the required rows and
                // within the optional rows. For example, optional A, required B, optional C,
                // required D sorts to B, D, A, C.
                Collections.sort(items, (o1, o2) -> {
                    boolean required1 = o1.isRequired();
                    boolean required2 = o2.isRequired();
                    if (required1 == required2) {
                        return 0;
                    }

                    return required1 ? -1 : 1;
                });
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }


        /**
         * 点击回调
         */
        private void dispatchClick(@NonNull TextCompViewHolder holder,
                                   @NonNull LabelItem item, View view) {
            if (listener != null) {
                listener.onItemClick(holder, item);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_vcard_property_edit, parent, false);
            return new TextCompViewHolder(view);
        }

        /**
         * After each edit, writes the full current text into its TextComp, not just the changed
         * range; one watcher serves one comp per binding.
         */
        public static class ValueWatcher implements TextWatcher {
            @NonNull
            private final TextComp comp;

            public ValueWatcher(@NonNull TextComp comp) {
                this.comp = comp;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                comp.setText(content);
            }
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                     int position) {
            if (position >= items.size()) {
                return;
            }

            LabelItem itemData = items.get(position);
            TextCompViewHolder viewHolder = (TextCompViewHolder) holder;

            // The watcher is cleared here and a new one is attached only after the setText calls
            // below. Text set for this row during binding is therefore not written into the comp
            // of the item this recycled row showed before.
            AppUtils.setTextWatcher(viewHolder.valueEdit, null);
            // Default filters for the null-item case; non-null items get their own filters further
            // down.
            viewHolder.valueEdit.setFilters(VCard.inputFiltersFor("text"));

            //需要避免复用导致的单元格混乱
            if (itemData == null) {
                // Clears every field a previous item could have set, including the click listener,
                // so a recycled row shows nothing stale.
                viewHolder.nameView.setText("");
                viewHolder.valueEdit.setText("");
                viewHolder.valueEdit.setHint("");
                holder.itemView.setOnClickListener(null);
                return;
            }

            TemplateModel.Label label = itemData.label;
            TextComp comp = itemData.textComp;

            // A label that needs filling gets a red asterisk before its name and the hint "必填";
            // other labels get the plain name and "选填".
            if (label.needFilled()) {
                String html = "<font color='#fa5056'>*</font>"
                        + StringUtils.nullToEmpty(label.name);

                Spanned spanned = Html.fromHtml(html);
                viewHolder.nameView.setText(spanned);
                viewHolder.valueEdit.setText(StringUtils.nullToEmpty(comp.getText()));
                viewHolder.valueEdit.setHint("必填");

            } else {
                viewHolder.nameView.setText(StringUtils.nullToEmpty(label.name));
                viewHolder.valueEdit.setText(StringUtils.nullToEmpty(comp.getText()));
                viewHolder.valueEdit.setHint("选填");
            }


            viewHolder.valueEdit.setKeyListener(VCardManager.getKeyListener(label.inputType));

            MeasureTextEditFragment.MeasureModel measureModel;
            // LabelComp rows are measured from the label comp; any other comp goes through
            // fromText with 0 as the second argument.
            if (comp instanceof LabelComp) {
                LabelComp labelComp = (LabelComp) comp;

                measureModel = MeasureTextEditFragment.MeasureModel.fromLabel(labelComp);
            } else {
                measureModel = MeasureTextEditFragment.MeasureModel.fromText(comp, 0);
            }

            MeasureTextEditFragment.MeasureInputFilter measureInputFilter
                    = new MeasureTextEditFragment.MeasureInputFilter(measureModel);

            // The measuring filter is appended after the input-type filters. For example, two type
            // filters give an array of three with the measure filter at index 2, and TextView
            // applies filters in array order.
            InputFilter[] curFilters = VCard.inputFiltersFor(label.inputType);
            InputFilter[] combinedFilters = new InputFilter[curFilters.length + 1];
            System.arraycopy(curFilters, 0, combinedFilters, 0, curFilters.length);
            combinedFilters[combinedFilters.length - 1] = measureInputFilter;

            viewHolder.valueEdit.setFilters(combinedFilters);

            // Attached last, after the text, hint and filters, so only later edits reach the comp.
            AppUtils.setTextWatcher(viewHolder.valueEdit, new ValueWatcher(comp));

            // The lambda captures this row's current item; rebinding replaces it, so a tap reports
            // the item now shown.
            holder.itemView.setOnClickListener(view -> {
                dispatchClick(viewHolder, itemData, view);
            });
        }
    }

    /**
     * 宿主提供数据源并接收提交结果。
     */
    public interface LabelsHost {
        VCard getVCard();

        /**
         * Called once per view creation, in bindAdapter.
         */
        ArrayList<PaperModel> getPapers();

        void onPapersUpdated(ArrayList<PaperModel> papers);

        /**
         * Receives the same list the form edited, or null when it had none.
         */
        void onSubmitPapers(ArrayList<PaperModel> papers);
    }
}
