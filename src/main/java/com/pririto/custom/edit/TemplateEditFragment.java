/*
 * Edits one template page as raw JSON. Each element on the page becomes a list row holding its
 * pretty-printed Gson JSON, tapping a row opens one shared JSON editor, and a long-press drag
 * reorders the rows. The template and page ids arrive as arguments, are read in onCreate and are
 * resolved through TemplateManager in onActivityCreated. Apply writes the editor text into that
 * row's EditItem only. Save reparses every row in list order, replaces the page's elements and
 * writes the whole template to the template root directory. The host hears of back and of a
 * successful save through TemplateEditListener.
 */
package com.pririto.custom.edit;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.edit.model.TemplateModel;
import com.pririto.custom.edit.model.TemplatePages;
import com.pririto.photoprint.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemplateEditFragment extends BaseFragment {

    private static final String ARG_TEMPLATE_ID = "ARG_TEMPLATE_ID";
    private static final String ARG_PAGE_ID = "ARG_PAGE_ID";

    TextView btnBack;
    TextView titleView;
    TextView btnNext;

    // 列表
    RecyclerView itemList;
    EditText jsonEditor;

    private TemplateEditListener listener;

    /**
     * Created with the fragment so that onCreate can set its click listener before any view
     * exists.
     */
    private ItemAdapter adapter = new ItemAdapter();

    //要编辑的模板
    private TemplateItem document;
    //要编辑的模板页
    private TemplateModel.Page page;

    private String templateId;
    private String pageId;

    /**
     * The row whose text the JSON editor is showing; it is set on a row tap and cleared when
     * hideJsonEditor closes a visible editor.
     */
    private EditItem editingItem;

    public TemplateEditFragment() {
        // Required empty public constructor
    }

    /**
     * Rebuilds every row from the current page, so unsaved edits and drag order are lost, because
     * setData creates fresh EditItems from the elements.
     */
    private void refreshAdapter(){
        if(null == page){
            adapter.setData(null);
        }else{
            adapter.setData(page.getElements());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The keyboard is always asked to hide, but the state reset runs only while the editor is
     * visible, so a repeated call changes nothing further.
     */
    private void hideJsonEditor(){
        hideKeyboard();
        if(jsonEditor != null && jsonEditor.getVisibility() == View.VISIBLE){
            editingItem = null;
            jsonEditor.setVisibility(View.GONE);
            jsonEditor.setText("");
            btnNext.setText("保存");
        }
    }

    /**
     * Exceptions are printed and swallowed, so a failure here never stops the editor from closing.
     */
    private void hideKeyboard(){
        try {
            Context c = getContext();
            if (c == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && null != jsonEditor) {
                imm.hideSoftInputFromWindow(jsonEditor.getWindowToken(), 0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void bindViews(View view) {
        btnBack = view.findViewById(R.id.btn_titlebar_back);
        titleView = view.findViewById(R.id.tv_titlebar_title);
        btnNext = view.findViewById(R.id.btn_titlebar_next);
        itemList = view.findViewById(R.id.data_list_layout);
        jsonEditor = view.findViewById(R.id.edit_view_json);
        //绑定控件的事件监听
        view.findViewById(R.id.btn_titlebar_back).setOnClickListener(this::onTitleBarClick);
        view.findViewById(R.id.btn_titlebar_next).setOnClickListener(this::onTitleBarClick);
    }

    /**
     * The ids travel in the fragment's argument Bundle, which Android restores on re-creation, and
     * onCreate reads them back.
     */
    public static TemplateEditFragment newInstance(String templateId, String pageId) {
        TemplateEditFragment fragment = new TemplateEditFragment();
        Bundle bundle = new Bundle(2);
        bundle.putString(ARG_TEMPLATE_ID, templateId);
        bundle.putString(ARG_PAGE_ID, pageId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void onTitleBarClick(View view) {
        // A click is dropped whenever isFastClick reports true.
        if (isFastClick()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.btn_titlebar_back) {
            // Back first closes an open editor without applying its text, and only a later back
            // reaches the listener.
            if(jsonEditor != null && jsonEditor.getVisibility() == View.VISIBLE){
                hideJsonEditor();
                return;
            }

            if (listener != null) {
                listener.onPageBack(templateId,pageId);
            }
        } else if (id == R.id.btn_titlebar_next) {
            // While the editor is open this button applies: the raw text is stored on the row
            // without parsing, so a JSON mistake only shows up on save. If no row is being edited,
            // the press falls through to a save.
            if(jsonEditor != null && jsonEditor.getVisibility() == View.VISIBLE){
                if(editingItem != null){
                    //json格式
                    editingItem.text = jsonEditor.getText().toString();
                    hideJsonEditor();
                    // A full refresh redraws the edited row with its new text.
                    adapter.notifyDataSetChanged();
                    return;
                }
            }

            // The listener is called only after the template file was written; on any parse or
            // write failure nothing else happens.
            if(saveTemplate()){
                if (listener != null) {
                    listener.onPageApply(templateId,pageId, page);
                }
            }
        }
    }

    /**
     * Rows are parsed in their current list order, so drag order becomes element order. The first
     * failing row stops the loop and is reported by its 1-based position; for example, a bad third
     * row is reported as 3, and nothing is written.
     */
    private boolean saveTemplate(){
        ArrayList<TemplateModel.Page.Element> elements = new ArrayList<>();
        int index = 0;
        boolean error = false;
        for(EditItem item:adapter.getItems()){
            // Checked at the top of each pass so that the loop ends right after the failing row.
            if(error){
                break;
            }
            ++index;
            try {
                TemplateModel.Page.Element element = TemplateModel.parseElement(item.text);
                if (null != element) {
                    elements.add(element);
                } else{
                    showShortToast("第"+index+"个出错了");
                    error = true;
                }
            }catch (Exception ex){
                ex.printStackTrace();
                error = true;
                    showShortToast("第"+index+"个出错了\n"+ex.getMessage());
            }
        }

        if(error){
            //出错的话不保存
            return false;
        }

        // When no page was resolved the list is empty and the loop passes, so this check is what
        // stops the save.
        if(null == page || null == document){
            showShortToast("保存失败!");
            return false;
        }

        // The page is the same object found in the document's page list, so replacing its elements
        // in place changes the model that is written below, and that change stays in memory even
        // if the write fails.
        page.getElements().clear();
        page.getElements().addAll(elements);
        File dir = TemplateManager.getTemplateRootDir();
        boolean result = TemplatePages.writeTemplate(this.templateId,dir,document.getTemplatePages().getModel());
        if(result){
            showShortToast("模板更新成功:"+dir.getAbsolutePath()+"/"+this.templateId);
        }else{
            showShortToast("保存失败!");
        }

        return result;
    }

    /**
     * Lets the host consume back presses: returns true when it closed the editor, and false to let
     * the host handle back itself.
     */
    public boolean handleBackPressed() {
        if(jsonEditor != null && jsonEditor.getVisibility() == View.VISIBLE){
            hideJsonEditor();
            return true;
        }
        return false;
    }

    /**
     * State and list are cleared first, so any early return leaves an empty list. A page id with
     * no match leaves page null while document is still set, which shows an empty list and makes a
     * later save fail.
     */
    public void loadPage(String templateId, String pageId) {
        document = null;
        page = null;
        refreshAdapter();

        if (TextUtils.isEmpty(templateId) || TextUtils.isEmpty(pageId)) {
            return;
        }

        TemplateItem item = TemplateManager.getInstance().findTemplate(templateId);
        if (item == null || item.getTemplatePages() == null) {
            //无效的模板
            return;
        }

        ArrayList<TemplateModel.Page> list = item.getTemplatePages().getPages();
        if (list == null || list.isEmpty()) {
            return;
        }

        for (TemplateModel.Page page : list) {
            // pageId is known non-empty here, so calling equals on it copes with a page whose id
            // is null.
            if (pageId.equals(page.getId())) {
                this.page = page;
                break;
            }
        }
        this.document = item;
        refreshAdapter();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadPage(this.templateId, this.pageId);

        refreshAdapter();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TemplateEditListener) {
            listener = (TemplateEditListener) context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.templateId = getArguments().getString(ARG_TEMPLATE_ID);
            this.pageId = getArguments().getString(ARG_PAGE_ID);
        }

        // A tap on a row's content opens the editor with that row's current text and switches the
        // next button to the apply label. The row object itself is kept, so apply writes straight
        // into it.
        adapter.setListener(new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ItemAdapter.ItemViewHolder holder, EditItem item) {
                // Taps are ignored until onCreateView has bound the editor.
                if(jsonEditor == null){
                    return;
                }

                editingItem = item;
                jsonEditor.setText(item.text);
                jsonEditor.setVisibility(View.VISIBLE);
                btnNext.setText("应用");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_template_editer, container, false);

        bindViews(view);

        // The fragment starts in save mode, and the label changes to apply only while the editor
        // is open.
        btnNext.setText("保存");
        btnNext.setVisibility(View.VISIBLE);

        int dividerHeight = getResources().getDimensionPixelSize(R.dimen.space_10);
        itemList.setHasFixedSize(true);
        itemList.addItemDecoration(new ColorDividerDecoration(dividerHeight));
        itemList.setLayoutManager(new LinearLayoutManager(container.getContext(), LinearLayoutManager.VERTICAL, false));
        itemList.setAdapter(adapter);

        // 拖拽
        ItemTouchHelper.Callback dragCallback = new DragCallback(adapter);
        // Dragging reorders rows in the adapter list only; the page itself changes only on save.
        ItemTouchHelper touchHelper = new ItemTouchHelper(dragCallback);
        touchHelper.attachToRecyclerView(itemList);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface TemplateEditListener {
        void onPageApply(String templateId, String pageId, TemplateModel.Page page);
        void onPageBack(String templateId, String pageId);
    }


    static class ItemAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> {

        /**
         * Final and passed by reference to saveTemplate and DragCallback, which read and reorder
         * it directly.
         */
        private final ArrayList<EditItem> items = new ArrayList<>();

        private OnItemClickListener listener;

        public ItemAdapter() {
        }

        public ArrayList<EditItem> getItems(){
            return items;
        }

        /**
         * Each element is wrapped in a new EditItem, which serializes it to JSON at this point.
         */
        public void setData(List<TemplateModel.Page.Element> elements) {
            items.clear();
            if(elements == null){
                return;
            }
            for(TemplateModel.Page.Element element:elements){
                items.add(new EditItem(element));
            }
        }

        public void setListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        static class ItemViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {

            private TextView typeView;
            private TextView contentView;

            public ItemViewHolder(View itemView) {
                super(itemView);

                typeView = itemView.findViewById(R.id.txt_type);
                contentView = itemView.findViewById(R.id.edit_content);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder, int position) {
            // Ignores a position beyond the current list.
            if (position >= this.items.size()) {
                return;
            }

            EditItem item = this.items.get(position);

            if (viewHolder instanceof TemplateEditFragment.ItemAdapter.ItemViewHolder) {
                final TemplateEditFragment.ItemAdapter.ItemViewHolder holder = (TemplateEditFragment.ItemAdapter.ItemViewHolder) viewHolder;

                // The listener is set again on every bind so that a recycled holder reports the
                // row it now shows.
                holder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null) {
                            listener.onItemClick(holder,item);
                        }
                    }
                });

                bindTypeLabel(item,holder);
            }
        }

        /**
         * Inside the text branch, the date, location, label-text and image-text subtypes are
         * checked before falling back to the plain text label. An element that matches none of the
         * listed types leaves the type label unchanged, while the content text is always rebound.
         */
        private void bindTypeLabel(EditItem item,ItemViewHolder holder){
            if(item.element instanceof TemplateModel.Page.ColorElement){
                holder.typeView.setText("颜色块");
            }else if(item.element instanceof TemplateModel.Page.GradientElement){
                holder.typeView.setText("渐变色块");
            }else if(item.element instanceof TemplateModel.Page.MaterialElement){
                holder.typeView.setText("素材");
            }else if(item.element instanceof TemplateModel.Page.ImageElement){
                holder.typeView.setText("图片");
            }else if(item.element instanceof TemplateModel.Page.EllipseElement){
                holder.typeView.setText("椭圆");
            }else if(item.element instanceof TemplateModel.Page.RoundRectElement){
                holder.typeView.setText("圆角矩形");
            }else if(item.element instanceof TemplateModel.Page.TextBasedElement){
                if(item.element instanceof TemplateModel.Page.DateElement) {
                    holder.typeView.setText("日期");
                }else if(item.element instanceof TemplateModel.Page.LocationElement){
                    holder.typeView.setText("地理位置");
                }else if(item.element instanceof TemplateModel.Page.LabelTextElement){
                    holder.typeView.setText("标签文本");
                }else if(item.element instanceof TemplateModel.Page.ImageTextElement){
                    holder.typeView.setText("图文");
                }else{
                    holder.typeView.setText("文字");
                }
            }

            holder.contentView.setText(item.text==null?"":item.text);
        }

        @NonNull
        @Override
        public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_comp, parent, false);
            return new ItemViewHolder(itemView);
        }

        public interface OnItemClickListener {
            void onItemClick(ItemViewHolder holder, EditItem item);
        }
    }

    /**
     * Pairs the original element, used only to pick the type label, with editable JSON text that
     * save parses in its place.
     */
    static class EditItem{

        public TemplateModel.Page.Element element;

        public String text;

        public EditItem(TemplateModel.Page.Element element){
            this.element = element;

            // Pretty printing puts one field per line for editing, and serializeNulls keeps null
            // fields visible so they can be filled in.
            Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
            this.text = gson.toJson(element);
        }
    }

    /**
     * Allows vertical drag only, with swipe flags of 0, and moves rows in the adapter's item list
     * as the drag passes over them.
     */
    public static class DragCallback extends ItemTouchHelper.Callback {
        private static final String TAG = "u$c";

        private ItemAdapter adapter;

        public DragCallback(ItemAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getMovementFlags(@NonNull androidx.recyclerview.widget.RecyclerView recyclerView, @NonNull androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder) {
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public void onSwiped(@NonNull androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean onMove(@NonNull androidx.recyclerview.widget.RecyclerView recyclerView, androidx.recyclerview.widget.RecyclerView.ViewHolder srcViewHolder, androidx.recyclerview.widget.RecyclerView.ViewHolder targetViewHolder) {
            // Adjacent swaps shift every item between the two positions by one. For example, a
            // move from 1 to 3 swaps (1,2) and then (2,3), so the dragged item lands at 3 and the
            // items that were at 2 and 3 move up to 1 and 2.
            int fromPosition = srcViewHolder.getAdapterPosition();
            int toPosition = targetViewHolder.getAdapterPosition();

            ArrayList<EditItem> items = adapter.getItems();
            if (items == null) {
                return false;
            }

            //更新list数据
            if (fromPosition < toPosition) {
                for (int idx = fromPosition; idx < toPosition; ++idx) {
                    Collections.swap(items, idx, idx + 1);
                }
            } else {
                for (int idx = fromPosition; idx > toPosition; --idx) {
                    Collections.swap(items, idx, idx - 1);
                }
            }

            //通知 adapter 内容改变
            if (recyclerView.getAdapter() != null) {
                // A move notification, rather than a full refresh, lets the dragged view carry on
                // with its drag.
                recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
            }
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public void onSelectedChanged(androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // Only drags are dimmed; clearView restores full opacity when the gesture ends.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // 拖拽时, 修改透明度
                viewHolder.itemView.setAlpha(0.5f);
            }
        }

        @Override
        public void clearView(@NonNull androidx.recyclerview.widget.RecyclerView recyclerView, @NonNull androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setAlpha(1.0f);
        }

        // 值越大,则滚动速度越快
        @Override
        public int interpolateOutOfBoundsScroll(@NonNull androidx.recyclerview.widget.RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
            // The framework's scroll amount is doubled, then its size is clamped to between 11 and
            // 40 with the sign kept. For example, a base of 3 gives 11, 10 gives 20, and -30 gives
            // -40.
            final int standardSpeed = super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
            final int minimumAbsVelocity = 11;
            final int maximumAbsVelocity = 40;
            final int roundedStandardVelocity;
            // Detect if standardSpeed is positive or negative value.  If the value is
            // less than zero, we need to swap the max and min values.
            if (standardSpeed > 0) {
                roundedStandardVelocity = Math.min(Math.max(minimumAbsVelocity, standardSpeed * 2), maximumAbsVelocity);
            } else {
                roundedStandardVelocity = Math.max(Math.min(-minimumAbsVelocity, standardSpeed * 2), -maximumAbsVelocity);
            }
            return roundedStandardVelocity;
        }
    }
}
