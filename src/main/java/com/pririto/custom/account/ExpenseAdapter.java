/*
 * Feeds expense records into a RecyclerView, one row per record showing title, time and amount.
 * appendItems extends the list for paging and announces just the new range, while replaceItems
 * swaps everything and refreshes the whole list.
 */
package com.pririto.custom.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The expense rows of WalletDetailFragment. Like WalletAdapter it keeps its own copy of the list.
 */
public class ExpenseAdapter extends RecyclerView.Adapter<ExpenseAdapter.ItemViewHolder> {
    /**
     * The adapter's own list; callers' lists are copied in, so later changes to those lists do not
     * reach the rows.
     */
    private final ArrayList<ExpenseRecord> items = new ArrayList<>();

    public void appendItems(List<ExpenseRecord> expenseList) {
        if (null == expenseList || expenseList.isEmpty()) {
            return;
        }
        // The inserted range starts at the old size: with 10 rows and 5 new ones, positions 10 to
        // 14 are announced.
        final int old = getItemCount();
        items.addAll(expenseList);
        notifyItemRangeInserted(old, expenseList.size());
    }

    public void replaceItems(List<ExpenseRecord> list) {
        items.clear();
        if (null != list) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expense, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // Skips a position past the end of the list and a null record, leaving whatever the
        // recycled row showed before.
        if (position >= items.size()) {
            return;
        }
        final ExpenseRecord item = items.get(position);
        if (null == item) {
            return;
        }
        holder.titleView.setText(StringUtils.nullToEmpty(item.getTitle()));
        holder.timeView.setText(StringUtils.nullToEmpty(item.getCreateTime()));
        // Every amount is shown as an outflow, with a minus placed before the text AppUtils
        // formats.
        holder.amountView.setText("-" + item.getMoneyText());
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView timeView;
        final TextView amountView;

        ItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_expense_title);
            timeView = itemView.findViewById(R.id.txt_expense_time);
            amountView = itemView.findViewById(R.id.txt_expense_amount);
        }
    }
}
