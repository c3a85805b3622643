/*
 * Shows the host's pages as a tappable list in a frameless dialog and reports the tapped page
 * back. The host is the attaching Context when it implements PageRequiredHost. It supplies the
 * pages through getPages and each row's title through getPageTitle. A tap reaches onPageSelected
 * through the adapter's listener, which passes the page stored in that row's holder to
 * onPageChosen and then dismisses the dialog. Without a host the list is empty.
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
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import java.util.ArrayList;

/**
 * 页面选择彈窗。
 */
public class PageRequiredDialog extends DialogFragment {
    /**
     * Supplies the pages and their titles, and receives the chosen page.
     */
    public interface PageRequiredHost {
        void onPageChosen(PaperModel data);

        ArrayList<PaperModel> getPages();

        String getPageTitle(PaperModel data);
    }

    /**
     * Takes no arguments; all data comes from the host after attach.
     */
    public static PageRequiredDialog newInstance() {
        PageRequiredDialog fragment = new PageRequiredDialog();
        return fragment;
    }

    /**
     * Set in onAttach only for a Context that implements PageRequiredHost, and cleared in
     * onDetach.
     */
    private PageRequiredHost host;
    RecyclerView recyclerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PageRequiredHost) {
            host = (PageRequiredHost) context;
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
        // The view from onCreateView becomes this dialog's content; the style sets its frame and
        // title.
        return new Dialog(getActivity(), R.style.dialogNoTitleNoFrame);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_required_edit, container, false);
        findRecyclerView(view);

        // The listener makes the root clickable, so taps on empty parts of the dialog stop at the
        // root.
        view.setOnClickListener(PageRequiredDialog::onRootClick);

        setupRecyclerView();

        bindAdapter();

        return view;
    }

    private static void onRootClick(View view) {

    }

    private void bindAdapter() {
        // Null when there is no host, which setItems turns into an empty list.
        ArrayList<PaperModel> items = host == null ? null : host.getPages();

        // A new adapter is made per view creation; it keeps the host so it can fetch row titles
        // while binding.
        PageAdapter adapter = new PageAdapter(host);
        adapter.setItems(items);

        adapter.setOnItemClickListener((holder, data) -> {
            onPageSelected(holder, data);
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
    private void onPageSelected(@NonNull PageAdapter.PageViewHolder holder,
                                @NonNull PaperModel data) {
        // The page is read from the holder, which onBindViewHolder set to the same item the
        // listener received.
        if (host != null) {
            host.onPageChosen(PageAdapter.PageViewHolder.getPage(holder));
        }

        // Dismisses even when no host is attached.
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

    private static class PageAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        public interface OnPageClickListener {
            void onItemClick(PageViewHolder holder, PaperModel data);
        }

        /**
         * Keeps the page bound to this row so a tap can report it; it is read and written through
         * the static helpers.
         */
        static class PageViewHolder extends RecyclerView.ViewHolder {
            private PaperModel page;
            private TextView titleView;

            public PageViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.txt_prop_name);
            }

            static PaperModel getPage(PageViewHolder holder) {
                return holder.page;
            }

            static void bindPage(PageViewHolder holder, PaperModel data) {
                holder.page = data;
            }

            static TextView getTitleView(PageViewHolder holder) {
                return holder.titleView;
            }
        }

        private final ArrayList<PaperModel> items = new ArrayList<>();
        private OnPageClickListener listener;
        /**
         * Used only for row titles; with a null host every title is empty.
         */
        private PageRequiredHost host;

        public PageAdapter(PageRequiredHost host) {
            this.host = host;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }


        /**
         * 填充数据源。
         */
        public void setItems(ArrayList<PaperModel> items) {
            // Copies the elements into the adapter's own list, so later changes to the caller's
            // list show only after another setItems call; null gives an empty list.
            this.items.clear();

            if (items != null) {
                this.items.addAll(items);
            }
        }

        public void setOnItemClickListener(OnPageClickListener listener) {
            this.listener = listener;
        }

        private void dispatchClick(@NonNull PageViewHolder holder,
                                   @NonNull PaperModel item, View view) {

            if (listener != null) {
                listener.onItemClick(holder, item);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_label_required, parent, false);
            return new PageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                     int position) {
            if (position >= items.size()) {
                return;
            }

            PaperModel itemData = items.get(position);
            PageViewHolder viewHolder = (PageViewHolder) holder;

            //需要避免复用导致的单元格混乱
            if (itemData == null) {
                // A null entry clears the title, the bound page and the click listener, so a
                // recycled row keeps nothing from its last item.
                PageViewHolder.getTitleView(viewHolder).setText("");
                PageViewHolder.bindPage(viewHolder, null);
                holder.itemView.setOnClickListener(null);
                return;
            }

            PageViewHolder.bindPage(viewHolder, itemData);

            // A null title, or no host, shows as an empty string.
            PageViewHolder.getTitleView(viewHolder)
                    .setText(
                            StringUtils.nullToEmpty(
                                    host == null ? "" : host.getPageTitle(itemData)
                            )
                    );

            // Taps go through dispatchClick, which does nothing when no listener is set.
            holder.itemView.setOnClickListener(view -> {
                dispatchClick(viewHolder, itemData, view);
            });
        }
    }
}
