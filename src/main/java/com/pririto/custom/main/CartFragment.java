/*
 * Shows the cart held by `CartManager`: a seller header followed by that seller's lines, then a
 * block of lines no longer valid, plus a bottom bar with totals and the settle button. The
 * fragment registers as `CartManager`'s listener while its view exists. Change callbacks are
 * posted to the main thread through `holder`, and `showCart` rebuilds the rows. Editing a
 * quantity, removing a line, clearing invalid lines and settling each go through a Retrofit call,
 * guarded by the `requesting` flag and a cover. Every reply becomes exactly one message that
 * `onMessageReceived` handles, clearing the flag and the cover before it refreshes, opens the
 * order or shows the error. The user id for every request comes from the host through
 * `CartFragmentListener`.
 */
package com.pririto.custom.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.cart.CartManager;
import com.pririto.custom.cart.CartModel;
import com.pririto.custom.cart.CartProduct;
import com.pririto.custom.cart.CartProductAssemble;
import com.pririto.custom.cart.RequestEditGoods;
import com.pririto.custom.cart.RequestRemoveGoods;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.order.DetailOrderActivity;
import com.pririto.custom.order.OrderDetail;
import com.pririto.custom.order.RequestCartToOrder;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The cart: the lines grouped by seller and the lines no longer on sale. The user selects lines,
 * changes their quantity (editcart), removes them (removefromcart), clears the invalid ones
 * (clearinvalidcart) and settles the selection into an order (submitorder), which then opens.
 * The cart itself is CartManager's.
 */
public class CartFragment extends BaseFragment implements CartManager.CartManagerListener {
    /**
     * Key under which `newInstance` stores whether the back button is shown.
     */
    private static final String ARG_SHOW_BACK = "ARG_SHOW_BACK";
    /**
     * Root address against which `getApi` builds each `ApiService`.
     */
    private static final String BASE_URL = "https://api.shop.example/";

    /**
     * Message sent after an edit, a removal or a clearing succeeded. A removal attaches the
     * removed cart id as a `Long`.
     */
    private static final int MSG_CHANGED = 1;
    /**
     * Message for any failed request; its `obj`, when present, is the server's description of the
     * failure.
     */
    private static final int MSG_FAILED = 2;
    /**
     * Message carrying the created `OrderDetail` after `submitorder` succeeded.
     */
    private static final int MSG_ORDER_SUBMITTED = 3;

    /**
     * Set only when the host implements the interface. While it is null `getUserId` returns null,
     * and no request is made.
     */
    private CartFragmentListener listener;
    private boolean showBack;
    /**
     * True from the moment a request is sent until its reply message is handled. It blocks a
     * second edit, removal, clearing or settle in the meantime. Each request path below ends in
     * exactly one message, so the flag is always cleared.
     */
    private boolean requesting;

    private RecyclerView listView;
    private View emptyView;
    private View bottomBar;
    private CheckBox selectAllBox;
    private TextView totalView;
    private TextView postageView;
    private TextView settleButton;
    private final CartAdapter adapter = new CartAdapter();

    /**
     * Carries work to the main thread: `post` for callbacks, and messages that are handled in
     * `onMessageReceived`.
     */
    private final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);

    /**
     * @param showBack whether the title bar has a back button (the cart shown as its own screen)
     */
    public static CartFragment newInstance(boolean showBack) {
        CartFragment fragment = new CartFragment();
        Bundle args = new Bundle(1);
        args.putBoolean(ARG_SHOW_BACK, showBack);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof CartFragmentListener) {
            listener = (CartFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cart, container, false);
        // Missing arguments leave `showBack` false.
        showBack = null != getArguments() && getArguments().getBoolean(ARG_SHOW_BACK);

        View back = view.findViewById(R.id.btn_titlebar_back);
        // `INVISIBLE` rather than `GONE` keeps the button's space in the title bar when there is
        // no back action.
        back.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
        back.setOnClickListener(v -> {
            if (null != getActivity()) {
                getActivity().finish();
            }
        });
        ((TextView) view.findViewById(R.id.tv_titlebar_title)).setText("购物车");

        listView = view.findViewById(R.id.cart_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.txt_cart_empty);
        bottomBar = view.findViewById(R.id.cart_bottom_bar);
        selectAllBox = view.findViewById(R.id.cb_select_all);
        totalView = view.findViewById(R.id.txt_cart_total);
        postageView = view.findViewById(R.id.txt_cart_postage);
        settleButton = view.findViewById(R.id.btn_settle);

        // The click has already toggled the box, so its new checked state is the selection to
        // apply.
        selectAllBox.setOnClickListener(v -> selectAll(selectAllBox.isChecked()));
        settleButton.setOnClickListener(v -> settle());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration is paired with removal in `onDestroyView`. `showCart` first shows whatever
        // `CartManager` already holds, before any reload answers.
        CartManager.getInstance().addListener(this);
        showCart();
        // Without an account the host has already sent the user to log in, and reloads the cart
        // afterwards; asking it now would send the user there a second time.
        if (!TextUtils.isEmpty(Account.getUserId())) {
            reloadCart();
        }
    }

    @Override
    public void onDestroyView() {
        CartManager.getInstance().removeListener(this);
        super.onDestroyView();
    }

    /**
     * Loads the cart again for the user the host names, keeping the selection.
     */
    public void reloadCart() {
        // Without an account key from the host, nothing is synced or requested.
        String userId = getUserId();
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        CartManager.getInstance().syncSelectedIds();
        CartManager.getInstance().refresh(userId);
    }

    private String getUserId() {
        return null != listener ? listener.getLoginAccountKey() : null;
    }

    @Override
    public void onLoadStart() {
    }

    // CartManager calls these on the thread of the reply; the views are changed on the main thread.
    @Override
    public void onLoadFailed() {
        holder.post(() -> showShortToast("获取购物车失败"));
    }

    @Override
    public void onCartChanged() {
        holder.post(this::showCart);
    }

    private void showCart() {
        // `listView` is only assigned in `onCreateView`, so a `showCart` that runs before any view
        // exists does nothing.
        if (null == listView) {
            return;
        }
        CartModel cart = CartManager.getInstance().getCartModel();
        adapter.setCart(cart);
        // The empty text appears only when there are neither valid nor invalid lines. With only
        // invalid lines, the list shows but the bottom bar at the next step stays hidden, since
        // nothing there can be settled.
        boolean empty = null == cart || (cart.getAssemblies().isEmpty() && cart.getInvalidProducts().isEmpty());
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        bottomBar.setVisibility(null == cart || cart.getAssemblies().isEmpty() ? View.GONE : View.VISIBLE);
        updateTotals();
    }

    /**
     * Shows the total of the selected lines with the postage of their sellers, and the number
     * selected.
     */
    private void updateTotals() {
        CartModel cart = CartManager.getInstance().getCartModel();
        double total = 0;
        double postage = 0;
        int count = 0;
        if (null != cart) {
            // Price and postage come from the valid cart model, while the count comes from the
            // selected product ids. With no valid cart model, the total and postage stay at 0.
            CartModel selected = cart.getValidCart();
            if (null != selected) {
                total = selected.getTotalPrice();
                postage = selected.getTotalShipping();
            }
            count = cart.getSelectedProductIds().size();
            // The select-all box mirrors the model's checkout-ready state instead of keeping its
            // own.
            selectAllBox.setChecked(cart.isCheckoutReady());
        } else {
            selectAllBox.setChecked(false);
        }
        // Formats to two decimals with Chinese locale rules. A total of 12.5 shows as "合计:
        // ¥12.50".
        totalView.setText(String.format(Locale.CHINA, "合计: ¥%.2f", total));
        postageView.setText(String.format(Locale.CHINA, "含运费: ¥%.2f", postage));
        settleButton.setText(String.format(Locale.CHINA, "结算(%d)", count));
        // With a count of 0 the settle button is disabled and reads "结算(0)".
        settleButton.setEnabled(count > 0);
    }

    /**
     * Selects or clears every line that can be paid (custom lines still uploading stay out).
     */
    private void selectAll(boolean select) {
        CartModel cart = CartManager.getInstance().getCartModel();
        if (null == cart) {
            return;
        }
        // Selection is changed only locally here; no request is sent.
        for (CartProductAssemble assemble : cart.getAssemblies()) {
            selectGroup(assemble, select);
        }
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private static void selectGroup(CartProductAssemble assemble, boolean select) {
        for (CartProduct product : assemble.getProducts()) {
            // A line that is not ready is deselected even when `select` is true. In a group of
            // three with one line still uploading, selecting the group selects two.
            product.setSelected(select && product.isReady());
        }
    }

    private void onProductChecked(CartProduct product, boolean checked) {
        // The click has already checked the box, so the adapter is refreshed to rebind it
        // unchecked and the totals are left untouched.
        if (checked && !product.isReady()) {
            showShortToast("作品上传中，暂不能结算");
            adapter.notifyDataSetChanged();
            return;
        }
        product.setSelected(checked);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    /**
     * Group check applies the same readiness rule as select-all through `selectGroup`.
     */
    private void onGroupChecked(CartProductAssemble assemble, boolean checked) {
        selectGroup(assemble, checked);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private void changeNumber(CartProduct product, int delta) {
        // A minus tap on a line at 1 gives 0 and is ignored, so quantity never drops below 1 here.
        // Taps made while another request is pending are dropped silently.
        final int number = product.getNumber() + delta;
        if (number < 1 || requesting) {
            return;
        }
        String userId = getUserId();
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        // Flag and cover are set only after every check passed, so an early return leaves neither
        // behind.
        requesting = true;
        showCover();
        getApi().editcart(new RequestEditGoods(userId, product.getCartid(), number)).enqueue(new ResultCallback() {
            @Override
            void onSuccess() {
                // The local line changes only after the server accepted the new number; on failure
                // it keeps the old one. `MSG_CHANGED` then redraws the cart and reloads it.
                product.setNumber(number);
                product.computePrice();
                holder.sendEmptyMessage(MSG_CHANGED);
            }
        });
    }

    private void confirmRemove(CartProduct product) {
        // Removal is confirmed first; only the OK button calls `remove`.
        CustomDialogFragment.showWithDefaultListener(getChildFragmentManager(), "确定删除该商品吗?", "取消", "删除",
                new CustomDialogFragment.OnDialogButtonListener() {
                    @Override
                    public void onOkClicked(@Nullable String data1, @Nullable String data2) {
                        remove(product);
                    }

                    @Override
                    public void onCancelClicked(@Nullable String data1, @Nullable String data2) {
                    }
                });
    }

    private void remove(CartProduct product) {
        final String userId = getUserId();
        if (TextUtils.isEmpty(userId) || requesting) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        requesting = true;
        showCover();
        // The id is captured now and sent back as a boxed `Long`, which is how `onMessageReceived`
        // tells a removal from the other `MSG_CHANGED` cases.
        final long cartId = product.getCartid();
        getApi().removefromcart(new RequestRemoveGoods(userId, String.valueOf(cartId))).enqueue(new ResultCallback() {
            @Override
            void onSuccess() {
                holder.sendMessage(holder.obtainMessage(MSG_CHANGED, cartId));
            }
        });
    }

    private void confirmClearInvalid() {
        CustomDialogFragment.showWithDefaultListener(getChildFragmentManager(), "确定清空失效商品吗?", "取消", "清空",
                new CustomDialogFragment.OnDialogButtonListener() {
                    @Override
                    public void onOkClicked(@Nullable String data1, @Nullable String data2) {
                        clearInvalid();
                    }

                    @Override
                    public void onCancelClicked(@Nullable String data1, @Nullable String data2) {
                    }
                });
    }

    private void clearInvalid() {
        CartModel cart = CartManager.getInstance().getCartModel();
        final String userId = getUserId();
        // Returns silently when there is no cart, no invalid line, no user or a request already
        // pending.
        if (null == cart || !cart.hasInvalidProducts() || TextUtils.isEmpty(userId) || requesting) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        // Joins the invalid lines' cart ids with commas. Ids 11, 12 and 15 give "11,12,15", sent
        // in the same request type as a single removal.
        StringBuilder ids = new StringBuilder();
        for (CartProduct product : cart.getInvalidProducts()) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(product.getCartid());
        }
        requesting = true;
        showCover();
        getApi().clearinvalidcart(new RequestRemoveGoods(userId, ids.toString())).enqueue(new ResultCallback() {
            @Override
            void onSuccess() {
                holder.sendEmptyMessage(MSG_CHANGED);
            }
        });
    }

    /**
     * Makes an order of the selected lines (submitorder) and opens it.
     */
    private void settle() {
        CartModel cart = CartManager.getInstance().getCartModel();
        final String userId = getUserId();
        if (null == cart || TextUtils.isEmpty(userId) || requesting) {
            return;
        }
        // A single selected line that is still uploading blocks the whole settlement.
        for (CartProductAssemble assemble : cart.getAssemblies()) {
            for (CartProduct product : assemble.getProducts()) {
                if (product.isSelected() && !product.isReady()) {
                    showShortToast("有作品正在上传，请稍后结算");
                    return;
                }
            }
        }
        cart.refreshPrices();
        RequestCartToOrder request = cart.toOrder(userId);
        // A null request is treated as an empty selection.
        if (null == request) {
            showShortToast("请选择要结算的商品");
            return;
        }
        // The network is checked only after the selection passed, so selection problems are
        // reported even when offline.
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        // The analytics event is recorded only when the order request is actually sent.
        AppConstants.AnalyticsEvents.onEvent(getContext(), AppConstants.AnalyticsEvents.EVENT_SUBMIT_GOUWUCHE);
        requesting = true;
        showCover();
        getApi().submitorder(request).enqueue(new Callback<ResultData<OrderDetail>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<OrderDetail>> call, @NonNull Response<ResultData<OrderDetail>> response) {
                ResultData<OrderDetail> result = response.body();
                // Success needs a body, a success flag and order data. Anything else is reported
                // with the server's description, or with null, which `onMessageReceived` replaces
                // by its default text.
                if (null != result && result.isSuccess() && null != result.data) {
                    holder.sendMessage(holder.obtainMessage(MSG_ORDER_SUBMITTED, result.data));
                } else {
                    holder.sendMessage(holder.obtainMessage(MSG_FAILED, null != result ? result.getResultDesc() : null));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<OrderDetail>> call, @NonNull Throwable t) {
                t.printStackTrace();
                holder.sendEmptyMessage(MSG_FAILED);
            }
        });
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Every message closes the pending request first, whatever its outcome.
        requesting = false;
        hideCover();
        switch (msg.what) {
            case MSG_CHANGED:
                // Only a single removal carries a `Long`, so edits and clearings do not notify the
                // host.
                if (msg.obj instanceof Long && null != listener) {
                    listener.onCartItemRemoved((Long) msg.obj);
                }
                // Redraws at once from the local model, then asks the server for the current cart.
                showCart();
                reloadCart();
                break;
            case MSG_ORDER_SUBMITTED:
                OrderDetail order = (OrderDetail) msg.obj;
                // The order screen opens only while the fragment still has a context; the cart is
                // reloaded either way.
                if (null != getContext()) {
                    startActivity(DetailOrderActivity.createIntent(getContext(), order.getOrderid(), 0, 0, true));
                }
                reloadCart();
                break;
            case MSG_FAILED:
                // Shows the server's description when one came back, otherwise a generic retry
                // message.
                showShortToast(null != msg.obj ? msg.obj.toString() : "请求失败，请稍后再试");
                break;
            default:
                break;
        }
    }

    private void showCover() {
        FragmentActivity activity = getActivity();
        // The cover is shown and removed only when the host is a `BaseActivity`; other hosts get
        // no cover.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showDefaultCover();
        }
    }

    private void hideCover() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).removeCoverOnUi();
        }
    }

    private ApiService getApi() {
        // Builds a new Retrofit instance on each call, using the shared OkHttp client and Gson to
        // parse the replies.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        return retrofit.create(ApiService.class);
    }

    /**
     * Calls onSuccess on the network thread for a successful reply, and sends MSG_FAILED otherwise.
     */
    private abstract class ResultCallback implements Callback<BaseResult> {
        abstract void onSuccess();

        @Override
        public void onResponse(@NonNull Call<BaseResult> call, @NonNull Response<BaseResult> response) {
            BaseResult result = response.body();
            if (null != result && result.isSuccess()) {
                onSuccess();
            } else {
                holder.sendMessage(holder.obtainMessage(MSG_FAILED, null != result ? result.getResultDesc() : null));
            }
        }

        @Override
        public void onFailure(@NonNull Call<BaseResult> call, @NonNull Throwable t) {
            t.printStackTrace();
            holder.sendEmptyMessage(MSG_FAILED);
        }
    }

    /**
     * The host of the cart.
     */
    public interface CartFragmentListener {
        /**
         * The account whose cart is shown, or null (after asking the user to log in).
         */
        String getLoginAccountKey();

        /**
         * A cart line was removed; its upload, if any, is no longer needed.
         */
        void onCartItemRemoved(long cartId);
    }

    /**
     * Row types. Valid and invalid lines share `ProductHolder`, which `onCreateViewHolder` creates
     * in its default branch.
     */
    private static final int TYPE_SELLER = 0;
    private static final int TYPE_PRODUCT = 1;
    private static final int TYPE_INVALID_HEADER = 2;
    private static final int TYPE_INVALID = 3;

    /**
     * Rows: per seller a header and its lines, then a header and the invalid lines.
     */
    private class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * `rows` and `types` are parallel lists kept in step by `add`. The invalid header's row is
         * null, and no code reads it.
         */
        private final List<Object> rows = new ArrayList<>();
        private final List<Integer> types = new ArrayList<>();

        /**
         * Rebuilds every row from the model in display order and redraws the whole list.
         */
        void setCart(CartModel cart) {
            rows.clear();
            types.clear();
            if (null != cart) {
                for (CartProductAssemble assemble : cart.getAssemblies()) {
                    add(TYPE_SELLER, assemble);
                    for (CartProduct product : assemble.getProducts()) {
                        add(TYPE_PRODUCT, product);
                    }
                }
                if (cart.hasInvalidProducts()) {
                    add(TYPE_INVALID_HEADER, null);
                    for (CartProduct product : cart.getInvalidProducts()) {
                        add(TYPE_INVALID, product);
                    }
                }
            }
            notifyDataSetChanged();
        }

        private void add(int type, Object row) {
            types.add(type);
            rows.add(row);
        }

        @Override
        public int getItemViewType(int position) {
            return types.get(position);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case TYPE_SELLER:
                    return new SellerHolder(inflater.inflate(R.layout.item_cart_seller, parent, false));
                case TYPE_INVALID_HEADER:
                    return new InvalidHeaderHolder(inflater.inflate(R.layout.item_cart_invalid_header, parent, false));
                default:
                    return new ProductHolder(inflater.inflate(R.layout.item_cart_product, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            int type = types.get(position);
            if (TYPE_SELLER == type) {
                CartProductAssemble assemble = (CartProductAssemble) rows.get(position);
                SellerHolder h = (SellerHolder) viewHolder;
                h.checkBox.setChecked(assemble.isSelectable());
                // Listeners are set again on every bind because holders are reused. Each lambda
                // captures this row's object, not the holder's first one.
                h.checkBox.setOnClickListener(v -> onGroupChecked(assemble, h.checkBox.isChecked()));
                // Falls back to "商家" when there is no seller or its name is empty.
                h.nameView.setText(null != assemble.getSeller() && !TextUtils.isEmpty(assemble.getSeller().getName())
                        ? assemble.getSeller().getName() : "商家");
                h.postageView.setText(String.format(Locale.CHINA, "运费: ¥%.2f", assemble.getPostprice()));
            } else if (TYPE_INVALID_HEADER == type) {
                ((InvalidHeaderHolder) viewHolder).clearButton.setOnClickListener(v -> confirmClearInvalid());
            } else {
                CartProduct product = (CartProduct) rows.get(position);
                ProductHolder h = (ProductHolder) viewHolder;
                // In the shared holder, an invalid line has its checkbox invisible and unchecked
                // and its quantity controls gone. Its delete button still works.
                boolean valid = TYPE_PRODUCT == type;
                ImageLoader.getInstance().displayImage(product.getCoverpic(), h.coverView);
                h.titleView.setText(product.getTitle());
                h.specView.setText(product.getDisplayName());
                h.priceView.setText(String.format(Locale.CHINA, "¥%.2f", product.getEachprice()));
                h.numberView.setText(String.valueOf(product.getNumber()));
                h.checkBox.setVisibility(valid ? View.VISIBLE : View.INVISIBLE);
                h.checkBox.setChecked(valid && product.isSelected());
                h.checkBox.setOnClickListener(v -> onProductChecked(product, h.checkBox.isChecked()));
                h.numberLayout.setVisibility(valid ? View.VISIBLE : View.GONE);
                h.minusButton.setOnClickListener(v -> changeNumber(product, -1));
                h.plusButton.setOnClickListener(v -> changeNumber(product, 1));
                h.deleteButton.setOnClickListener(v -> confirmRemove(product));
                // "已失效" takes precedence over "作品上传中"; a ready valid line shows no state text.
                if (!valid) {
                    h.stateView.setText("已失效");
                    h.stateView.setVisibility(View.VISIBLE);
                } else if (!product.isReady()) {
                    h.stateView.setText("作品上传中");
                    h.stateView.setVisibility(View.VISIBLE);
                } else {
                    h.stateView.setVisibility(View.GONE);
                }
            }
        }
    }

    private static class SellerHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView nameView;
        final TextView postageView;

        SellerHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_seller);
            nameView = itemView.findViewById(R.id.txt_seller_name);
            postageView = itemView.findViewById(R.id.txt_seller_postage);
        }
    }

    private static class InvalidHeaderHolder extends RecyclerView.ViewHolder {
        final View clearButton;

        InvalidHeaderHolder(View itemView) {
            super(itemView);
            clearButton = itemView.findViewById(R.id.btn_clear_invalid);
        }
    }

    /**
     * Holds the views of one cart line; it serves both valid and invalid lines.
     */
    private static class ProductHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final ImageView coverView;
        final TextView titleView;
        final TextView specView;
        final TextView priceView;
        final TextView stateView;
        final View numberLayout;
        final View minusButton;
        final View plusButton;
        final TextView numberView;
        final View deleteButton;

        ProductHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_product);
            coverView = itemView.findViewById(R.id.img_cart_cover);
            titleView = itemView.findViewById(R.id.txt_cart_title);
            specView = itemView.findViewById(R.id.txt_cart_spec);
            priceView = itemView.findViewById(R.id.txt_cart_price);
            stateView = itemView.findViewById(R.id.txt_cart_state);
            numberLayout = itemView.findViewById(R.id.cart_number_layout);
            minusButton = itemView.findViewById(R.id.btn_number_minus);
            plusButton = itemView.findViewById(R.id.btn_number_plus);
            numberView = itemView.findViewById(R.id.txt_cart_number);
            deleteButton = itemView.findViewById(R.id.btn_cart_delete);
        }
    }
}
