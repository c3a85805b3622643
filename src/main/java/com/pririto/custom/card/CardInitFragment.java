/*
 * Shows a scrolling form where the user fills in text fields for a set of papers and picks a fixed
 * number of labels, then writes the picks into the papers' label slots and hands the papers to the
 * host activity. LabelAdapter merges the papers into one LabelSet: all text items, all label
 * slots, and labels deduplicated by key and name, with required labels sorted first and
 * preselected. Rows are laid out as a header, one row per item, a second header, then one row per
 * label. Edits go through LabelTextWatcher into the text component and the shared VCard.
 * LabelDragCallback lets the user reorder label rows only, and that order decides which slot each
 * picked label fills when onConfirm runs.
 */
package com.pririto.custom.card;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.card.LabelsEditFragment.LabelsHost;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.edit.MeasureTextEditFragment;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.TemplateModel;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 名片标签录入界面
 */
public class CardInitFragment extends BaseFragment {

    //单页
    public final static int MODE_SINGLE = 1;
    //默认
    public final static int MODE_DEFAULT = 0;

    /**
     * Bundle key that newInstance writes and onCreate reads, so the mode survives when the
     * framework recreates the fragment from its arguments.
     */
    private final static String ARG_MODE = "ARG_MODE";

    /**
     * Bound in onCreateView; it stays null until then, which is why scrollToTop checks it.
     */
    RecyclerView recyclerView;

    public CardInitFragment() {
        // Required empty public constructor
    }

    /**
     * One adapter for the fragment's whole life; updateAdapter and setData refill it rather than
     * replacing it.
     */
    private final LabelAdapter adapter = new LabelAdapter();

    /**
     * Either MODE_SINGLE or MODE_DEFAULT. It comes from the arguments or from setData, and only
     * changes the flag onConfirm passes to getUnFilledTextComps.
     */
    private int mode;
    /**
     * Set in onAttach only when the hosting context implements LabelsHost, and cleared in
     * onDetach. It supplies the papers and receives the submitted result.
     */
    private LabelsHost listener;

    /**
     * The papers being edited and later submitted; they come from the host in updateAdapter or
     * from setData.
     */
    private ArrayList<PaperModel> paperModels;

    /**
     * With no host the adapter gets null, so it shows no rows. Called from onCreateView after
     * setupRecyclerView, so the layout manager and drag helper are in place before the adapter is
     * attached.
     */
    private void updateAdapter() {
        paperModels = (listener == null) ? null : listener.getPapers();
        adapter.setPapers(paperModels);
        recyclerView.setAdapter(adapter);
    }

    private void bindViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.layout_data);
    }

    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The drag callback holds the same adapter, so onMove can read its merged LabelSet and
        // reorder its labels directly.
        new ItemTouchHelper(new LabelDragCallback(adapter)).attachToRecyclerView(recyclerView);
    }

    private boolean isSingleMode(){
        return MODE_SINGLE == mode;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CardInitFragment.
     */
    public static CardInitFragment newInstance(int mode) {
        CardInitFragment fragment = new CardInitFragment();
        // The capacity of 2 is only a size hint; one entry is stored.
        Bundle args = new Bundle(2);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 滚动到顶部
     */
    private void scrollToTop(){
        if(recyclerView == null){
            return;
        }
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Validates in three steps and submits only if all pass: the number of picked labels must
     * equal the number of label slots, each picked label is mapped onto a slot, then every paper
     * must have its text components filled. If paperModels is null, the validation is skipped and
     * the host receives null.
     */
    public void onConfirm(){
        hideKeyboard(recyclerView);

        if (paperModels != null) {
            //应该选择的
            final ArrayList<PaperModel.LabelComp> whos = new ArrayList<>();
            // whos holds the label slots of every merged paper; their count is exactly how many
            // labels the user must pick.
            if(null != adapter.getLabelSet()){
                whos.addAll(adapter.getLabelSet().labelComps);
            }

            //用户选择的
            if(adapter.selectedLabels.size() != whos.size()){
                showLongToast("请选择" + whos.size() + "个标签");
                return;
            }

            //选择标签匹配
            final ArrayList<TemplateModel.Label> userSelectedLabels = new ArrayList<>();
            if(null != adapter.getLabelSet()){
                for(TemplateModel.Label label : adapter.getLabelSet().labels){
                    if(adapter.selectedLabels.contains(label)){
                        userSelectedLabels.add(label);
                    }
                }
            }

            // The VCard holds the values typed into label rows by LabelTextWatcher; it is read
            // here to fill each slot.
            final VCard card = VCardManager.getInstance().getCard();
            for(int i=0;i< userSelectedLabels.size();++i){
                TemplateModel.Label labelAsset = userSelectedLabels.get(i);
                //应该选择选项
                PaperModel.LabelComp likeComp = whos.get(i);
                //查找最大相同的
                if(likeComp.labels != null){
                    // An option matching both key and name wins and ends the search. Otherwise the
                    // first option matching only the key is kept, and -1 remains if none matches.
                    // Example: options [phone/Work, phone/Mobile] with asset phone/Mobile: j=0
                    // matches the key, so findIndex=0; j=1 is an exact match, so findIndex=1.
                    int findIndex = -1;//未找到时为-1
                    //应该选择选项
                    for(int j=0;j< likeComp.labels.size();++j){
                        TemplateModel.Label optionLabel = likeComp.labels.get(j);
                        if(labelAsset.isSameKey(optionLabel)){
                            if(labelAsset.isSameName(optionLabel)){//完全相同
                                findIndex = j;
                                break;
                            }else if(findIndex<0){//是第一个匹配的，作为首选
                                findIndex = j;
                            }
                        }
                    }
                    likeComp.labelIndex = findIndex;
                }

                // The slot text is set from the VCard whether or not a matching option was found,
                // and even when the slot has no option list.
                likeComp.setText(card.getValueNamed(labelAsset.key, labelAsset.name));
            }


            // Gathers unfilled text components across all papers, passing true in default mode and
            // false in single mode. Only the first one is named in the toast, and the list scrolls
            // to the top where the item rows sit.
            final ArrayList<PaperModel.LabelItem> unfilledItems = new ArrayList<>();
            for(PaperModel paper : paperModels){
                unfilledItems.addAll(paper.getUnFilledTextComps(!isSingleMode()));
            }

            if(!unfilledItems.isEmpty()){
                showShortToast("请填写:"+ StringUtils.nullToEmpty(unfilledItems.get(0).label.name));
                scrollToTop();
                return;
            }
        }


        if(listener != null){
            listener.onSubmitPapers(paperModels);
        }
    }

    /**
     * Lets a caller replace mode and papers without going through the host. The whole list is
     * notified because the number of rows can change completely, and recyclerView is not touched.
     */
    public void setData(int mode, ArrayList<PaperModel> papers){
        this.mode = mode;
        this.paperModels = papers;
        adapter.setPapers(papers);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be the activity itself. For any other context the listener stays null, so
        // the list is empty and onConfirm submits nothing.
        if(context instanceof LabelsHost){
            this.listener = (LabelsHost) context;
        }else{
            this.listener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, mode keeps its default of 0 (MODE_DEFAULT).
        if (getArguments() != null) {
            mode = getArguments().getInt(ARG_MODE);
        }

        // Set before any row is bound, so that limit and required-label taps reach labelListener.
        adapter.setListener(labelListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_card_init, container, false);
        bindViews(view);
        // A click listener makes the root view clickable, so taps on empty areas are consumed here
        // instead of reaching views under the fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });

        setupRecyclerView();
        updateAdapter();
        return view;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped here so the fragment does not keep the activity after detaching; onConfirm and
        // updateAdapter then treat the host as absent.
        listener = null;
    }

    /**
     * Only the limit and required-label callbacks do anything; toggles and taps on text items are
     * ignored.
     */
    final LabelListener labelListener = new LabelListener(){

        @Override
        public void onLabelToggled(LabelAdapter.LabelViewHolder holder, TemplateModel.Label label, boolean selected) {

        }

        @Override
        public void onTextCompTapped(LabelAdapter.PropertyViewHolder holder, PaperModel.LabelItem item) {

        }

        @Override
        public void onSelectionLimitReached() {
            // The limit is the number of label slots, the same bound that onLabelClick enforces.
            final int labelCount = adapter.getLabelSet() == null ? 0 : adapter.getLabelSet().labelComps.size();
            showShortToast("只能选择" + labelCount + "个标签");
        }

        @Override
        public void onRequiredLabelTapped(LabelAdapter.LabelViewHolder holder, TemplateModel.Label label) {
            if (label == null) {
                return;
            }
            // Required labels are preselected by setPapers and cannot be deselected, so tapping
            // one only explains why.
            if (label.needFilled()) {
                showShortToast("必填标签无法取消");
            }
        }
    };


    /**
     * 标签中的单体属性
     */
    public static class LabelTextWatcher implements TextWatcher{

        /**
         * Null for label rows, whose edits only go to the VCard.
         */
        private final PaperModel.TextComp textComp;
        private final TemplateModel.Label label;
        private final VCard card;

        public LabelTextWatcher(PaperModel.TextComp comp, TemplateModel.Label label, VCard card){
            this.textComp = comp;
            this.label = label;
            this.card = card;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each change writes the whole current text, not a delta, so the component always
            // matches the field.
            if(textComp != null) {
                textComp.setText(s.toString());
            }

            //同步至VCARD
            if(label != null && card != null) {
                // Labels with an empty key update only their text component and are not written to
                // the VCard.
                if(!TextUtils.isEmpty(label.key)) {
                    card.setValueNamed(label.key, s.toString(), label.name);
                }
            }
        }
    }

    /**
     * Restricts dragging to label rows. It reorders the adapter's label list in place and tells
     * the RecyclerView about the move, and nothing can be swiped.
     */
    public static class LabelDragCallback extends ItemTouchHelper.Callback {
        private final static String TAG = "h$c";
        private LabelAdapter adapter;

        public LabelDragCallback(LabelAdapter _adapter){
            adapter = _adapter;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // The rows before the labels are the item rows plus two headers. Example: 3 items give
            // count_header 5, so rows 0–4 stay fixed and label index = position − 5.
            final int count_header = adapter.labelSet.items.size() + 2;
            int sourcePos = source.getAdapterPosition();
            int targetPos = target.getAdapterPosition();

            AppConstants.logWarning(TAG, "move item from:" + sourcePos +" to " + targetPos+", top:" + source.itemView.getTop() );
            // Both ends of the move must be label rows; otherwise the move is refused and nothing
            // changes.
            if(sourcePos < count_header){
                return false;
            }
            if(targetPos < count_header){
                return false;
            }

            PaperModel.LabelSet set = adapter.getLabelSet();
            if(set == null){
                return false;
            }
            final ArrayList<TemplateModel.Label> labels = set.labels;

            // Adjacent swaps shift the labels in between by one, matching what notifyItemMoved
            // expects. Example with count_header 5, moving row 7 to row 5: indices 2↔1, then 1↔0,
            // so the dragged label lands at index 0 and the other two move down one.
            if(sourcePos < targetPos){
                for(int i=sourcePos;i < targetPos; ++i){
                    Collections.swap(labels, i - count_header, i+1 - count_header);
                }
            }else{
                for(int i=sourcePos;i > targetPos; --i){
                    Collections.swap(labels, i - count_header, i-1 - count_header);
                }
            }

            if(recyclerView.getAdapter()!=null) {
                // The list was already reordered, so the animated move keeps rows and data in step
                // without a full rebind.
                recyclerView.getAdapter().notifyItemMoved(sourcePos, targetPos);
            }
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder source, int selectType) {
            super.onSelectedChanged(source, selectType);
            AppConstants.logWarning(TAG, "onSelectedChanged");
            if(selectType == ItemTouchHelper.ACTION_STATE_DRAG){
                // Dims the row being dragged; clearView restores full opacity once the gesture
                // ends.
                source.itemView.setAlpha(0.5f);
            }
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            //滑动删除的时候会调用
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source) {
            super.clearView(recyclerView, source);
            //用户操作完毕后调用此方法
            AppConstants.logWarning(TAG, "clearView, top:" + source.itemView.getTop());
            source.itemView.setAlpha(1);
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder source) {
            AppConstants.logWarning(TAG, "getMovementFlags, top:" + source.itemView.getTop());
            // Header and item rows get no movement flags, so a long press on them never starts a
            // drag.
            final int count_header = adapter.labelSet.items.size() + 2;
            int targetPos = source.getAdapterPosition();
            if(targetPos < count_header){
                return makeMovementFlags(0, 0);
            }

            //控制拖拽的方向，只允许上下拖动
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            //第一个参数为拖动方向，第二个为滑动方向
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            //是否打开侧滑功能 默认为true
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            //是否打开长按拖拽功能 默认为true
            AppConstants.logWarning(TAG, "isLongPressDragEnabled");
            return true;
        }

        @Override
        public int interpolateOutOfBoundsScroll(@NonNull RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds,
                                                int totalSize, long msSinceStartScroll) {
            // Doubles the default edge auto-scroll and clamps its size to between 11 and 40
            // pixels. Example: super returns 3, so max(11,6)=11; 25 gives min(50,40)=40; −8 gives
            // −16. A result of 0 takes the else branch and becomes −11.
            int leftSides = super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
            if(leftSides > 0) {
                return Math.min(Math.max(11, leftSides * 2), 40);
            }else{
                return Math.max(Math.min(-11, leftSides * 2), -40);
            }
        }
    }

    /**
     * Row positions follow this layout: 0 is the basic header, 1..n are items, n+1 is the label
     * header, and the labels follow it. Every index calculation in this class and in
     * LabelDragCallback depends on it.
     */
    private static class LabelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private final static String TAG = "h$d";

        private final static int TYPE_HEADER_BASIC = 1;
        private final static int TYPE_PROPERTY = 2;

        private final static int TYPE_HEADER_LABEL = 3;
        private final static int TYPE_LABEL = 4;

        //1个基本信息头，+属性，+1个信息头，选择的标签
        public LabelAdapter(){}

        private static int counter;
        /**
         * The merged set built by setPapers; when it is null there are no rows.
         */
        private PaperModel.LabelSet labelSet;
        /**
         * Found by contains, so the labels' equals decides identity. setPapers only adds required
         * labels here; onLabelClick adds and removes optional ones.
         */
        private final ArrayList<TemplateModel.Label> selectedLabels = new ArrayList<>();

        private LabelListener listener;

        public void setListener(LabelListener _listener){
            this.listener = _listener;
        }

        @Override
        public int getItemCount() {
            // With no labels, the label header is left out as well. Example: 2 items and 3 labels
            // give 1+2+1+3 = 7 rows.
            if(labelSet == null){
                return 0;
            }
            if(labelSet.labels.isEmpty()){
                return labelSet.items.size()+1;
            }
            return labelSet.items.size()+1+1+labelSet.labels.size();
        }

        @Override
        public int getItemViewType(int position) {
            // labelSet is not null-checked here; it cannot be null because getItemCount returns 0
            // in that case, so no positions are asked for.
            if(position == 0){
                return TYPE_HEADER_BASIC;
            }else if(position > 0 && position <= labelSet.items.size()){
                return TYPE_PROPERTY;
            }else if(position == labelSet.items.size()+1){
                return TYPE_HEADER_LABEL;
            }else{
                return TYPE_LABEL;
            }
        }

        PaperModel.LabelSet getLabelSet() {
            return this.labelSet;
        }

        public void setPapers(ArrayList<PaperModel> papers) {
            this.labelSet = null;
            if (papers == null || papers.isEmpty()) {
                return;
            }


            // The first paper's set is the base; items and slots of the later papers are appended
            // to it.
            labelSet = papers.get(0).getLabelSetSelect();
            for (int i = 1; i < papers.size(); ++i) {
                PaperModel.LabelSet ls = papers.get(i).getLabelSetSelect();
                labelSet.items.addAll(ls.items);
                labelSet.labelComps.addAll(ls.labelComps);

                //去重
                f_1:
                for (TemplateModel.Label label : ls.labels) {
                    for (TemplateModel.Label label2 : labelSet.labels) {
                        if (label.isSameKeyName(label2)) {
                            continue f_1;
                        }
                    }
                    labelSet.labels.add(label);
                }
            }
            //需要排序
            Collections.sort(labelSet.items, LabelAdapter::compareUnfilled);
            Collections.sort(labelSet.labels, LabelAdapter::compareLabelRequired);

            //为分组标签设置可选标签
            for(int i=1;i<papers.size();++i){
                PaperModel paper = papers.get(i);
                final ArrayList<PaperModel.LabelComp> comps = paper.getLabelComps();
                for(PaperModel.LabelComp comp : comps){
                    if(!TextUtils.isEmpty(comp.groupName)){
                        //应该包含的标签
                        comp.labels = labelSet.labels;
                    }
                }
            }

            //默认选中排在前面的必填标签
            for(TemplateModel.Label label : labelSet.labels){
                if(label.needFilled()){
                    if(!selectedLabels.contains(label)) {
                        selectedLabels.add(label);
                    }
                }else{
                    break;
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
            if(vh instanceof PropertyViewHolder){
                final PropertyViewHolder holder = ((PropertyViewHolder) vh);
                // Item rows start after the basic header, so item index = position − 1.
                final PaperModel.LabelItem item = labelSet.items.get(position -1);
                bindProperty(holder, item);
            }else if(vh instanceof LabelViewHolder){
                final LabelViewHolder holder = ((LabelViewHolder) vh);
                // Label index = position − items − 2. Example: 3 items, row 6 gives label 1.
                final TemplateModel.Label label = labelSet.labels.get(position - 1 - labelSet.items.size() - 1);
                bindLabel(holder, label);
            }else if(vh instanceof HeaderViewHolder){
                HeaderViewHolder holder = (HeaderViewHolder)vh;
                if(position == 0) {
                    holder.getSpaceLine().setVisibility(View.GONE);
                    holder.getTitleView().setText("基本信息");
                    holder.getTipView().setText("");
                }else{
                    holder.getSpaceLine().setVisibility(View.VISIBLE);
                    holder.getTitleView().setText("标签信息");
                    if(labelSet != null) {
                        StringBuilder text = new StringBuilder();
                        // The red "(已选n)" part is added only once something is selected;
                        // onLabelClick rebinds this header to keep the count current.
                        text.append("请选择").append(labelSet.getSelectCount()).append("个标签");
                        if(selectedLabels.size()>0) {
                            text.append("<font color='#fa5056'>(已选" + selectedLabels.size() + ")</font>");
                        }
                        final Spanned sp = Html.fromHtml(text.toString());
                        holder.getTipView().setText(sp);
                    }else{
                        holder.getTipView().setText("");
                    }
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final RecyclerView.ViewHolder holder;

            final View layout;
            // Both header types use the same layout; onBindViewHolder tells them apart by position
            // 0.
            switch (viewType){
                case TYPE_HEADER_BASIC:
                    layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_label_header, parent, false);
                    holder = new HeaderViewHolder(layout);
                    break;

                case TYPE_HEADER_LABEL:
                    layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_label_header, parent, false);
                    holder = new HeaderViewHolder(layout);
                    break;

                case TYPE_PROPERTY:
                    layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vcard_property_edit, parent, false);
                    holder = new PropertyViewHolder(layout);
                    break;

                case TYPE_LABEL:
                    layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_label, parent, false);
                    holder = new LabelViewHolder(layout);
                    break;

                default:
                    layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_label, parent, false);
                    holder = new LabelViewHolder(layout);
                    break;
            }

            return holder;
        }

        static class HeaderViewHolder extends RecyclerView.ViewHolder{
            private View spaceLine;
            private TextView titleView;
            private TextView tipView;
            public HeaderViewHolder(View layout){
                super(layout);
                spaceLine = layout.findViewById(R.id.space_line);
                titleView = (TextView) layout.findViewById(R.id.txt_title);
                tipView = (TextView) layout.findViewById(R.id.txt_tip);
            }

            public TextView getTitleView(){
                return titleView;
            }
            public View getSpaceLine(){
                return spaceLine;
            }
            public TextView getTipView(){
                return tipView;
            }
        }

        static class PropertyViewHolder extends RecyclerView.ViewHolder{
            private TextView nameView;
            private EditText valueEdit;

            public PropertyViewHolder(View layout){
                super(layout);
                nameView = (TextView) layout.findViewById(R.id.txt_prop_name);
                valueEdit = (EditText) layout.findViewById(R.id.edit_prop_value);
            }
            public TextView getNameView(){
                return nameView;
            }
            public EditText getValueEdit(){
                return valueEdit;
            }
        }

        static class LabelViewHolder extends RecyclerView.ViewHolder{
            private View selectTipView;
            private TextView nameView;
            private EditText valueEdit;

            public LabelViewHolder(View layout){
                super(layout);
                selectTipView = layout.findViewById(R.id.img_select_tip);
                nameView = (TextView) layout.findViewById(R.id.txt_prop_name);
                valueEdit = (EditText) layout.findViewById(R.id.edit_prop_value);
            }
            public TextView getNameView(){
                return nameView;
            }
            public EditText getValueEdit(){
                return valueEdit;
            }
        }


        private void bindProperty(PropertyViewHolder holder, PaperModel.LabelItem item){
            //移除监听
            AppUtils.setTextWatcher(holder.getValueEdit(), null);
            holder.getValueEdit().setFilters(VCard.inputFiltersFor("text"));
            if(item == null){
                holder.getNameView().setText("");
                holder.getValueEdit().setText("");
                holder.getValueEdit().setHint("");
                holder.itemView.setOnClickListener(null);
                return;
            }

            final PaperModel.TextComp textComp = item.textComp;
            final TemplateModel.Label label = item.label;

            // Required labels get a red asterisk and the hint "必填"; optional ones get "选填". Both
            // show the component's current text.
            if (label.needFilled()) {
                Spanned named = Html.fromHtml("<font color='#fa5056'>*</font>" + StringUtils.nullToEmpty(label.name));
                holder.getNameView().setText(named);
                holder.getValueEdit().setText(StringUtils.nullToEmpty(textComp.getText()));
                holder.getValueEdit().setHint("必填");
            }else {
                holder.getNameView().setText(StringUtils.nullToEmpty(label.name));
                holder.getValueEdit().setText(StringUtils.nullToEmpty(textComp.getText()));
                holder.getValueEdit().setHint("选填");
            }

            //输入键盘
            holder.getValueEdit().setKeyListener(VCardManager.getKeyListener(label.inputType));

            //绑定测量过滤
            MeasureTextEditFragment.MeasureModel measureModel;
            // A slot component gets a measure model built from the label; any other text component
            // gets a plain text model.
            if(textComp instanceof PaperModel.LabelComp){
                measureModel = MeasureTextEditFragment.MeasureModel.fromLabel((PaperModel.LabelComp)textComp);
            }else{
                measureModel = MeasureTextEditFragment.MeasureModel.fromText(textComp, 0);
            }

            MeasureTextEditFragment.MeasureInputFilter measureFilter = new MeasureTextEditFragment.MeasureInputFilter(measureModel);
            final InputFilter[] filters = VCard.inputFiltersFor(label.inputType);
            final InputFilter[] filtersWithResult = new InputFilter[filters.length+1];

            System.arraycopy(filters, 0, filtersWithResult, 0, filters.length);

            // The measure filter goes last, after the input-type filters, so it sees the text they
            // have already changed.
            filtersWithResult[filters.length] = measureFilter;
            holder.getValueEdit().setFilters(filtersWithResult);


            // Attached only after the text is set, so filling the field does not echo back into
            // the component or the VCard.
            AppUtils.setTextWatcher(holder.getValueEdit(), new LabelTextWatcher(textComp, label, VCardManager.getInstance().getCard()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onTextCompTapped(holder, item);
                    }
                }
            });
        }

        /**
         * Unlike item rows, the value comes from the VCard by key and name, and the selected state
         * is shown through the row view's selected flag.
         */
        private void bindLabel(LabelViewHolder holder, TemplateModel.Label label){
            //移除监听
            AppUtils.setTextWatcher(holder.getValueEdit(), null);
            holder.getValueEdit().setFilters(VCard.inputFiltersFor("text"));
            if(label == null){
                holder.getNameView().setText("");
                holder.getValueEdit().setText("");
                holder.getValueEdit().setHint("");
                holder.itemView.setOnClickListener(null);
                return;
            }

            holder.itemView.setSelected(selectedLabels.contains(label));

            final VCard card = VCardManager.getInstance().getCard();
            if (label.needFilled()) {
                Spanned named = Html.fromHtml("<font color='#fa5056'>*</font>" + StringUtils.nullToEmpty(label.name));
                holder.getNameView().setText(named);
                holder.getValueEdit().setText(StringUtils.nullToEmpty(card.getValueNamed(label.key, label.name)));
                holder.getValueEdit().setHint("必填");
            } else {
                holder.getNameView().setText(StringUtils.nullToEmpty(label.name));
                holder.getValueEdit().setText(StringUtils.nullToEmpty(card.getValueNamed(label.key, label.name)));
                holder.getValueEdit().setHint("选填");
            }

            holder.getValueEdit().setKeyListener(VCardManager.getKeyListener(label.inputType));


            //绑定测量过滤
            MeasureTextEditFragment.MeasureModel measureModel;

            // Every label row is measured against the first slot. With no slots, only the plain
            // "text" filters set above remain.
            if(labelSet.labelComps.isEmpty()){
                measureModel = null;
            }else {
                measureModel = MeasureTextEditFragment.MeasureModel.fromLabel(labelSet.labelComps.get(0));
            }
            if(measureModel != null) {
                MeasureTextEditFragment.MeasureInputFilter measureFilter = new MeasureTextEditFragment.MeasureInputFilter(measureModel);
                final InputFilter[] filters = VCard.inputFiltersFor(label.inputType);
                final InputFilter[] filtersWithResult = new InputFilter[filters.length + 1];

                System.arraycopy(filters, 0, filtersWithResult, 0, filters.length);
                filtersWithResult[filters.length] = measureFilter;

                holder.getValueEdit().setFilters(filtersWithResult);
            }

            // No component is passed, so label edits go to the VCard only; onConfirm later copies
            // them into the slots.
            AppUtils.setTextWatcher(holder.getValueEdit(), new LabelTextWatcher(null, label, card));
            holder.itemView.setOnClickListener((v)->onLabelClick(label, holder, v));
        }

        /**
         * Required labels only trigger the callback. Optional ones toggle, capped at the number of
         * slots. Example: 2 slots with 2 picked, tapping a third calls onSelectionLimitReached and
         * changes nothing.
         */
        private void onLabelClick(TemplateModel.Label label, LabelViewHolder holder, View v){
            if(label.needFilled()){
                if(listener != null) {
                    listener.onRequiredLabelTapped(holder, label);
                }
                return;
            }

            boolean selected = false;

            if(selectedLabels.contains(label)){
                selectedLabels.remove(label);
            }else{
                if(selectedLabels.size() >= labelSet.labelComps.size()){
                    //已选满
                    if(listener != null) {
                        listener.onSelectionLimitReached();
                    }
                    return;
                }
                selectedLabels.add(label);
                selected = true;
            }
            notifyItemChanged(holder.getAdapterPosition());
            // The label header sits at items + 1; rebinding it updates the selected count.
            notifyItemChanged(labelSet.items.size() + 1);
            if(listener != null) {
                listener.onLabelToggled(holder, label, selected);
            }
        }

        /**
         * Unfilled items sort first. Equal flags return 0, so the stable sort keeps their order.
         */
        private static int compareUnfilled(PaperModel.LabelItem item1, PaperModel.LabelItem item2){
            boolean i1 = item1.isUnfilled();
            boolean i2 = item2.isUnfilled();
            if( i1 == i2){
                return 0;
            }
            return i1? -1 : 1;
        }

        /**
         * Required labels sort first, which the preselection loop in setPapers relies on to stop
         * at the first optional label.
         */
        private static int compareLabelRequired(TemplateModel.Label label1, TemplateModel.Label label2){
            boolean i1 = label1.needFilled();
            boolean i2 = label2.needFilled();
            if( i1 == i2){
                return 0;
            }
            return i1? -1 : 1;
        }
    }

    /**
     * Callbacks from LabelAdapter rows to the fragment; the adapter checks for a null listener
     * before each call.
     */
    public interface LabelListener{
        //点击
        void onLabelToggled(LabelAdapter.LabelViewHolder holder, TemplateModel.Label label, boolean selected);
        void onTextCompTapped(LabelAdapter.PropertyViewHolder holder, PaperModel.LabelItem item);
        void onSelectionLimitReached();
        void onRequiredLabelTapped(LabelAdapter.LabelViewHolder holder, TemplateModel.Label label);
    }
}
