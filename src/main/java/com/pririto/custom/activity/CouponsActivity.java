/*
 * Shows the signed-in user's coupons as a list, fetched from the server each time the screen
 * opens. loadCoupons checks the account and the network, then sends the request. The Retrofit
 * callbacks do not touch views; they post a message to the handler, and onMessageReceived fills
 * the adapter and updates the empty tip. The loading flag stops a second request while one is
 * pending, and each result message clears it.
 */
package com.pririto.custom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.account.Account;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.CouponModel;
import com.pririto.custom.model.RequestCoupons;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 我的优惠券 (红包): the user's coupons from api/service/couponlist.
 */
public class CouponsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra holding the coupon type; onCreate reads it back and falls back to 1 when it is
     * missing.
     */
    private static final String TYPE_KEY = "EXTRA_COUPON_TYPE";

    /**
     * Message codes from the request callbacks: MSG_LOADED carries the coupon list, and MSG_FAILED
     * carries the server's description or null.
     */
    private static final int MSG_LOADED = 1;
    private static final int MSG_FAILED = 2;

    /**
     * The request callbacks post their results to this handler, and onMessageReceived acts on its
     * codes.
     */
    private final ActivityHolder handler = new ActivityHolder(this);
    private final CouponAdapter adapter = new CouponAdapter();

    private TextView emptyView;
    private int type;
    /**
     * Set just before the request is sent and cleared by either result message, so repeated calls
     * to loadCoupons send only one request at a time.
     */
    private boolean loading;

    /**
     * @param type the kind of coupons the server lists; 1 is the user's own coupons
     */
    public static void start(Context context, String orderNo, int type, double orderMoney) {
        if (null == context) return;
        Intent intent = new Intent(context, CouponsActivity.class);
        intent.putExtra(TYPE_KEY, type);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons);
        type = getIntent().getIntExtra(TYPE_KEY, 1);

        TextView titleView = findViewById(R.id.tv_titlebar_title);
        titleView.setText("我的红包");
        findViewById(R.id.btn_titlebar_back).setOnClickListener(this);
        emptyView = findViewById(R.id.txt_empty_tip);

        RecyclerView listView = findViewById(R.id.data_list_layout);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);

        loadCoupons();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_titlebar_back) {
            finish();
        }
    }

    private void loadCoupons() {
        // A request is already pending, and its result message will update the list.
        if (loading) return;
        String userId = Account.getUserId();
        // Without a user id nothing can be requested, so the login screen opens and this one
        // closes; loading stays false.
        if (TextUtils.isEmpty(userId)) {
            goLogin();
            finish();
            return;
        }
        // No request goes out, so the empty tip is set here instead; on a fresh screen the adapter
        // has no items, so the tip shows.
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            updateEmptyView();
            return;
        }
        loading = true;
        showDefaultCover();
        RequestCoupons request = new RequestCoupons(userId);
        request.setType(type);
        // A Retrofit instance is built for each request, on the shared OkHttp client.
        ApiService api = new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build().create(ApiService.class);
        api.getUserCoupons(request).enqueue(new Callback<ResultList<CouponModel>>() {
            @Override
            public void onFailure(@NonNull Call<ResultList<CouponModel>> call, @NonNull Throwable t) {
                Message.obtain(handler, MSG_FAILED, null).sendToTarget();
            }

            @Override
            public void onResponse(@NonNull Call<ResultList<CouponModel>> call, @NonNull Response<ResultList<CouponModel>> response) {
                ResultList<CouponModel> result = response.body();
                if (null != result && result.isSuccess()) {
                    // A successful reply with a null list becomes an empty list, so the adapter
                    // clears and the empty tip shows.
                    Message.obtain(handler, MSG_LOADED, null == result.list ? new ArrayList<CouponModel>() : result.list).sendToTarget();
                } else {
                    Message.obtain(handler, MSG_FAILED, null != result ? result.getResultDesc() : null).sendToTarget();
                }
            }
        });
    }

    private void updateEmptyView() {
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Only MSG_LOADED messages carry an object that onMessageReceived casts, and onResponse always
     * builds that object as a List<CouponModel>.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_LOADED:
                loading = false;
                removeCoverOnUi();
                adapter.setItems((List<CouponModel>) msg.obj);
                updateEmptyView();
                break;
            case MSG_FAILED:
                loading = false;
                removeCoverOnUi();
                // MSG_FAILED from onFailure has a null object, so the generic 出错了! text is shown;
                // a server failure shows the server's own description.
                showToast(null == msg.obj ? "出错了!" : msg.obj.toString());
                updateEmptyView();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps its own list, whose contents setItems replaces in full on each load.
     */
    private static class CouponAdapter extends RecyclerView.Adapter<CouponHolder> {
        private final List<CouponModel> items = new ArrayList<>();

        void setItems(List<CouponModel> list) {
            // Clears first, so a null list leaves the adapter empty rather than keeping the old
            // coupons.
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
        public CouponHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coupon, parent, false);
            return new CouponHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CouponHolder holder, int position) {
            // Title and end time go through nullToEmpty, so a coupon missing either shows a blank
            // field; the money goes through AppUtils.formatMoney.
            CouponModel coupon = items.get(position);
            holder.titleView.setText(StringUtils.nullToEmpty(coupon.getTitle()));
            holder.moneyView.setText(AppUtils.formatMoney(coupon.getMoney()));
            holder.timeView.setText(StringUtils.nullToEmpty(coupon.getEndTime()));
        }
    }

    private static class CouponHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView moneyView;
        final TextView timeView;

        /**
         * Looks up the three text views once per inflated row, so onBindViewHolder only sets their
         * text.
         */
        CouponHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.txt_coupon_title);
            moneyView = view.findViewById(R.id.txt_coupon_money);
            timeView = view.findViewById(R.id.txt_coupon_time);
        }
    }
}
