/*
 * Loads one order by its id, keeps it in order and redraws the page from each OrderDetail the
 * server returns. Requests go out only after canRequest passes; their callbacks post results to
 * holder as messages, and onMessageReceived applies them on the page. requesting keeps the address
 * change, the payment order and the after-sale request from overlapping. Payment runs from
 * choosePayment to requestPayOrder to pay, and an Alipay result or a WeChat report seen in
 * onResume both end in checkPayment, whose answer decides what the page shows. Preference flags
 * carry refresh needs between this page and the others.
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
import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.ScoreActivity;
import com.pririto.custom.address.AddrListActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.cart.CartProduct;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.OrderApi;
import com.pririto.photoprint.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One order (orderinfo): its lines, prices, shipping address and notices (ordernotice). An order
 * not paid yet can change its address, which may change the postage (editorder), and be paid
 * through PayHelper; whether it is paid is the server's word (paycheck). A paid order shows its
 * after-sale service (saleinfo), and a received one can be reviewed.
 */
public class DetailOrderActivity extends BaseActivity {
    /**
     * Intent extras read in onCreate; createIntent must write them under the same keys.
     */
    private static final String KEY_ORDER_ID = AppConstants.ORDER_ID_KEY;
    private static final String KEY_PAY_NOW = "KEY_PAY_NOW";
    /**
     * Preference flags: the detail flag asks this page to reload on its next resume, and the list
     * flag is set whenever this page changes an order.
     */
    private static final String PREF_DETAIL_REFRESH = "order_detail_need_refresh";
    private static final String PREF_LIST_REFRESH = "orderlist_need_refresh";
    private static final String BASE_URL = "https://api.shop.example/";

    /**
     * Payment types; they equal the item index in the dialog of choosePayment and travel as arg1
     * of MSG_PAY_ORDER_READY.
     */
    private static final int PAY_ALIPAY = 0;
    private static final int PAY_WECHAT = 1;

    /**
     * Message codes for holder; each request answers with one of them, and failures of the extra
     * requests share MSG_REQUEST_FAILED.
     */
    private static final int MSG_ORDER_LOADED = 1;
    private static final int MSG_ORDER_FAILED = 2;
    private static final int MSG_NOTICE_LOADED = 3;
    private static final int MSG_POSTAGE_CHANGED = 4;
    private static final int MSG_PAY_ORDER_READY = 5;
    private static final int MSG_PAY_CHECKED = 6;
    private static final int MSG_SALE_INFO = 7;
    private static final int MSG_REQUEST_FAILED = 8;

    private long orderId;
    private boolean payNow;
    /**
     * The order last shown; null until the first load answers, and while null the address, pay and
     * review actions do nothing.
     */
    private OrderDetail order;
    /**
     * True while an address change, a payment order or an after-sale request is out; the answer to
     * each of them clears it again.
     */
    private boolean requesting;
    private SharedPreferences prefs;

    private TextView stateView;
    private TextView receiverView;
    private TextView addressView;
    private ViewGroup productsLayout;
    private TextView prodPriceView;
    private TextView postageView;
    private TextView couponView;
    private TextView totalView;
    private TextView orderNoView;
    private TextView timeView;
    private TextView expressView;
    private View noticeLayout;
    private TextView noticeTitleView;
    private TextView noticeContentView;
    private View payButton;
    private View afterSaleButton;
    private View commentButton;

    /**
     * The request callbacks send their results here as messages instead of changing the views
     * themselves.
     */
    private final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);

    /**
     * @param orderId the order
     * @param tab     the tab of the order list it is opened from (0 when not from the list)
     * @param source  1 when opened from a notification, else 0
     * @param payNow  whether to ask for the payment as soon as the order is shown (a new order)
     *                <p>The page is the same whatever the tab and the source.
     */
    public static Intent createIntent(Context context, long orderId, int tab, int source, boolean payNow) {
        Intent intent = new Intent(context, DetailOrderActivity.class);
        intent.putExtra(KEY_ORDER_ID, orderId);
        intent.putExtra(KEY_PAY_NOW, payNow);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        orderId = getIntent().getLongExtra(KEY_ORDER_ID, 0L);
        // Only on a fresh start: after a recreation savedInstanceState is non-null, so the payment
        // prompt is not shown a second time.
        payNow = null == savedInstanceState && getIntent().getBooleanExtra(KEY_PAY_NOW, false);
        // Views are bound before the id check; an id of 0 or less shows a toast and closes the
        // page without any request.
        initViews();
        if (orderId <= 0) {
            showToast("订单号错误!");
            finish();
            return;
        }
        // This load covers any refresh asked for earlier, so the flag is cleared before it starts.
        prefs.edit().putBoolean(PREF_DETAIL_REFRESH, false).apply();
        loadOrder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing to check or reload until the first load has answered.
        if (null == order) {
            return;
        }
        // WeChat reported this order paid (WXPayEntryActivity): ask the server.
        if (!TextUtils.isEmpty(order.getOrderno()) && PayHelper.pendingPays.remove(order.getOrderno())) {
            // The number is removed from pendingPays, so one report triggers one check; the detail
            // refresh flag waits for a later resume.
            checkPayment();
            return;
        }
        // Set by openComment before the review page opens, so the review's effect on the order is
        // picked up on return.
        if (prefs.getBoolean(PREF_DETAIL_REFRESH, false)) {
            prefs.edit().putBoolean(PREF_DETAIL_REFRESH, false).apply();
            loadOrder();
        }
    }

    private void initViews() {
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText("订单详情");
        stateView = findViewById(R.id.txt_order_state);
        receiverView = findViewById(R.id.txt_order_receiver);
        addressView = findViewById(R.id.txt_order_address);
        productsLayout = findViewById(R.id.order_products);
        prodPriceView = findViewById(R.id.txt_order_prodprice);
        postageView = findViewById(R.id.txt_order_postage);
        couponView = findViewById(R.id.txt_order_coupon);
        totalView = findViewById(R.id.txt_order_total);
        orderNoView = findViewById(R.id.txt_order_no);
        timeView = findViewById(R.id.txt_order_time);
        expressView = findViewById(R.id.txt_order_express);
        noticeLayout = findViewById(R.id.order_notice_layout);
        noticeTitleView = findViewById(R.id.txt_notice_title);
        noticeContentView = findViewById(R.id.txt_notice_content);
        payButton = findViewById(R.id.btn_order_pay);
        afterSaleButton = findViewById(R.id.btn_after_sale);
        commentButton = findViewById(R.id.btn_order_comment);

        findViewById(R.id.order_address_layout).setOnClickListener(v -> chooseAddress());
        payButton.setOnClickListener(v -> choosePayment());
        afterSaleButton.setOnClickListener(v -> loadSaleInfo());
        commentButton.setOnClickListener(v -> openComment());
    }

    private String userId() {
        return Account.getUserId();
    }

    /**
     * Builds a new Retrofit for every request; no instance is cached in this class.
     */
    private Retrofit retrofit() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
    }

    /**
     * Common start of a request: false (and nothing sent) without an account or a network.
     */
    private boolean canRequest() {
        if (TextUtils.isEmpty(userId())) {
            showToast("请先登录");
            return false;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return false;
        }
        return true;
    }

    private void loadOrder() {
        if (!canRequest()) {
            return;
        }
        // The cover stays until the order answers, with success or failure; the notice answer does
        // not remove it.
        showDefaultCover();
        retrofit().create(ApiService.class).getOrderInfo(new RequestOrder(userId(), orderId))
                .enqueue(new OrderCallback(MSG_ORDER_LOADED));
        // The notice is asked for at the same time and shown independently of the order, whichever
        // answers first.
        loadNotice();
    }

    private void loadNotice() {
        // Reuses RequestPostage with an address id of 0 to carry the user and order id.
        retrofit().create(OrderApi.class).getOrderNotice(new RequestPostage(userId(), orderId, 0L))
                .enqueue(new Callback<ResultData<OrderNotice>>() {
                    @Override
                    public void onResponse(@NonNull Call<ResultData<OrderNotice>> call,
                                           @NonNull Response<ResultData<OrderNotice>> response) {
                        ResultData<OrderNotice> result = response.body();
                        // A failed or unsuccessful notice leaves the notice layout as it was;
                        // transport failures are only logged.
                        if (null != result && result.isSuccess()) {
                            holder.sendMessage(holder.obtainMessage(MSG_NOTICE_LOADED, result.data));
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResultData<OrderNotice>> call, @NonNull Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Answers with an order: the message what carries it, a failure sends MSG_ORDER_FAILED.
     */
    private class OrderCallback implements Callback<ResultData<OrderDetail>> {
        /**
         * MSG_ORDER_LOADED for a plain load, MSG_PAY_CHECKED after a payment check; both messages
         * carry the OrderDetail.
         */
        private final int what;

        OrderCallback(int what) {
            this.what = what;
        }

        @Override
        public void onResponse(@NonNull Call<ResultData<OrderDetail>> call, @NonNull Response<ResultData<OrderDetail>> response) {
            ResultData<OrderDetail> result = response.body();
            // A success without data is treated as a failure, with the server's description when
            // there is a body.
            if (null != result && result.isSuccess() && null != result.data) {
                holder.sendMessage(holder.obtainMessage(what, result.data));
            } else {
                holder.sendMessage(holder.obtainMessage(MSG_ORDER_FAILED, null != result ? result.getResultDesc() : null));
            }
        }

        @Override
        public void onFailure(@NonNull Call<ResultData<OrderDetail>> call, @NonNull Throwable t) {
            t.printStackTrace();
            holder.sendEmptyMessage(MSG_ORDER_FAILED);
        }
    }

    /**
     * order is replaced before drawing, so the address, pay and review actions work on the order
     * that is on screen.
     */
    private void showOrder(OrderDetail detail) {
        order = detail;
        stateView.setText(detail.getStatusinfo());
        // An address id above 0 means the order has an address; otherwise the page asks the user
        // to choose one.
        if (detail.getAddrid() > 0) {
            receiverView.setText(nonNull(detail.getReceiver()) + "  " + nonNull(detail.getPhone()));
            addressView.setText(detail.getAddress());
        } else {
            receiverView.setText("请选择收货地址");
            addressView.setText("");
        }

        // The product rows are rebuilt on every show, so a reload does not stack rows.
        productsLayout.removeAllViews();
        List<CartProduct> products = detail.getProducts();
        if (null != products) {
            LayoutInflater inflater = LayoutInflater.from(this);
            for (CartProduct product : products) {
                View row = inflater.inflate(R.layout.item_order_product, productsLayout, false);
                // Each row shows cover, title, spec and unit price with count; a price of 12.5
                // with number 2 reads ¥12.50 x2.
                ImageLoader.getInstance().displayImage(product.getCoverpic(), (ImageView) row.findViewById(R.id.img_product_cover));
                ((TextView) row.findViewById(R.id.txt_product_title)).setText(product.getTitle());
                ((TextView) row.findViewById(R.id.txt_product_spec)).setText(product.getDisplayName());
                ((TextView) row.findViewById(R.id.txt_product_price)).setText(
                        String.format(Locale.CHINA, "¥%.2f x%d", product.getEachprice(), product.getNumber()));
                productsLayout.addView(row);
            }
        }

        // formatPrice always gives two decimals, so 3 reads ¥3.00, and the coupon line adds a
        // minus sign, so 5 reads -¥5.00.
        prodPriceView.setText(formatPrice(detail.getProdprice()));
        postageView.setText(formatPrice(detail.getPostprice()));
        couponView.setText("-" + formatPrice(detail.getCouponmoney()));
        totalView.setText(formatPrice(detail.getTotalprice()));
        orderNoView.setText("订单号: " + nonNull(detail.getOrderno()));
        timeView.setText("下单时间: " + nonNull(detail.getCreatetime()));
        // The shipping line only shows once the order has a tracking number; the company may be
        // missing and then prints empty.
        if (TextUtils.isEmpty(detail.getPostno())) {
            expressView.setVisibility(View.GONE);
        } else {
            expressView.setVisibility(View.VISIBLE);
            expressView.setText("物流: " + nonNull(detail.getPostcompany()) + " " + detail.getPostno());
        }

        int status = detail.getStatus();
        // Pay shows only while unpaid, after-sale from STATE_WAIT_SEND onward, which relies on the
        // status codes growing as the order advances, and review only in STATE_WAIT_COMMENT.
        payButton.setVisibility(detail.isWaitPay() ? View.VISIBLE : View.GONE);
        afterSaleButton.setVisibility(status >= OrderDetail.STATE_WAIT_SEND ? View.VISIBLE : View.GONE);
        commentButton.setVisibility(OrderDetail.STATE_WAIT_COMMENT == status ? View.VISIBLE : View.GONE);
    }

    private void showNotice(OrderNotice notice) {
        // Hidden for a null notice or for one whose title and content are both empty.
        if (null == notice || (TextUtils.isEmpty(notice.getTitle()) && TextUtils.isEmpty(notice.getContent()))) {
            noticeLayout.setVisibility(View.GONE);
            return;
        }
        noticeLayout.setVisibility(View.VISIBLE);
        noticeTitleView.setText(notice.getTitle());
        noticeContentView.setText(notice.getContent());
    }

    private static String nonNull(String text) {
        return null == text ? "" : text;
    }

    private static String formatPrice(double price) {
        return String.format(Locale.CHINA, "¥%.2f", price);
    }

    /**
     * The address of an order not paid yet can be changed.
     */
    private void chooseAddress() {
        if (null == order || !order.isWaitPay()) {
            return;
        }
        // The chosen address comes back through onActivityResult as REQUEST_CHOOSE with its id in
        // EXTRA_ADDR_ID.
        AddrListActivity.start(this, AddrListActivity.MODE_CHOOSE, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed choice with an address id above 0 changes the order; a cancel leaves it
        // untouched.
        if (AddrListActivity.REQUEST_CHOOSE == requestCode && RESULT_OK == resultCode && null != data) {
            long addrId = data.getLongExtra(AddrListActivity.EXTRA_ADDR_ID, 0L);
            if (addrId > 0) {
                changeAddress(addrId);
            }
        }
    }

    private void changeAddress(long addrId) {
        // Ignored while another request is out, so two edits or an edit and a payment cannot
        // overlap.
        if (!canRequest() || requesting) {
            return;
        }
        requesting = true;
        showDefaultCover();
        retrofit().create(ApiService.class).getEditOrder(new RequestPostage(userId(), orderId, addrId))
                .enqueue(new Callback<ResultData<ResponseEditOrder>>() {
                    @Override
                    public void onResponse(@NonNull Call<ResultData<ResponseEditOrder>> call,
                                           @NonNull Response<ResultData<ResponseEditOrder>> response) {
                        ResultData<ResponseEditOrder> result = response.body();
                        if (null != result && result.isSuccess()) {
                            // The answer body is not read; the new address and postage reach the
                            // page by reloading the order.
                            holder.sendEmptyMessage(MSG_POSTAGE_CHANGED);
                        } else {
                            holder.sendMessage(holder.obtainMessage(MSG_REQUEST_FAILED, null != result ? result.getResultDesc() : null));
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResultData<ResponseEditOrder>> call, @NonNull Throwable t) {
                        t.printStackTrace();
                        holder.sendEmptyMessage(MSG_REQUEST_FAILED);
                    }
                });
    }

    private void choosePayment() {
        if (null == order || !order.isWaitPay()) {
            return;
        }
        // Paying needs an address: without one the user is sent to choose it first and must tap
        // pay again afterwards.
        if (order.getAddrid() <= 0) {
            showToast("请选择收货地址");
            chooseAddress();
            return;
        }
        // The tapped item index becomes payType: 0 asks for an Alipay order, any other index for
        // the unified (WeChat) order.
        new AlertDialog.Builder(this)
                .setTitle("选择支付方式")
                .setItems(new String[]{"支付宝", "微信支付"}, (dialog, which) -> requestPayOrder(which))
                .show();
    }

    /**
     * Asks the server for the payment order of this order's number (AlipayOrder or Unifiedorder).
     */
    private void requestPayOrder(final int payType) {
        // order is non-null here because only the dialog of choosePayment calls this, after its
        // own check.
        if (!canRequest() || requesting || TextUtils.isEmpty(order.getOrderno())) {
            return;
        }
        requesting = true;
        showDefaultCover();
        Map<String, Object> params = DataHelper.createParams(userId());
        params.put("payno", order.getOrderno());
        OrderApi api = retrofit().create(OrderApi.class);
        // Both services take the same params and answer with the same type; only the endpoint
        // differs.
        Call<ResultData<OrderInfo>> call = PAY_ALIPAY == payType ? api.createAlipayOrder(params) : api.createUnifiedOrder(params);
        call.enqueue(new Callback<ResultData<OrderInfo>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<OrderInfo>> call, @NonNull Response<ResultData<OrderInfo>> response) {
                ResultData<OrderInfo> result = response.body();
                if (null != result && result.isSuccess() && null != result.data) {
                    // payType rides in arg1 so that pay takes the matching payment path once the
                    // answer arrives.
                    holder.sendMessage(holder.obtainMessage(MSG_PAY_ORDER_READY, payType, 0, result.data));
                } else {
                    holder.sendMessage(holder.obtainMessage(MSG_REQUEST_FAILED, null != result ? result.getResultDesc() : null));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<OrderInfo>> call, @NonNull Throwable t) {
                t.printStackTrace();
                holder.sendEmptyMessage(MSG_REQUEST_FAILED);
            }
        });
    }

    private void pay(int payType, OrderInfo info) {
        // The event is logged on every pay attempt, before the payment data is checked.
        AppConstants.AnalyticsEvents.onEvent(this, AppConstants.AnalyticsEvents.EVENT_SUBMIT_ORDER);
        if (PAY_ALIPAY == payType) {
            if (TextUtils.isEmpty(info.getPayNo())) {
                showToast("获取支付信息失败!");
                return;
            }
            // A cancel and a success both ask the server, since only paycheck decides whether the
            // order is paid; an error message only shows a toast.
            PayHelper.payAlipaySigned(PayHelper.MODE_ORDER, this, info.getPayNo(), new PayHelper.PayCallback() {
                @Override
                public void onMessage(String message) {
                    showToast("支付失败: " + message);
                }

                @Override
                public void onCancel() {
                    checkPayment();
                }

                @Override
                public void onSuccess() {
                    checkPayment();
                }
            });
        } else {
            if (TextUtils.isEmpty(info.getPrepayData())) {
                showToast("获取支付信息失败!");
                return;
            }
            // recentPays is emptied and then holds only this order's number while WeChat pays.
            PayHelper.recentPays.clear();
            PayHelper.recentPays.add(order.getOrderno());
            // The WeChat result is not handled here; the order is checked in onResume once
            // PayHelper.pendingPays holds its number.
            PayHelper.payWechatPrepaid(PayHelper.MODE_ORDER, this, info.getPrepayData());
        }
    }

    /**
     * Asks the server whether the order is paid and shows the order as it answers.
     */
    private void checkPayment() {
        if (!canRequest()) {
            return;
        }
        showDefaultCover();
        // Answers with the whole order through OrderCallback; MSG_PAY_CHECKED redraws the page and
        // tells paid from unpaid.
        retrofit().create(ApiService.class).getPayCheck(new RequestPayCheck(userId(), orderId))
                .enqueue(new OrderCallback(MSG_PAY_CHECKED));
    }

    private void loadSaleInfo() {
        if (!canRequest() || requesting) {
            return;
        }
        requesting = true;
        showDefaultCover();
        Map<String, Object> params = DataHelper.createParams(userId());
        // The order id goes as a plain param next to the values of DataHelper.createParams for
        // this user.
        params.put("orderid", orderId);
        retrofit().create(OrderApi.class).getSaleInfo(params).enqueue(new Callback<ResultData<SaleInfo>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<SaleInfo>> call, @NonNull Response<ResultData<SaleInfo>> response) {
                ResultData<SaleInfo> result = response.body();
                if (null != result && result.isSuccess() && null != result.data) {
                    holder.sendMessage(holder.obtainMessage(MSG_SALE_INFO, result.data));
                } else {
                    holder.sendMessage(holder.obtainMessage(MSG_REQUEST_FAILED, null != result ? result.getResultDesc() : null));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<SaleInfo>> call, @NonNull Throwable t) {
                t.printStackTrace();
                holder.sendEmptyMessage(MSG_REQUEST_FAILED);
            }
        });
    }

    private void showSaleInfo(SaleInfo info) {
        // The service content, plus a phone line when a phone is given; a null content becomes
        // empty text.
        StringBuilder text = new StringBuilder(nonNull(info.getContent()));
        if (!TextUtils.isEmpty(info.getPhone())) {
            text.append("\n客服电话: ").append(info.getPhone());
        }
        new AlertDialog.Builder(this)
                .setTitle("售后服务")
                .setMessage(text.toString())
                .setPositiveButton("知道了", null)
                .show();
    }

    private void openComment() {
        // At least one product is needed; the review opens for the first product of the order
        // only.
        if (null == order || null == order.getProducts() || order.getProducts().isEmpty()) {
            return;
        }
        CartProduct first = order.getProducts().get(0);
        Intent intent = ScoreActivity.createScoreIntent(this, false, orderId, first.getTitle(), first.getProdid());
        // When ScoreActivity gives no intent nothing opens and the refresh flag stays unset.
        if (null != intent) {
            // The order is loaded again on return, as the review changes its state.
            prefs.edit().putBoolean(PREF_DETAIL_REFRESH, true).apply();
            startActivity(intent);
        }
    }

    /**
     * Sets both BApp.ordersChanged and the orderlist_need_refresh preference; called after an
     * address change and after a confirmed payment.
     */
    private void onOrderChanged() {
        BApp.ordersChanged = true;
        prefs.edit().putBoolean(PREF_LIST_REFRESH, true).apply();
    }

    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_ORDER_LOADED:
                removeCoverOnUi();
                showOrder((OrderDetail) msg.obj);
                // A new order prompts for payment once, right after its first load; later reloads
                // do not prompt again.
                if (payNow) {
                    payNow = false;
                    choosePayment();
                }
                break;
            case MSG_ORDER_FAILED:
                requesting = false;
                removeCoverOnUi();
                // The server's description when there is one, else a fixed text that the order
                // could not be loaded.
                showToast(null != msg.obj ? msg.obj.toString() : "获取订单失败");
                break;
            case MSG_NOTICE_LOADED:
                showNotice((OrderNotice) msg.obj);
                break;
            case MSG_POSTAGE_CHANGED:
                requesting = false;
                removeCoverOnUi();
                // The new address may change the postage, so the order is marked changed and
                // loaded again to show the server's figures.
                onOrderChanged();
                loadOrder();
                break;
            case MSG_PAY_ORDER_READY:
                requesting = false;
                removeCoverOnUi();
                pay(msg.arg1, (OrderInfo) msg.obj);
                break;
            case MSG_PAY_CHECKED:
                removeCoverOnUi();
                OrderDetail checked = (OrderDetail) msg.obj;
                showOrder(checked);
                // The server's status decides the toast; a still unpaid order keeps its pay
                // button, so the user can try again.
                if (checked.isWaitPay()) {
                    showToast("订单未支付");
                } else {
                    showToast("支付成功");
                    // Only a paid result marks the order as changed for the order list.
                    onOrderChanged();
                }
                break;
            case MSG_SALE_INFO:
                requesting = false;
                removeCoverOnUi();
                showSaleInfo((SaleInfo) msg.obj);
                break;
            case MSG_REQUEST_FAILED:
                // Every failure of the extra requests frees requesting, so the user can try the
                // action again.
                requesting = false;
                removeCoverOnUi();
                showToast(null != msg.obj ? msg.obj.toString() : "请求失败，请稍后再试");
                break;
            default:
                break;
        }
    }
}
