/*
 * Shows the user's orders for one tab, a page at a time, and opens an order's detail screen when
 * it is tapped. The tab comes from the saved state or the intent, and its number is sent to the
 * server as the order state. loadPage sends the request through Retrofit, and the callback hands
 * the result back through holder as a message carrying a serial number. onMessageReceived then
 * drops any stale answer and fills or extends the adapter. Scrolling near the end loads the next
 * page, and a preference flag set elsewhere makes onResume reload the first page.
 */
package com.pririto.custom.order;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.cart.CartProduct;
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
 * My orders, by tab: all, to pay, to send, sent, to review (api/service/userorders, where the tab
 * is the state asked for), a page at a time. An order opens DetailOrderActivity.
 */
public class OrdersActivity extends BaseActivity {
    /**
     * The first and last tab numbers bound the allowed range 0..4; onCreate clamps anything
     * outside it to 0.
     */
    private static final int TAB_ALL = 0;
    private static final int TAB_WAIT_COMMENT = 4;

    private static final String KEY_TAB = "KEY_TAB";
    private static final String PREF_LIST_REFRESH = "orderlist_need_refresh";
    private static final String BASE_URL = "https://api.shop.example/";
    /**
     * A page holding fewer than this many orders is taken as the last one.
     */
    private static final int PAGE_SIZE = 10;

    private static final int MSG_LOADED = 1;
    private static final int MSG_FAILED = 2;

    /**
     * The position in this array is the tab number, so index i selects tab i and also the state
     * sent to the server.
     */
    private static final int[] TAB_IDS = {R.id.tab_order_all, R.id.tab_order_wait_pay, R.id.tab_order_wait_send,
            R.id.tab_order_sent, R.id.tab_order_wait_comment};

    private int tab;
    /**
     * Set while a request is out, so scroll events cannot start a second request for the next
     * page.
     */
    private boolean loading;
    private boolean hasMore = true;
    /** Counts the loads, so that the answer of a tab left meanwhile is dropped. */
    private int loadSerial;
    private SharedPreferences prefs;

    private RecyclerView listView;
    private TextView emptyView;
    private final OrderAdapter adapter = new OrderAdapter();
    /**
     * Load results go through this holder as messages, so the list changes in onMessageReceived
     * and not inside the Retrofit callback.
     */
    private final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);

    /**
     * @param tab    0 all, 1 to pay, 2 to send, 3 sent, 4 to review
     * @param source where the list is opened from (0 the app, else a page's command); the list is
     *               the same either way
     */
    public static void start(Context context, int tab, int source) {
        if (null == context) {
            return;
        }
        Intent intent = new Intent(context, OrdersActivity.class);
        // Starting an activity from a context that is not an activity requires the new-task flag.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(KEY_TAB, tab);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A saved tab wins over the intent's, so the user stays on the tab they chose after the
        // activity is recreated.
        tab = null != savedInstanceState ? savedInstanceState.getInt(KEY_TAB) : getIntent().getIntExtra(KEY_TAB, TAB_ALL);
        // For example, a tab of 7 or -1 falls back to 0, the all-orders tab.
        if (tab < TAB_ALL || tab > TAB_WAIT_COMMENT) {
            tab = TAB_ALL;
        }

        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText("我的订单");
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int index = i;
            findViewById(TAB_IDS[i]).setOnClickListener(v -> selectTab(index));
        }
        emptyView = findViewById(R.id.txt_orders_empty);
        listView = findViewById(R.id.order_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count. With 10 orders, reaching position 8 (count minus 2)
                // asks for the next page, and loadPage's guard ignores it while loading or when no
                // pages remain.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 2) {
                    loadPage(false);
                }
            }
        });

        showTabs();
        // The first load below already fetches fresh data, so a pending refresh request is cleared
        // here to avoid a second load in onResume.
        prefs.edit().putBoolean(PREF_LIST_REFRESH, false).apply();
        loadPage(true);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TAB, tab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An order paid, changed or made elsewhere asks for the list to be loaded again. Each
        // writer of BApp.ordersChanged sets this preference too; the flag itself is left to the
        // "my" tab, which clears it once it has fetched the order counts.
        if (prefs.getBoolean(PREF_LIST_REFRESH, false)) {
            prefs.edit().putBoolean(PREF_LIST_REFRESH, false).apply();
            loadPage(true);
        }
    }

    private void selectTab(int index) {
        if (index == tab) {
            return;
        }
        tab = index;
        showTabs();
        // The old tab's orders are cleared at once, so they are not shown under the new tab while
        // its first page loads.
        adapter.setOrders(null);
        loadPage(true);
    }

    private void showTabs() {
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewById(TAB_IDS[i]).setSelected(i == tab);
        }
    }

    /**
     * Loads the first page (fresh) or the page after the last order shown.
     */
    private void loadPage(boolean fresh) {
        // A fresh load starts even while another is running. The newer serial then makes the older
        // answer be ignored.
        if (!fresh && (loading || !hasMore)) {
            return;
        }
        String userId = Account.getUserId();
        // Without a user id, no order list can be fetched, so the screen closes.
        if (TextUtils.isEmpty(userId)) {
            showToast("请先登录");
            finish();
            return;
        }
        // Returning here leaves loading unchanged, so a later scroll can try again.
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        loading = true;
        // Each request gets a new serial. Only the answer carrying the latest serial is applied.
        final int serial = ++loadSerial;
        final boolean first = fresh;
        // Key 0 asks for the first page. Otherwise the key is the id of the last order shown, and
        // the server returns the orders after it.
        long key = fresh ? 0L : adapter.getLastOrderId();
        if (fresh) {
            showDefaultCover();
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        retrofit.create(ApiService.class).getUserOrderList(new RequestOrders(userId, tab, key, PAGE_SIZE))
                .enqueue(new Callback<ResultList<OrderDetail>>() {
                    @Override
                    public void onResponse(@NonNull Call<ResultList<OrderDetail>> call,
                                           @NonNull Response<ResultList<OrderDetail>> response) {
                        ResultList<OrderDetail> result = response.body();
                        if (null != result && result.isSuccess()) {
                            // A successful answer with no list is treated as an empty page, which
                            // ends paging and can show the empty view.
                            List<OrderDetail> list = null != result.list ? result.list : new ArrayList<>();
                            // arg1 carries the serial and arg2 marks a first page (1), which
                            // replaces the list instead of extending it.
                            holder.sendMessage(holder.obtainMessage(MSG_LOADED, serial, first ? 1 : 0, list));
                        } else {
                            // The server's description, when there is one, becomes the toast text.
                            holder.sendMessage(holder.obtainMessage(MSG_FAILED, serial, 0, null != result ? result.getResultDesc() : null));
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResultList<OrderDetail>> call, @NonNull Throwable t) {
                        t.printStackTrace();
                        holder.sendMessage(holder.obtainMessage(MSG_FAILED, serial, 0, null));
                    }
                });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessageReceived(Message msg) {
        // An answer for an earlier request, for example from a tab the user has left, is dropped
        // without clearing loading or the cover, because the newer request still owns both.
        if (msg.arg1 != loadSerial) {
            return;
        }
        loading = false;
        removeCoverOnUi();
        switch (msg.what) {
            case MSG_LOADED:
                List<OrderDetail> list = (List<OrderDetail>) msg.obj;
                // For example, 10 orders keep paging on, while 7 end it. A final page of exactly
                // 10 therefore costs one more request that comes back empty.
                hasMore = list.size() >= PAGE_SIZE;
                if (1 == msg.arg2) {
                    adapter.setOrders(list);
                } else {
                    adapter.addOrders(list);
                }
                emptyView.setVisibility(0 == adapter.getItemCount() ? View.VISIBLE : View.GONE);
                break;
            case MSG_FAILED:
                // A failure leaves hasMore and the list as they were, so scrolling retries the
                // same page.
                showToast(null != msg.obj ? msg.obj.toString() : "获取订单失败");
                break;
            default:
                break;
        }
    }

    private void openOrder(OrderDetail order) {
        // The current tab goes along with the order id to the detail screen.
        startActivity(DetailOrderActivity.createIntent(this, order.getOrderid(), tab, 0, false));
    }

    private class OrderAdapter extends RecyclerView.Adapter<OrderHolder> {
        private final List<OrderDetail> orders = new ArrayList<>();

        void setOrders(List<OrderDetail> list) {
            orders.clear();
            if (null != list) {
                orders.addAll(list);
            }
            notifyDataSetChanged();
        }

        void addOrders(List<OrderDetail> list) {
            int start = orders.size();
            orders.addAll(list);
            // Only the new rows are announced, so the rows already shown are not rebound.
            notifyItemRangeInserted(start, list.size());
        }

        long getLastOrderId() {
            // An empty list gives 0, the same key as a first-page request.
            return orders.isEmpty() ? 0L : orders.get(orders.size() - 1).getOrderid();
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        @NonNull
        @Override
        public OrderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new OrderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull OrderHolder h, int position) {
            OrderDetail order = orders.get(position);
            h.numberView.setText("订单号: " + (null == order.getOrderno() ? "" : order.getOrderno()));
            h.stateView.setText(order.getStatusinfo());
            List<CartProduct> products = order.getProducts();
            int count = 0;
            if (null != products && !products.isEmpty()) {
                CartProduct first = products.get(0);
                ImageLoader.getInstance().displayImage(first.getCoverpic(), h.coverView);
                // With several products, the first product's title is followed by the product
                // count, e.g. 3 products show "title 等3件商品".
                h.titleView.setText(products.size() > 1 ? first.getTitle() + " 等" + products.size() + "件商品" : first.getTitle());
                for (CartProduct product : products) {
                    // The count adds up product quantities, not products: two products with
                    // quantities 1 and 3 give 4.
                    count += product.getNumber();
                }
            } else {
                h.coverView.setImageDrawable(null);
                h.titleView.setText("");
            }
            // The total is the server's totalprice, shown with two decimals.
            h.totalView.setText(String.format(Locale.CHINA, "共%d件 合计: ¥%.2f", count, order.getTotalprice()));
            // The listener is set again on every bind, so a recycled row opens the order it now
            // shows.
            h.itemView.setOnClickListener(v -> openOrder(order));
        }
    }

    private static class OrderHolder extends RecyclerView.ViewHolder {
        final TextView numberView;
        final TextView stateView;
        final ImageView coverView;
        final TextView titleView;
        final TextView totalView;

        OrderHolder(View itemView) {
            super(itemView);
            numberView = itemView.findViewById(R.id.txt_order_no);
            stateView = itemView.findViewById(R.id.txt_order_state);
            coverView = itemView.findViewById(R.id.img_order_cover);
            titleView = itemView.findViewById(R.id.txt_order_title);
            totalView = itemView.findViewById(R.id.txt_order_total);
        }
    }
}
