/*
 * Lists label items from the host in a frameless dialog and reports the tapped one back. The host
 * is the attaching Context when it implements RequiredFillHost. getItems fills the list once per
 * view creation, and onLabelChosen receives the choice before the dialog dismisses itself. Rows
 * show only the label name, and each holder keeps the item it was bound to, so a tap reports that
 * item. Without a host the list is empty and a tap only dismisses.
 */
package com.pririto.custom.card;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.TemplateModel;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import java.util.ArrayList;

/**
 * 未填項選擇彈窗。
 */
public class RequiredFillDialog extends DialogFragment {

    public static RequiredFillDialog newInstance() {
        RequiredFillDialog fragment = new RequiredFillDialog();
        return fragment;
    }

    /**
     * Set in onAttach only for a Context that implements RequiredFillHost, and cleared in
     * onDetach.
     */
    private RequiredFillHost host;
    RecyclerView recyclerView;
    /**
     * One adapter per dialog instance, reused if the view is recreated.
     */
    private final LabelAdapter adapter = new LabelAdapter();
    /**
     * The host's list as last fetched; the adapter holds its own copy of the elements.
     */
    private ArrayList<PaperModel.LabelItem> items;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RequiredFillHost) {
            host = (RequiredFillHost) context;
        } else {
            host = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A frameless dialog; the view from onCreateView becomes its content.
        return new Dialog(getActivity(), R.style.dialogNoTitleNoFrame);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_labels_required_fill, container, false);
        findRecyclerView(view);

        // Makes the root clickable, so taps on empty parts of the dialog stop there.
        view.setOnClickListener(RequiredFillDialog::onRootClick);

        setupRecyclerView();

        bindAdapter();

        return view;
    }

    private static void onRootClick(View view) {

    }

    private void bindAdapter() {
        // Null without a host, which setItems turns into an empty list.
        items = host == null ? null : host.getItems();
        adapter.setItems(items);

        // Installed on each view creation, replacing any earlier listener on the shared adapter.
        adapter.setOnItemClickListener((holder, data) -> {
            onLabelSelected(holder, data);
        });

        recyclerView.setAdapter(adapter);
    }

    private void findRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.layout_data);
    }

    /**
     * 设置列表布局。
     */
    private void setupRecyclerView() {
        Context context = getActivity();

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * 选择后将结果回调给数据源，并关闭弹窗。
     */
    private void onLabelSelected(@NonNull LabelAdapter.LabelViewHolder holder,
                                 @NonNull PaperModel.LabelItem data) {
        if (host != null) {
            // Reports the item stored in the holder at bind time, which is the same item passed as
            // data.
            host.onLabelChosen(holder.label);
        }

        // Dismisses whether or not a host received the item.
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        host = null;
    }

    private static class LabelAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final String TAG = "u0$a";
        private static int s_count = 0;

        public interface OnLabelClickListener {
            void onItemClick(LabelViewHolder holder, PaperModel.LabelItem data);
        }

        /**
         * Keeps the bound item so a tap can report it; it is cleared for null entries.
         */
        static class LabelViewHolder extends RecyclerView.ViewHolder {
            private PaperModel.LabelItem label;
            private TextView nameView;

            public LabelViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.txt_prop_name);
            }
        }

        private final ArrayList<PaperModel.LabelItem> items = new ArrayList<>();
        private OnLabelClickListener listener;

        public LabelAdapter() {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * 查找文案框在列表中的索引。
         */
        public int findPosition(PaperModel.TextComp comp) {
            // Returns -1 for a null comp or no match; rows match by reference to their TextComp.
            if (comp == null) {
                return -1;
            }

            for (int i = 0; i < items.size(); i++) {
                PaperModel.LabelItem item = items.get(i);
                if (comp == item.textComp) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * 填充数据源。
         */
        public void setItems(ArrayList<PaperModel.LabelItem> newItems) {
            // Copies the elements into the adapter's own list; null gives an empty list.
            items.clear();

            if (newItems != null) {
                items.addAll(newItems);
            }
        }

        public void setOnItemClickListener(OnLabelClickListener listener) {
            this.listener = listener;
        }


        /**
         * 点击回调
         */
        private void dispatchClick(@NonNull LabelViewHolder holder,
                                   @NonNull PaperModel.LabelItem item, View view) {

            if (listener != null) {
                listener.onItemClick(holder, item);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_label_required, parent, false);
            return new LabelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                     int position) {
            if (position >= items.size()) {
                return;
            }

            PaperModel.LabelItem itemData = items.get(position);
            LabelViewHolder viewHolder = (LabelViewHolder) holder;

            //需要避免复用导致的单元格混乱
            if (itemData == null) {
                // Clears the name, the bound item and the click listener, so a recycled row shows
                // nothing stale and reports nothing.
                viewHolder.nameView.setText("");
                viewHolder.label = null;
                holder.itemView.setOnClickListener(null);
                return;
            }

            viewHolder.label = itemData;

            TemplateModel.Label label = itemData.label;

            // A null name shows as empty text.
            viewHolder.nameView.setText(StringUtils.nullToEmpty(label.name));
            // The lambda captures this row's item; rebinding replaces the listener.
            holder.itemView.setOnClickListener(view -> {
                dispatchClick(viewHolder, itemData, view);
            });
        }
    }

    /**
     * 宿主提供未填項數據源以及選中未填項后的回調。
     */
    public interface RequiredFillHost {
        /**
         * Called once per view creation; a null result shows an empty list.
         */
        ArrayList<PaperModel.LabelItem> getItems();

        /**
         * Called before the dialog dismisses itself.
         */
        void onLabelChosen(PaperModel.LabelItem item);
    }
}
