/*
 * Feeds a RecyclerView for a user's profile tab with three fixed rows (account header, cart and
 * order badges, an all/category switch) followed by rows that depend on the mode. In all mode,
 * unpublished local article drafts come first, then published works grouped under month headers
 * that setWorks and addWorks build. In category mode, each category gets one count row.
 * getItemCount, getItemViewType and onBindViewHolder share the same position arithmetic,
 * offsetting by the three fixed rows and by the draft count. None of the setters notifies the
 * RecyclerView, so the caller must refresh the adapter after changing data or mode.
 */
package com.pririto.custom.main;

import android.graphics.Bitmap;
import android.text.Html;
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
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.article.ArticleDraft;
import com.pririto.custom.article.ArticleDraftManager;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.cart.CartManager;
import com.pririto.custom.cart.CartModel;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.util.StringUtils;
import com.pririto.custom.view.CardBitmapDisplayer;
import com.pririto.photoprint.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UserWorksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids. Positions 0, 1 and 2 always map to header, orders and category; the other ids
     * only appear from position 3 on.
     */
    private static final int viewTypeHeader = 0;
    private static final int viewTypeOrders = 1;
    private static final int viewTypeCategory = 2;
    private static final int viewTypeMonth = 3;
    private static final int viewTypeWork = 4;
    private static final int viewTypeProduct = 5;
    private static final int viewTypeEmpty = 6;
    /**
     * Avatar images are cropped to a circle and use the login placeholder while loading, for an
     * empty URI and on failure. They are cached in memory and on disk, and decoded as RGB_565 to
     * halve memory per pixel compared with ARGB_8888.
     */
    private DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_avator_login)
            .showImageForEmptyUri(R.drawable.default_avator_login)
            .showImageOnFail(R.drawable.default_avator_login)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(false)
            .resetViewBeforeLoading(false)
            .displayer(new CircleBitmapDisplayer())
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    /**
     * Plain cover options for works that are not card type; the placeholder drawable stands in
     * while loading, on empty URI and on failure.
     */
    private DisplayImageOptions coverOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_img_bg_h)
            .showImageForEmptyUri(R.drawable.default_img_bg_h)
            .showImageOnFail(R.drawable.default_img_bg_h)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(false)
            .resetViewBeforeLoading(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    /**
     * Same caching and placeholders as coverOptions, but drawn through CardBitmapDisplayer;
     * onBindViewHolder uses these only for card-type works.
     */
    private DisplayImageOptions roundedCoverOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_img_bg_h)
            .showImageForEmptyUri(R.drawable.default_img_bg_h)
            .showImageOnFail(R.drawable.default_img_bg_h)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(false)
            .resetViewBeforeLoading(false)
            .displayer(new CardBitmapDisplayer(4, 750, 375, true, 0.03f,
                    128))
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    /**
     * Synthetic WorksItem rows built by setArticles from local drafts that have no work number. In
     * all mode they are shown before every entry of listItems.
     */
    private final ArrayList<WorksItem> articleItems = new ArrayList<>();

    /**
     * Selects what follows the three fixed rows: the draft and month-grouped works list
     * (MODE_ALL), or one row per category (MODE_CATEGORY).
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_CATEGORY = 1;
    private int mode = MODE_ALL;

    @NonNull
    private final View.OnClickListener itemClickListener;
    private final WorksClickListener worksClickListener;
    /**
     * Flat sequence of DateHeaderItem and WorkItem entries in display order, where each header
     * directly precedes the works of its month.
     */
    private final ArrayList<ListItem> listItems = new ArrayList<>();
    private final ArrayList<ShareItemBean> categoryItems = new ArrayList<>();
    /**
     * Full draft list kept so print-type works can be matched to their draft by work number when
     * bound.
     */
    private List<ArticleDraft> articles;
    /**
     * Count of drafts without a work number, added to the count shown on the "tuwen" category row.
     */
    private int worksCount;
    private TabMoreFragment.OrderStateNum orderStateNum;
    /**
     * Header, orders and category-switch clicks all go to clickListener, which has to tell them
     * apart by view; work and category rows report through worksClickListener.
     */
    UserWorksAdapter(@NonNull View.OnClickListener clickListener, @NonNull WorksClickListener worksClickListener) {
        super();
        itemClickListener = clickListener;
        this.worksClickListener = worksClickListener;
    }

    /**
     * Appends another batch of works without clearing. A null or empty batch is ignored. Grouping
     * follows consecutive runs only, so works must arrive ordered by creation time for each month
     * to get a single header.
     */
    void addWorks(List<WorksItem> works) {
        if (works == null || works.isEmpty()) {
            return;
        }
        DateHeaderItem header = null;
        // Scans backwards for the last month header. If the new batch continues that month, its
        // works join the existing header instead of repeating it.
        for (int j = listItems.size() - 1; j >= 0; j--) {
            ListItem item = listItems.get(j);
            if (viewTypeMonth == item.getViewType() && (item instanceof DateHeaderItem)) {
                header = (DateHeaderItem) item;
                break;
            }
        }
        for (WorksItem t : works) {
            // A new header starts whenever a work's month key differs from the current header's.
            // For example, three works from one month followed by one from the next month produce
            // header, work, work, work, header, work.
            if (header == null || !DateHeaderItem.belongsToGroup(header, t)) {
                //不同的月份
                header = new DateHeaderItem(t.getCreatetime());
                listItems.add(header);
            }
            listItems.add(new WorkItem(t));
        }
    }

    public TabMoreFragment.OrderStateNum getOrderStateNum() {
        return orderStateNum;
    }

    public boolean isAllMode() {
        return mode == MODE_ALL;
    }

    @Override
    public int getItemCount() {
        // In all mode the count is 3 fixed rows plus drafts plus listItems. For example, 2 drafts
        // and 5 list entries give 3 + 2 + 5 = 10. When both lists are empty, one empty-state row
        // is added, giving 4. Category mode works the same way with categoryItems.
        if (MODE_ALL == mode) {
            int count = 3;
            count += articleItems.size();
            if (listItems.isEmpty() && articleItems.isEmpty()) {
                count++;
            } else {
                count += listItems.size();
            }
            return count;
        } else if (MODE_CATEGORY == mode) {
            int count = 3;
            if (categoryItems.isEmpty()) {
                count++;
            } else {
                count += categoryItems.size();
            }
            return count;
        } else {
            return 3;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return viewTypeHeader;
        } else if (1 == position) {
            return viewTypeOrders;
        } else if (2 == position) {
            return viewTypeCategory;
        }

        // Rows past the fixed three are drafts first, then listItems entries. For example, with 2
        // drafts, position 5 gives i2 = 2 and k = 0, so the row takes listItems[0]'s type, which
        // is a month header.
        if (MODE_ALL == mode) {
            if (listItems.isEmpty() && articleItems.isEmpty()) {
                return viewTypeEmpty;
            } else {
                int i2 = position - 3;
                if (i2 < articleItems.size()) {
                    return viewTypeWork;
                } else {
                    int k = i2 - articleItems.size();
                    if (k >= 0 && k < listItems.size()) {
                        final ListItem item = listItems.get(k);
                        return item.getViewType();
                    } else {
                        // A position beyond both lists falls back to the month type, and its bind
                        // looks up listItems at that out-of-range index.
                        return viewTypeMonth;
                    }
                }
            }
        } else {
            if (categoryItems.isEmpty()) {
                return viewTypeEmpty;
            } else {
                return viewTypeProduct;
            }
        }
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Replaces the grouped works list using the same consecutive-month grouping as addWorks,
     * starting with no current header. Drafts in articleItems are left as they are.
     */
    void setWorks(List<WorksItem> works) {
        listItems.clear();
        if (works == null || works.isEmpty()) {
            return;
        }
        DateHeaderItem header = null;
        for (WorksItem t : works) {
            if (header == null || !DateHeaderItem.belongsToGroup(header, t)) {
                //不同的月份
                header = new DateHeaderItem(t.getCreatetime());
                listItems.add(header);
            }
            listItems.add(new WorkItem(t));
        }
    }

    void setCategories(List<ShareItemBean> categories) {
        categoryItems.clear();
        if (categories == null || categories.isEmpty()) {
            return;
        }
        categoryItems.addAll(categories);
    }

    /**
     * Rebuilds the draft rows from scratch, and a null list leaves no drafts and a zero
     * worksCount. Only drafts whose work number is empty, meaning not yet tied to a published
     * work, become rows. Each row is tagged "tuwen" and carries the draft id as its local key,
     * which later makes bindItem show the draft badge.
     */
    public void setArticles(List<ArticleDraft> articles) {
        this.articles = articles;
        worksCount = 0;
        articleItems.clear();
        if (this.articles != null) {
            for (ArticleDraft draft : this.articles) {
                if (TextUtils.isEmpty(draft.getWorkNo())) {
                    worksCount++;

                    WorksItem item = new WorksItem();
                    item.setLocalCover(draft.getLocalCover());
                    item.setLocalDbKey(draft.getId());
                    item.setTitle(draft.getTitle());
                    item.setDesc(draft.getDesc());
                    item.setWorkno(draft.getWorkNo());
                    item.setCreatetime(draft.getCreatetime());
                    item.setProductType("tuwen");
                    articleItems.add(item);

                    // The list is re-sorted with ArticleDraftManager.TimeComparator after each
                    // insertion, so it ends up in that comparator's order.
                    Collections.sort(articleItems, new ArticleDraftManager.TimeComparator());
                }
            }
        }
    }

    public void setOrderStateNum(TabMoreFragment.OrderStateNum orderStateNum) {
        this.orderStateNum = orderStateNum;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Recomputes the row type from the position so the cast below matches the holder created
        // for that type.
        final int itemType = getItemViewType(position);
        switch (itemType) {
            case viewTypeHeader:
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                // The header rereads the current account on every bind, so rebinding position 0 is
                // enough to reflect a login or profile change.
                headerHolder.bindAccount(avatarOptions);
                HeaderViewHolder.getBuyVipView(headerHolder).setOnClickListener(itemClickListener);
                HeaderViewHolder.getFansView(headerHolder).setOnClickListener(itemClickListener);
                HeaderViewHolder.getFollowView(headerHolder).setOnClickListener(itemClickListener);
                headerHolder.itemView.setOnClickListener(itemClickListener);
                break;
            case viewTypeOrders:
                OrdersViewHolder ordersHolder = (OrdersViewHolder) holder;
                OrdersViewHolder.bindOrderState(ordersHolder, orderStateNum);
                OrdersViewHolder.getCartLayout(ordersHolder).setOnClickListener(itemClickListener);
                OrdersViewHolder.getOrderLayout(ordersHolder).setOnClickListener(itemClickListener);
                break;
            case viewTypeCategory:
                CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                // The selected state mirrors the current mode, so after setMode the caller has to
                // rebind position 2 for the switch to update.
                categoryHolder.allWorksView.setSelected(mode == MODE_ALL);
                categoryHolder.categoryWorksView.setSelected(MODE_CATEGORY == mode);
                categoryHolder.allWorksView.setOnClickListener(itemClickListener);
                categoryHolder.categoryWorksView.setOnClickListener(itemClickListener);
                break;
            case viewTypeMonth:
                // Strips the three fixed rows and the draft rows. For example, with 2 drafts,
                // position 5 gives index 0 in listItems.
                final int i = position - 3 - articleItems.size();
                // A failed lookup or cast is only logged, and the row keeps whatever text it was
                // last bound with.
                try {
                    final DateHeaderItem item = (DateHeaderItem) listItems.get(i);
                    ((MonthViewHolder) holder).monthView.setText(item.title);
                } catch (Exception ex) {
                    AppLogger.printThrowable(ex);
                }
                break;
            case viewTypeWork: {
                WorkViewHolder workViewHolder = (WorkViewHolder) holder;
                WorksItem item = null;
                // Uses the same split as getItemViewType: indexes below the draft count read
                // articleItems, and the rest read the WorkItem wrappers in listItems.
                int i2 = position - 3;
                if (i2 < articleItems.size()) {
                    item = articleItems.get(i2);
                } else {
                    int k = i2 - articleItems.size();
                    item = WorkItem.getWorkItem((WorkItem) listItems.get(k));
                }
                if (item != null) {
                    // Card works get the rounded displayer. Print-type works look up a draft in
                    // the full article list by work number, so local draft data overrides the row;
                    // all other works bind without a draft.
                    if (item.isCardType()) {
                        WorkViewHolder.bindWork(workViewHolder, item, roundedCoverOptions, worksClickListener, null);
                    } else if (item.isPrintType()) {
                        ArticleDraft draft = ArticleDraftManager.findByUuid(articles, item.getWorkno());
                        WorkViewHolder.bindWork(workViewHolder, item, coverOptions, worksClickListener, draft);
                    } else {
                        WorkViewHolder.bindWork(workViewHolder, item, coverOptions, worksClickListener, null);
                    }
                }
            }
            break;
            case viewTypeEmpty:
                ((EmptyViewHolder) holder).emptyView.setText("暂无作品");
                break;
            // Only viewTypeProduct reaches here. Category rows start at position 3, so position 3
            // reads categoryItems[0].
            default:
                CountViewHolder countViewHolder = (CountViewHolder) holder;
                countViewHolder.bindProduct(categoryItems.get(position - 3), worksCount, worksClickListener);
                break;
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case viewTypeHeader:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_user_header, parent, false);
                return new HeaderViewHolder(view);
            case viewTypeOrders:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_user_orders_layout, parent, false);
                return new OrdersViewHolder(view);
            case viewTypeCategory:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_user_category, parent, false);
                return new CategoryViewHolder(view);
            case viewTypeMonth:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_user_time_month, parent, false);
                return new MonthViewHolder(view);
            case viewTypeWork:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_user_works, parent, false);
                return new WorkViewHolder(view);
            case viewTypeEmpty:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tip_no_works, parent, false);
                //设置顶部padding，避免滚动到空白时看到顶部分割线
                view.setPadding(0, parent.getResources().getDimensionPixelOffset(R.dimen.space_100), 0, 0);
                view.setVisibility(View.VISIBLE);
                return new EmptyViewHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_works_count, parent, false);
                return new CountViewHolder(view);
        }
    }

    /**
     * Lets listItems hold month headers and works in one list. getViewType tells getItemViewType
     * which holder each entry needs.
     */
    interface ListItem {
        int getViewType();
    }

    /**
     * Month separator: title is the visible text and monthKey is the grouping key, taken as the
     * first seven characters of the creation time string.
     */
    private static class DateHeaderItem implements ListItem {
        /**
         * Parses creation times of the form year-month-day hour:minute:second with the default
         * locale. The current date is captured once, when the class loads, and is used for the
         * same-year test.
         */
        private static final DateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
        private static final DateFormat monthFormat = new SimpleDateFormat("M月", Locale.getDefault());
        private static final DateFormat yearMonthFormat = new SimpleDateFormat("yyyy年M月", Locale.getDefault());
        private final static Date now = new Date();
        final String title;
        final String monthKey;//用于比较是否为同月的月标识字符串

        /**
         * An empty time gives a blank title and key, and a time shorter than ten characters is
         * used as-is for both. Otherwise the title is just the month when the year matches the
         * captured current year, or year and month when it does not. If parsing fails, the first
         * ten characters become the title.
         */
        public DateHeaderItem(String createtime) {
            if (TextUtils.isEmpty(createtime)) {
                title = "";
                monthKey = "";
            } else if (createtime.length() < 10) {
                title = createtime;
                monthKey = createtime;
            } else {
                monthKey = createtime.substring(0, 7);
                String s = null;
                try {
                    //当年显示月份，非当年显示年月
                    Date date = dateParser.parse(createtime);
                    if (date != null) {
                        // Date.getYear returns the year minus 1900 for both dates, so comparing
                        // them directly is enough to test for the same calendar year.
                        if (date.getYear() == now.getYear()) {
                            s = monthFormat.format(date);
                        } else {
                            s = yearMonthFormat.format(date);
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.printThrowable(ex);
                }
                if (TextUtils.isEmpty(s)) {
                    s = createtime.substring(0, 10);
                }
                title = s;
            }
        }

        static boolean belongsToGroup(DateHeaderItem header, WorksItem item) {
            return header.belongsTo(item);
        }

        @Override
        public int getViewType() {
            return viewTypeMonth;
        }

        //获取月标识字符串
        private static String monthKeyOf(WorksItem workItem) {
            if (workItem == null || TextUtils.isEmpty(workItem.getCreatetime())) {
                return null;
            }
            String createtime = workItem.getCreatetime();
            if (!TextUtils.isEmpty(createtime) && createtime.length() >= 7) {
                createtime = createtime.substring(0, 7);
            }
            return createtime;
        }

        private boolean belongsTo(WorksItem addItem) {
            return monthKey.equals(monthKeyOf(addItem));
        }
    }

    /**
     * Wraps a published work so it can sit in listItems next to month headers; getWorkItem unwraps
     * it when binding.
     */
    private static class WorkItem implements ListItem {
        private final WorksItem workItem;

        public WorkItem(WorksItem workItem) {
            this.workItem = workItem;
        }

        static WorksItem getWorkItem(WorkItem workItem) {
            return workItem.workItem;
        }

        @Override
        public int getViewType() {
            return viewTypeWork;
        }
    }

    /**
     * Holds the profile header views, whose ids come from the tab_user_header layout.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private View loginView;
        private TextView nicknameView;
        private TextView signView;
        private View editTipView;
        private TextView buyVipView;
        private ImageView avatarView;
        private View vipTipView;
        private TextView followView;
        private TextView fansView;
        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            loginView = itemView.findViewById(R.id.txt_login);
            nicknameView = itemView.findViewById(R.id.txt_nickname);
            signView = itemView.findViewById(R.id.txt_sign);
            editTipView = itemView.findViewById(R.id.img_edit_tip);
            buyVipView = itemView.findViewById(R.id.txt_buy_vip);
            avatarView = itemView.findViewById(R.id.img_avatar);
            vipTipView = itemView.findViewById(R.id.img_vip_tip);
            followView = itemView.findViewById(R.id.txt_follow);
            fansView = itemView.findViewById(R.id.txt_fans);
        }
        static TextView getBuyVipView(HeaderViewHolder holder) {
            return holder.buyVipView;
        }
        static TextView getFansView(HeaderViewHolder holder) {
            return holder.fansView;
        }
        static TextView getFollowView(HeaderViewHolder holder) {
            return holder.followView;
        }

        /**
         * A logged-out user sees the login prompt and default avatar, with nickname and signature
         * hidden and the VIP, edit, follow and fans views gone. A logged-in user's fields are
         * filled, each passed through nullToEmpty first. The method returns early when the layout
         * has no nickname view.
         */
        void bindAccount(DisplayImageOptions userAvatarOptions) {
            final Account userObject = AccountManager.getInstance().getUserObject();
            if (null == nicknameView) {
                return;
            }
            if (null == userObject) {
                nicknameView.setText("点击登录");
                signView.setText("");

                loginView.setVisibility(View.VISIBLE);
                nicknameView.setVisibility(View.INVISIBLE);
                signView.setVisibility(View.INVISIBLE);
                editTipView.setVisibility(View.GONE);
                buyVipView.setVisibility(View.GONE);
                vipTipView.setVisibility(View.GONE);
                followView.setVisibility(View.GONE);
                fansView.setVisibility(View.GONE);
                avatarView.setImageResource(R.drawable.default_avator_nologin);
            } else {
                loginView.setVisibility(View.GONE);
                nicknameView.setVisibility(View.VISIBLE);
                signView.setVisibility(View.VISIBLE);

                final String nickname = StringUtils.nullToEmpty(userObject.getName());
                final String phone = StringUtils.nullToEmpty(userObject.getPhone());
                final String avatar = StringUtils.nullToEmpty(userObject.getFace());
                final String signature = StringUtils.nullToEmpty(userObject.getUserSign());

                // Compared against the text already shown before setText overwrites it, so the
                // layout request below runs only when the nickname or signature actually changed.
                final boolean suitNickname = !nickname.equals(nicknameView.getText().toString());
                final boolean suitSign = !signature.equals(signView.getText().toString());

                nicknameView.setText(nickname);
                signView.setText(signature);
                if (TextUtils.isEmpty(avatar)) {
                    avatarView.setImageResource(R.drawable.default_avator_login);
                } else {
                    ImageLoader.getInstance().displayImage(avatar, avatarView, userAvatarOptions);
                }
                // The edit hint is shown while the phone or the signature is still empty.
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(signature)) {
                    editTipView.setVisibility(View.VISIBLE);
                } else {
                    editTipView.setVisibility(View.GONE);
                }

                // The VIP button is always visible once logged in; only its label and the small
                // VIP badge depend on VIP status.
                if (userObject.isVip()) {
                    buyVipView.setText("会员中心");
                    buyVipView.setVisibility(View.VISIBLE);

                    vipTipView.setVisibility(View.VISIBLE);
                } else {
                    buyVipView.setText("开通会员");
                    buyVipView.setVisibility(View.VISIBLE);

                    vipTipView.setVisibility(View.GONE);

                }
                // Html.fromHtml renders each count inside a font tag, so the number shows in black
                // after the label.
                followView.setText(Html.fromHtml("关注 <font color='#000000'>" + userObject.getFollowCount() + "</font>"));
                fansView.setText(Html.fromHtml("粉丝 <font color='#000000'>" + userObject.getFansCount() + "</font>"));
                followView.setVisibility(View.VISIBLE);
                fansView.setVisibility(View.VISIBLE);

                if (suitNickname) {
                    nicknameView.requestLayout();
                }

                if (suitSign) {
                    signView.requestLayout();
                }
            }
        }
    }

    /**
     * Holds the cart and order entry views together with their number badges.
     */
    private static class OrdersViewHolder extends RecyclerView.ViewHolder {
        private View cartLayout;
        private View orderLayout;
        private TextView cartNumberView;
        private TextView orderNumberView;
        OrdersViewHolder(@NonNull View itemView) {
            super(itemView);
            cartLayout = itemView.findViewById(R.id.cartLayout);
            orderLayout = itemView.findViewById(R.id.orderLayout);
            cartNumberView = itemView.findViewById(R.id.cartNumberView);
            orderNumberView = itemView.findViewById(R.id.orderNumberView);
        }
        static View getCartLayout(OrdersViewHolder holder) {
            return holder.cartLayout;
        }
        static View getOrderLayout(OrdersViewHolder holder) {
            return holder.orderLayout;
        }

        /**
         * The cart count is read from the CartManager singleton at bind time, while the order
         * total comes from the value passed in. A cart badge with no cart or a non-positive
         * quantity is removed with GONE; a missing or non-positive order total uses INVISIBLE,
         * which keeps its space.
         */
        private void updateCounts(TabMoreFragment.OrderStateNum numOrder) {
            final CartModel cartModel = CartManager.getInstance().getCartModel();
            if (cartModel != null && cartModel.getTotalQuantity() > 0) {
                cartNumberView.setText(String.valueOf(cartModel.getTotalQuantity()));
                cartNumberView.setVisibility(View.VISIBLE);
            } else {
                cartNumberView.setVisibility(View.GONE);
            }

            if (numOrder == null || numOrder.getTotal() <= 0) {
                orderNumberView.setVisibility(View.INVISIBLE);
            } else {
                orderNumberView.setText(String.valueOf(numOrder.getTotal()));
                orderNumberView.setVisibility(View.VISIBLE);
            }
        }

        static void bindOrderState(OrdersViewHolder ordersHolder, TabMoreFragment.OrderStateNum orderStateNum) {
            ordersHolder.updateCounts(orderStateNum);
        }
    }

    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView allWorksView;
        TextView categoryWorksView;
        CategoryViewHolder(View itemView) {
            super(itemView);
            allWorksView = itemView.findViewById(R.id.txt_all_works);
            categoryWorksView = itemView.findViewById(R.id.txt_category_works);
        }
    }

    private static class MonthViewHolder extends RecyclerView.ViewHolder {
        TextView monthView;
        MonthViewHolder(View itemView) {
            super(itemView);
            // The tab_user_time_month layout root must itself be a TextView, otherwise this cast
            // throws when the holder is created.
            monthView = (TextView) itemView;
        }
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emptyView;
        EmptyViewHolder(View itemView) {
            super(itemView);
            // Same rule for tip_no_works: its root view must be a TextView.
            emptyView = (TextView) itemView;
        }
    }

    /**
     * Holds the views of one work row: cover, badges, counters, time and the more button.
     */
    private static class WorkViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        View draftView;
        ImageView playTipView;
        ImageView typeTipView;

        TextView scanView;
        TextView likeView;
        TextView commentView;
        TextView socialView;
        TextView permissionView;

        TextView timeView;
        View moreView;
        WorkViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_title);
            iconView = itemView.findViewById(R.id.img_icon);
            draftView = itemView.findViewById(R.id.img_draft);
            playTipView = itemView.findViewById(R.id.img_play_tip);
            typeTipView = itemView.findViewById(R.id.img_type_tip);
            scanView = itemView.findViewById(R.id.txt_scan);
            likeView = itemView.findViewById(R.id.txt_like);
            commentView = itemView.findViewById(R.id.txt_comment);
            socialView = itemView.findViewById(R.id.txt_social);
            permissionView = itemView.findViewById(R.id.txt_permission);

            timeView = itemView.findViewById(R.id.txt_time);
            moreView = itemView.findViewById(R.id.img_more);
        }

        /**
         * Maps a product type string to a badge drawable. Null and unknown types return 0, which
         * bindItem treats as no badge and clears the image.
         */
        private int typeIconRes(String productType) {
            if (null == productType) {
                return 0;
            }
            switch (productType) {
                case "photobook":
                    return R.drawable.ic_badge_book;
                case "tuwen":
                    return R.drawable.ic_badge_article;
                case "textalbum":
                    return R.drawable.ic_badge_text_album;
                case "mvalbum":
                    return R.drawable.ic_badge_mv_album;
                case "musicalbum":
                    return R.drawable.ic_badge_music_album;
                case "namecard":
                    return R.drawable.ic_badge_card;
                default:
                    return 0;
            }
        }

        /**
         * Both click helpers do nothing when no listener was given.
         */
        private static void onItemClick(UserWorksAdapter.WorksClickListener worksClickListener, WorksItem item, View v) {
            if (null != worksClickListener) {
                worksClickListener.onWorkClick(item);
            }
        }

        private static void onMoreClick(UserWorksAdapter.WorksClickListener worksClickListener, WorksItem item, View v) {
            if (null != worksClickListener) {
                worksClickListener.onWorkMoreClick(item);
            }
        }

        /**
         * The listeners capture this row's item, so each rebind replaces them. With a draft, the
         * draft's local cover, key, title, description and cloud keys are copied into the item
         * itself, changing the shared WorksItem held in the list. Its cover URL is replaced only
         * when the draft has one.
         */
        private void bindItem(final WorksItem item, DisplayImageOptions coverOptions, UserWorksAdapter.WorksClickListener worksClickListener, ArticleDraft draft) {
            if (null == item) {
                return;
            }

            itemView.setOnClickListener(v -> onItemClick(worksClickListener, item, v));
            moreView.setOnClickListener(v -> onMoreClick(worksClickListener, item, v));

            if (draft != null) {
                item.setLocalCover(draft.getLocalCover());
                item.setLocalDbKey(draft.getId());
                item.setTitle(draft.getTitle());
                item.setDesc(draft.getDesc());
                if (!TextUtils.isEmpty(draft.getCoverpic())) {
                    item.setCoverpic(draft.getCoverpic());
                }
                item.setCoverOssKey(draft.getCoverOssKey());
                item.setCoverOrigOssKey(draft.getCoverOrigOssKey());
                draftView.setVisibility(View.VISIBLE);
            } else if (item.getLocalDbKey() != null) {
                //非云端草稿
                draftView.setVisibility(View.VISIBLE);
            } else {
                draftView.setVisibility(View.GONE);
            }

            final String coverUrl = item.getCoverpic();
            // A local cover file takes precedence over the remote cover URL and is wrapped with
            // the file scheme so ImageLoader reads it from disk.
            if (TextUtils.isEmpty(item.getLocalCover())) {
                ImageLoader.getInstance().displayImage(coverUrl, iconView,
                        coverOptions);
            } else {
                ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(item.getLocalCover()),
                        iconView,
                        coverOptions);
            }

            final boolean showPlayTip = item.isTextualType();

            // INVISIBLE rather than GONE keeps the play icon's space, so the rows line up whether
            // or not the icon shows.
            if (showPlayTip) {
                playTipView.setVisibility(View.VISIBLE);
            } else {
                playTipView.setVisibility(View.INVISIBLE);
            }

            final int resIcon = typeIconRes(item.getProductType());
            if (resIcon > 0) {
                typeTipView.setImageResource(resIcon);
            } else {
                typeTipView.setImageDrawable(null);
            }

            // Each counter is formatted by StringUtils.formatCount and followed by a fixed label.
            BaseActivity.setTextSafe(titleView, item.getTitle());
            scanView.setText(StringUtils.formatCount(item.getViewcount()) + "浏览");
            likeView.setText(StringUtils.formatCount(item.getLikesCount()) + "点赞");
            commentView.setText(StringUtils.formatCount(item.getCommentsCount()) + "评论");

            final String socialLabel = item.getSocialLabel();
            // The social label only appears for published works, meaning those with a work number;
            // drafts hide it and clear its text.
            if (TextUtils.isEmpty(socialLabel) || TextUtils.isEmpty(item.getWorkno())) {
                socialView.setText("");
                socialView.setVisibility(View.INVISIBLE);
            } else {
                socialView.setText(socialLabel);
                socialView.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(item.getWorkno())) {
                permissionView.setVisibility(View.INVISIBLE);
            } else {
                permissionView.setVisibility(View.VISIBLE);
                permissionView.setText(WorksItem.permissionLabel(item.getPermission()));
            }
            // Keeps only the first ten characters of the creation time, the date part; shorter or
            // missing values leave the time blank.
            if (item.getCreatetime() == null || item.getCreatetime().length() < 10) {
                timeView.setText("");
            } else {
                timeView.setText(item.getCreatetime().substring(0, 10));
            }
            // The more button appears only for works with a work number and a positive status;
            // drafts and items with status 0 or below never show it.
            if (!TextUtils.isEmpty(item.getWorkno())) {
                if (item.getStatus() <= 0) {
                    moreView.setVisibility(View.INVISIBLE);
                } else {
                    moreView.setVisibility(View.VISIBLE);
                }
            } else {
                moreView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Static entry point used by onBindViewHolder; it only forwards to bindItem.
         */
        static void bindWork(WorkViewHolder workViewHolder,WorksItem item,DisplayImageOptions coverOptions,
                UserWorksAdapter.WorksClickListener worksClickListener,
                ArticleDraft draft) {
            workViewHolder.bindItem(item,coverOptions,worksClickListener, draft);
        }
    }

    private static class CountViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView countView;
        CountViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.txt_product_name);
            countView = v.findViewById(R.id.txt_product_count);
        }

        private static void onCategoryTap(UserWorksAdapter.WorksClickListener worksClickListener, ShareItemBean categoryItem, View v) {
            if (null != worksClickListener) {
                worksClickListener.onCategoryClick(categoryItem);
            }
        }

        /**
         * A null category leaves the row as it was last bound. The "tuwen" category adds the
         * number of unpublished local drafts, so a category count of 4 with 2 drafts shows 6.
         */
        void bindProduct(final ShareItemBean categoryItem, int articleItemCount, UserWorksAdapter.WorksClickListener worksClickListener) {
            if (null == categoryItem) {
                return;
            }
            nameView.setText(StringUtils.nullToEmpty(categoryItem.title));

            int count = categoryItem.count;
            if ("tuwen".equals(categoryItem.prodType)) {
                count += articleItemCount;
            }
            countView.setText(count + "个作品");
            itemView.setOnClickListener(v -> onCategoryTap(worksClickListener, categoryItem, v));
        }
    }

    /**
     * Implemented by the host so it can open a work, show a work's more actions, or open a
     * category.
     */
    public interface WorksClickListener {
        void onWorkClick(WorksItem workItem);
        void onWorkMoreClick(WorksItem workItem);
        void onCategoryClick(ShareItemBean categoryItem);
    }
}
