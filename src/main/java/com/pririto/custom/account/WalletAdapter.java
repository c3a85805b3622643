/*
 * Shows income records as RecyclerView rows with a round avatar, nickname, reward title, time and
 * amount, and forwards avatar and row taps to a DetailListener. The adapter owns its list:
 * replaceItems resets it and redraws every row, while appendItems adds records at the end and
 * reports only the new range. onCreateViewHolder inflates a row and caches its views in
 * ItemViewHolder, and onBindViewHolder fills those views and attaches fresh click lambdas that
 * capture the bound record.
 */
package com.pririto.custom.account;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

public class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.ItemViewHolder> {
    private static final String TAG = "i1";
    private final ArrayList<IncomeRecord> items = new ArrayList<>();
    private final WalletDetailFragment.DetailListener listener;
    /**
     * Built once and shared by every row, so each load uses the same settings: the default avatar
     * is shown for a missing or failed URL, images are cached in memory and on disk, and RGB_565
     * uses 2 bytes per pixel instead of the 4 of ARGB_8888.
     */
    private final DisplayImageOptions displayOptions;

    public WalletAdapter(WalletDetailFragment.DetailListener listener) {
        this.listener = listener;
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_avator_login)
                .showImageOnFail(R.drawable.default_avator_login)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .resetViewBeforeLoading(false)
                .displayer(new CircleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565) // 减小图片内存占用
                .build();
    }

    /**
     * A null listener makes both avatar and row taps do nothing.
     */
    private void onAvatarClick(IncomeRecord item, View view) {
        if (listener != null) {
            listener.onAuthorClick(item.getAuthor());
        }
    }

    private void onItemClick(IncomeRecord item, View view) {
        if (listener != null) {
            listener.onRewardItemClick(item);
        }
    }

    /**
     * Null or empty input returns before notifying, so no empty insert is reported. For example,
     * with 10 rows and 5 new records, old is 10 and rows 10 to 14 are reported as inserted.
     */
    public void appendItems(List<IncomeRecord> incomeList) {
        if (null == incomeList || incomeList.isEmpty()) {
            return;
        }
        // Read before addAll, because afterwards getItemCount would already include the new
        // records and the reported start would be off.
        final int old = getItemCount();
        items.addAll(incomeList);
        notifyItemRangeInserted(old, incomeList.size());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // Guards against a stale position. When it or a null record causes a return, the recycled
        // row keeps whatever it showed before.
        if (position >= items.size()) {
            return;
        }
        final IncomeRecord item = items.get(position);
        if (null == item) {
            return;
        }
        ImageLoader.getInstance().displayImage(item.getAuthorAvatar(), ItemViewHolder.getAvatarView(holder), displayOptions);

        ItemViewHolder.getNicknameView(holder).setText(StringUtils.nullToEmpty(item.getAuthorNickname()));

        ItemViewHolder.getBriefView(holder).setText("打赏：" + StringUtils.nullToEmpty(item.getWorkTitle()));
        ItemViewHolder.getTimeView(holder).setText(StringUtils.nullToEmpty(item.getCreateTime()));
        // Shows the amount from getRealMoneyText with a plus sign in front of it.
        ItemViewHolder.getAmountView(holder).setText("+" + item.getRealMoneyText());

        // Listeners are reset on every bind because holders are recycled, so a tap always reports
        // the record most recently bound to that row.
        ItemViewHolder.getAvatarView(holder).setOnClickListener(v -> onAvatarClick(item, v));
        holder.itemView.setOnClickListener(v -> onItemClick(item, v));
    }

    @Override
    @NonNull
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater mInflater = LayoutInflater.from(viewGroup.getContext());
        View itemView = mInflater.inflate(R.layout.item_wallet, viewGroup, false);
        ItemViewHolder itemHolder = new ItemViewHolder(itemView);
        return itemHolder;
    }

    /**
     * Null simply clears the list. notifyDataSetChanged redraws all rows because the old and new
     * lists are never compared.
     */
    public void replaceItems(List<IncomeRecord> items) {
        this.items.clear();
        if (null != items) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up the five row views once per inflated row, so binding never searches the view tree
     * again.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarView;
        private TextView nicknameView;
        private TextView briefView;
        private TextView timeView;
        private TextView amountView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.img_avatar);
            nicknameView = itemView.findViewById(R.id.txt_nickname_view);
            briefView = itemView.findViewById(R.id.briefView);
            timeView = itemView.findViewById(R.id.txt_time_view);
            amountView = itemView.findViewById(R.id.amountView);
        }

        static TextView getAmountView(ItemViewHolder holder) {
            return holder.amountView;
        }

        static ImageView getAvatarView(ItemViewHolder holder) {
            return holder.avatarView;
        }

        static TextView getBriefView(ItemViewHolder holder) {
            return holder.briefView;
        }

        static TextView getNicknameView(ItemViewHolder holder) {
            return holder.nicknameView;
        }

        static TextView getTimeView(ItemViewHolder holder) {
            return holder.timeView;
        }
    }
}
