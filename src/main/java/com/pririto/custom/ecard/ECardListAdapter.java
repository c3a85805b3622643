/*
 * Binds a list of FolderECard entries into one of three row layouts, chosen once by the
 * constructor's view type. Folder rows carry message and call buttons, and search rows carry a
 * favorite button. User rows extend search rows with a visit tip. Every position reports the same
 * type, so one adapter never mixes layouts. Each holder stores the card it last bound, and its
 * click lambdas read that card at tap time and pass it to the optional ItemClickListener. Avatars
 * load through the shared image loader, which shows one placeholder while loading, for an empty
 * URI and on failure.
 */
package com.pririto.custom.ecard;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.util.TimeUtil;
import com.pririto.photoprint.R;

import java.util.List;

/**
 * 各种列表Adapter
 */
public class ECardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These values go to the two-argument constructor and are returned for every row. Any value
     * other than folder or search inflates the user layout.
     */
    public static final int VIEW_TYPE_FOLDER = 0;
    public static final int VIEW_TYPE_USER = 1;
    public static final int VIEW_TYPE_SEARCH = 2;

    /**
     * Row tap callbacks, each receiving the card bound to the tapped holder. Search and user rows
     * raise onFavorite and onItemClick; folder rows raise onMessage, onCall and onItemClick.
     */
    public interface ItemClickListener {
        void onFavorite(FolderECard card);

        void onMessage(FolderECard card);

        void onCall(FolderECard card);

        void onItemClick(FolderECard card);
    }

    /**
     * The list is held by reference as given. Null counts as an empty list.
     */
    private List<FolderECard> folderEcards;
    private final int viewType;
    /**
     * Appended after the friendly visit time to form the tip text.
     */
    private final String viewedSuffix;
    private final DisplayImageOptions imageOptions;
    private ItemClickListener listener;
    /**
     * Right padding values read from resources on the first search or user bind. Zero in
     * largeSpacing means they have not been loaded yet.
     */
    private int smallSpacing;
    private int largeSpacing;

    public ECardListAdapter() {
        // Defaults to folder rows with the built-in suffix.
        this(VIEW_TYPE_FOLDER, " 看了你");
    }

    static class FolderViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView nickname;
        TextView jobTitle;
        TextView company;
        TextView tip;
        ImageView messageButton;
        ImageView callButton;

        /**
         * The card last bound into this holder, set in onBindViewHolder. Clicks read it when they
         * fire, so a recycled holder reports the card it currently shows.
         */
        private FolderECard card;

        FolderViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        static FolderECard getCard(FolderViewHolder holder) {
            return holder.card;
        }

        static void setCard(FolderViewHolder holder, FolderECard card) {
            holder.card = card;
        }

        private void bindViews(View view) {
            this.avatar = view.findViewById(R.id.avatarView);
            this.nickname = view.findViewById(R.id.nicknameView);
            this.jobTitle = view.findViewById(R.id.jobTitleView);
            this.company = view.findViewById(R.id.companyView);
            this.tip = view.findViewById(R.id.tipView);
            this.messageButton = view.findViewById(R.id.messageView);
            this.callButton = view.findViewById(R.id.callView);
        }
    }

    static class SearchUserViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView nickname;
        TextView jobTitle;
        TextView company;
        TextView actionButton;

        private FolderECard card;

        SearchUserViewHolder(View itemView) {
            super(itemView);

            bindViews(itemView);
        }

        static FolderECard getCard(SearchUserViewHolder holder) {
            return holder.card;
        }

        static void setCard(SearchUserViewHolder holder, FolderECard card) {
            holder.card = card;
        }

        private void bindViews(View view) {
            this.avatar = view.findViewById(R.id.avatarView);
            this.nickname = view.findViewById(R.id.nicknameView);
            this.jobTitle = view.findViewById(R.id.jobTitleView);
            this.company = view.findViewById(R.id.companyView);
            this.actionButton = view.findViewById(R.id.actionView);
        }
    }

    /**
     * Reuses every search-row binding, including actionButton, so the user layout needs those same
     * view ids plus tipView. onBindViewHolder takes the search branch for this holder.
     */
    static class UserViewHolder extends SearchUserViewHolder {
        TextView tipView;

        UserViewHolder(View itemView) {
            super(itemView);
            this.tipView = itemView.findViewById(R.id.tipView);
        }
    }

    private void onFavoriteClicked(SearchUserViewHolder holder, View v) {
        // Each click handler does nothing while no listener is set.
        if (null != listener) {
            listener.onFavorite(SearchUserViewHolder.getCard(holder));
        }
    }

    private void onSearchItemClicked(SearchUserViewHolder holder, View v) {
        if (null != listener) {
            listener.onItemClick(SearchUserViewHolder.getCard(holder));
        }
    }

    private void onMessageClicked(FolderViewHolder holder, View view) {
        if (null != listener) {
            listener.onMessage(FolderViewHolder.getCard(holder));
        }
    }

    private void onCallClicked(FolderViewHolder holder, View view) {
        if (null != listener) {
            listener.onCall(FolderViewHolder.getCard(holder));
        }
    }

    private void onFolderItemClicked(FolderViewHolder holder, View view) {
        if (null != listener) {
            listener.onItemClick(FolderViewHolder.getCard(holder));
        }
    }

    private void loadSpacing(@NonNull final View itemView) {
        // A largeSpacing above zero marks both dimensions as loaded, so resources are read at most
        // once per adapter instance.
        if (largeSpacing > 0) return;
        smallSpacing = itemView.getResources().getDimensionPixelOffset(R.dimen.space_2);
        largeSpacing = itemView.getResources().getDimensionPixelOffset(R.dimen.space_12);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so binding never reaches folderEcards.get before setCards
        // supplies a list.
        return folderEcards == null? 0 : folderEcards.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored; the constructor's type applies to all rows.
        return viewType;
    }

    public void setCards(List<FolderECard> cards) {
        // No change notification is sent here. The RecyclerView only shows the new list after the
        // caller notifies the adapter or a fresh layout pass runs.
        folderEcards = cards;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // This check matches both search and user holders, because UserViewHolder extends
        // SearchUserViewHolder.
        if (viewHolder instanceof SearchUserViewHolder) {
            SearchUserViewHolder holder = (SearchUserViewHolder) viewHolder;
            final FolderECard card = folderEcards.get(position);
            SearchUserViewHolder.setCard(holder, card);

            ImageLoader.getInstance().displayImage(card.getAvatar(), holder.avatar, imageOptions);
            BaseActivity.setTextSafe(holder.nickname, card.getNickname());
            BaseActivity.setTextSafe(holder.jobTitle, card.getJobTitle());
            BaseActivity.setTextSafe(holder.company, card.getCompany());

            // An empty or null visit time leaves the tip blank. Otherwise the tip is TimeUtil's
            // friendly time followed directly by viewedSuffix.
            String viewedTip = "";
            if (!TextUtils.isEmpty(card.getVisitTime())) {
                viewedTip = TimeUtil.getFriendlyTime(card.getVisitTime()) + viewedSuffix;
            }
            // Search rows have no tip view, so the computed tip is shown only for user rows.
            if (viewHolder instanceof UserViewHolder) {
                BaseActivity.setTextSafe(((UserViewHolder) viewHolder).tipView, viewedTip);
            }

            loadSpacing(holder.itemView);

            // A stowed card gets a disabled button and the small right padding; any other card
            // gets an enabled button and the large padding. Both branches set text, enabled state
            // and padding, so a recycled row never keeps the previous card's state.
            if (card.isStowed()) {
                holder.actionButton.setText("已收藏");
                holder.actionButton.setEnabled(false);
                holder.itemView.setPadding(holder.itemView.getPaddingLeft(), holder.itemView.getPaddingTop(), smallSpacing, holder.itemView.getPaddingBottom());
            } else {
                holder.actionButton.setText("收藏");
                holder.actionButton.setEnabled(true);
                holder.itemView.setPadding(holder.itemView.getPaddingLeft(), holder.itemView.getPaddingTop(), largeSpacing, holder.itemView.getPaddingBottom());
            }

            // Listeners are reattached on each bind, but they read the card from the holder when
            // tapped rather than capturing the card variable.
            holder.actionButton.setOnClickListener(v -> onFavoriteClicked(holder, v));
            holder.itemView.setOnClickListener(v -> onSearchItemClicked(holder, v));
        } else {
            FolderViewHolder holder = (FolderViewHolder) viewHolder;
            final FolderECard card = folderEcards.get(position);
            FolderViewHolder.setCard(holder, card);

            ImageLoader.getInstance().displayImage(card.getAvatar(), holder.avatar, imageOptions);
            BaseActivity.setTextSafe(holder.nickname, card.getNickname());
            BaseActivity.setTextSafe(holder.jobTitle, card.getJobTitle());
            BaseActivity.setTextSafe(holder.company, card.getCompany());

            String viewedTip = "";
            if (!TextUtils.isEmpty(card.getVisitTime())) {
                viewedTip = TimeUtil.getFriendlyTime(card.getVisitTime()) + viewedSuffix;
            }
            BaseActivity.setTextSafe(holder.tip, viewedTip);

            // The call button is marked selected only when the phone number is non-empty and not
            // flagged hidden. Its click is forwarded to the listener either way.
            holder.callButton.setSelected(!TextUtils.isEmpty(card.getPhone()) && !card.isPhoneHidden());

            holder.messageButton.setOnClickListener(view -> onMessageClicked(holder, view));
            holder.callButton.setOnClickListener(view -> onCallClicked(holder, view));
            holder.itemView.setOnClickListener(view -> onFolderItemClicked(holder, view));
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Folder gets FolderViewHolder and search gets SearchUserViewHolder. Every other type,
        // including user, gets UserViewHolder.
        if (viewType == VIEW_TYPE_FOLDER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ecard_folder, parent, false);
            return new FolderViewHolder(view);
        } else if (VIEW_TYPE_SEARCH == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ecard_search_user, parent, false);
            return new SearchUserViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ecard_user, parent, false);
            return new UserViewHolder(view);
        }
    }

    public ECardListAdapter(final int type, final String viewedSuffix) {
        this.viewType = type;
        this.viewedSuffix = viewedSuffix;

        // All three image states share one placeholder, and images are cached in memory and on
        // disk. RGB_565 decoding uses two bytes per pixel, against four for ARGB_8888, at the cost
        // of an alpha channel.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avator_nologin)
                .showImageForEmptyUri(R.drawable.default_avator_nologin)
                .showImageOnFail(R.drawable.default_avator_nologin)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
}
