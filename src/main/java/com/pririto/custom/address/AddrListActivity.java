/*
 * Lists, adds, edits and deletes the signed-in user's shipping addresses, and in choose mode
 * returns the address the user taps. Each server call builds its own Retrofit client.
 * loadAddresses fetches the list, and sendAction posts one change and, on success, triggers a
 * reload instead of editing the list locally. Both run only when canRequest allows, set requesting
 * and show a cover. Their callbacks post what codes to holder, and onMessageReceived clears
 * requesting, removes the cover and acts on the code. The edit dialog checks its fields with
 * checkFields before anything is sent.
 */
package com.pririto.custom.address;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.Addr;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The user's shipping addresses: list (getaddress), add, edit and delete them (service.ashx
 * actions addaddress, modifyaddress, deladdress) and, in choose mode, pick one for an order: the activity then returns RESULT_OK with EXTRA_ADDR_ID.
 */
public class AddrListActivity extends BaseActivity {
    /** Manage the addresses. */
    public static final int MODE_MANAGE = 0;
    /** Choose an address for an order; started for REQUEST_CHOOSE when the context is an Activity. */
    public static final int MODE_CHOOSE = 1;
    /**
     * Request code used with startActivityForResult in choose mode; the caller matches it when the
     * result arrives.
     */
    public static final int REQUEST_CHOOSE = 0x5a1;
    /** The id (long) of the chosen address in the result. */
    public static final String EXTRA_ADDR_ID = "EXTRA_ADDR_ID";

    private static final String KEY_MODE = "KEY_MODE";
    private static final String KEY_SELECTED_ID = "KEY_SELECTED_ID";
    private static final String BASE_URL = "https://api.service.example/";

    private static final int MSG_LOADED = 1;
    private static final int MSG_CHANGED = 2;
    private static final int MSG_FAILED = 3;

    /**
     * MODE_MANAGE or MODE_CHOOSE, read once from the intent; it sets the title and decides what
     * tapping a row does.
     */
    private int mode;
    /**
     * Id of the address to mark as selected, or 0 when none was passed.
     */
    private long selectedId;
    /**
     * Set while a request is pending so that no second one starts; onMessageReceived clears it for
     * every reply.
     */
    private boolean requesting;

    private RecyclerView listView;
    private View emptyView;
    /**
     * The adapter exists before onCreate runs, so setAddresses can fill it whenever a reply comes.
     */
    private final AddrAdapter adapter = new AddrAdapter();
    private final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);

    /**
     * @param mode     MODE_MANAGE or MODE_CHOOSE
     * @param selected the address now used (marked in the list), or null
     */
    public static void start(Context context, int mode, Addr selected) {
        if (null == context) {
            return;
        }
        Intent intent = new Intent(context, AddrListActivity.class);
        intent.putExtra(KEY_MODE, mode);
        if (null != selected) {
            intent.putExtra(KEY_SELECTED_ID, selected.getId());
        }
        // Only choose mode started from an Activity waits for a result; choose mode from any other
        // context starts the same way as manage mode and gets no result back.
        if (MODE_CHOOSE == mode && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CHOOSE);
            return;
        }
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addr_list);
        mode = getIntent().getIntExtra(KEY_MODE, MODE_MANAGE);
        selectedId = getIntent().getLongExtra(KEY_SELECTED_ID, 0L);

        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(MODE_CHOOSE == mode ? "选择收货地址" : "收货地址");
        emptyView = findViewById(R.id.txt_addr_empty);
        listView = findViewById(R.id.addr_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        findViewById(R.id.btn_add_addr).setOnClickListener(v -> showEditDialog(null));

        // The views are set up before this check; without a signed-in user the screen closes
        // before any request is made.
        if (TextUtils.isEmpty(Account.getUserId())) {
            showToast("请先登录");
            finish();
            return;
        }
        loadAddresses();
    }

    /**
     * Builds a new Retrofit on each call, with the OkHttp client from OkHttpUtil and Gson
     * conversion.
     */
    private Retrofit retrofit() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
    }

    /**
     * Shared gate for both requests: returns false while a request is pending, and also when there
     * is no network, in which case it shows a toast.
     */
    private boolean canRequest() {
        if (requesting) {
            return false;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return false;
        }
        return true;
    }

    private void loadAddresses() {
        if (!canRequest()) {
            return;
        }
        requesting = true;
        showDefaultCover();
        Map<String, Object> params = DataHelper.buildPostMap("getaddress", Account.getUserId());
        retrofit().create(ApiService.class).getAddress(params).enqueue(new Callback<ResultList<Addr>>() {
            @Override
            public void onResponse(@NonNull Call<ResultList<Addr>> call, @NonNull Response<ResultList<Addr>> response) {
                ResultList<Addr> result = response.body();
                if (null != result && result.isSuccess()) {
                    // A successful reply without a list becomes an empty list, so the MSG_LOADED
                    // handler can always take its size.
                    List<Addr> list = null != result.list ? result.list : new ArrayList<>();
                    holder.sendMessage(holder.obtainMessage(MSG_LOADED, list));
                } else {
                    // The server's description is passed along as obj when there is a body;
                    // otherwise the generic message is shown.
                    holder.sendMessage(holder.obtainMessage(MSG_FAILED, null != result ? result.getResultDesc() : null));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultList<Addr>> call, @NonNull Throwable t) {
                t.printStackTrace();
                // A failure of the call itself posts MSG_FAILED with no text, which shows the
                // generic toast.
                holder.sendEmptyMessage(MSG_FAILED);
            }
        });
    }

    /**
     * Sends one address action through service.ashx and reloads the list when it succeeds.
     */
    private void sendAction(Map<String, Object> params) {
        if (!canRequest()) {
            return;
        }
        requesting = true;
        showDefaultCover();
        // Only success or failure matters here; on success, MSG_CHANGED makes onMessageReceived
        // reload the whole list.
        retrofit().create(ApiService.class).invokeservice(params).enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(@NonNull Call<BaseResult> call, @NonNull Response<BaseResult> response) {
                BaseResult result = response.body();
                if (null != result && result.isSuccess()) {
                    holder.sendEmptyMessage(MSG_CHANGED);
                } else {
                    holder.sendMessage(holder.obtainMessage(MSG_FAILED, null != result ? result.getResultDesc() : null));
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResult> call, @NonNull Throwable t) {
                t.printStackTrace();
                holder.sendEmptyMessage(MSG_FAILED);
            }
        });
    }

    /**
     * The form of a new address (addr null) or of an address to edit. It stays open until every
     * required field is filled in.
     */
    private void showEditDialog(@Nullable Addr addr) {
        View form = LayoutInflater.from(this).inflate(R.layout.dialog_addr_edit, null, false);
        EditText nameEdit = form.findViewById(R.id.edt_addr_name);
        EditText phoneEdit = form.findViewById(R.id.edt_addr_phone);
        EditText provinceEdit = form.findViewById(R.id.edt_addr_province);
        EditText cityEdit = form.findViewById(R.id.edt_addr_city);
        EditText districtEdit = form.findViewById(R.id.edt_addr_district);
        EditText detailEdit = form.findViewById(R.id.edt_addr_detail);
        if (null != addr) {
            nameEdit.setText(addr.getName());
            phoneEdit.setText(addr.getPhone());
            provinceEdit.setText(addr.getProvince());
            cityEdit.setText(addr.getCity());
            districtEdit.setText(addr.getDistrict());
            detailEdit.setText(addr.getAddress());
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(null == addr ? "新增收货地址" : "编辑收货地址")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        // The save button gets its listener only after the dialog is shown, because a listener set
        // through the builder would close the dialog even when a field is wrong; getButton returns
        // null before the dialog is shown.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = nameEdit.getText().toString().trim();
            String phone = phoneEdit.getText().toString().trim();
            String province = provinceEdit.getText().toString().trim();
            String city = cityEdit.getText().toString().trim();
            String district = districtEdit.getText().toString().trim();
            String detail = detailEdit.getText().toString().trim();
            // district is trimmed and sent but not checked, so it may be empty.
            String error = checkFields(name, phone, province, city, detail);
            if (null != error) {
                showToast(error);
                return;
            }
            // Editing adds addrid to the same fields; adding sends the fields without it.
            Map<String, Object> params = DataHelper.buildPostMap(null == addr ? "addaddress" : "modifyaddress", Account.getUserId());
            if (null != addr) {
                params.put("addrid", addr.getId());
            }
            params.put("name", name);
            params.put("phone", phone);
            params.put("province", province);
            params.put("city", city);
            params.put("district", district);
            params.put("address", detail);
            // The dialog closes before the request is made, so if canRequest refuses, the entries
            // are not kept.
            dialog.dismiss();
            sendAction(params);
        }));
        dialog.show();
    }

    /**
     * The first missing or wrong required field, as a message; null when all are right.
     */
    static String checkFields(String name, String phone, String province, String city, String detail) {
        // Checks run in this order and the first failure wins, so an empty name is reported before
        // a bad phone number.
        if (TextUtils.isEmpty(name)) {
            return "请填写收货人";
        }
        if (TextUtils.isEmpty(phone)) {
            return "请填写手机号码";
        }
        // The whole phone number must be 11 digits starting with 1: 13800000000 passes, while
        // 1380000000 (10 digits) and 23800000000 fail.
        if (!phone.matches("1\\d{10}")) {
            return "手机号码格式不正确";
        }
        if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city)) {
            return "请填写所在地区";
        }
        if (TextUtils.isEmpty(detail)) {
            return "请填写详细地址";
        }
        return null;
    }

    /**
     * Asks for confirmation through CustomDialogFragment; Cancel does nothing and Delete sends
     * deladdress.
     */
    private void confirmDelete(Addr addr) {
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(), "确定删除该地址吗?", "取消", "删除",
                new CustomDialogFragment.OnDialogButtonListener() {
                    @Override
                    public void onOkClicked(@Nullable String data1, @Nullable String data2) {
                        // Deletion sends only the id; the list updates through the reload that
                        // follows success.
                        Map<String, Object> params = DataHelper.buildPostMap("deladdress", Account.getUserId());
                        params.put("addrid", addr.getId());
                        sendAction(params);
                    }

                    @Override
                    public void onCancelClicked(@Nullable String data1, @Nullable String data2) {
                    }
                });
    }

    private void onAddrClick(Addr addr) {
        // In manage mode a row tap opens the edit form, the same as the edit button.
        if (MODE_CHOOSE != mode) {
            showEditDialog(addr);
            return;
        }
        Intent data = new Intent();
        // The id travels back as a long under EXTRA_ADDR_ID.
        data.putExtra(EXTRA_ADDR_ID, addr.getId());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessageReceived(Message msg) {
        // Cleared before the switch for every what code, because MSG_CHANGED calls loadAddresses,
        // which canRequest would refuse while requesting is still set.
        requesting = false;
        removeCoverOnUi();
        switch (msg.what) {
            case MSG_LOADED:
                List<Addr> list = (List<Addr>) msg.obj;
                // The address count is stored in TipPreferences each time the list loads.
                TipPreferences.getInstance().setAddressCount(list.size());
                adapter.setAddresses(list);
                // The empty view shows only when the server returned no addresses.
                emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                break;
            case MSG_CHANGED:
                loadAddresses();
                break;
            case MSG_FAILED:
                showToast(null != msg.obj ? msg.obj.toString() : "请求失败，请稍后再试");
                break;
            default:
                break;
        }
    }

    private class AddrAdapter extends RecyclerView.Adapter<AddrHolder> {
        private final List<Addr> addresses = new ArrayList<>();

        /**
         * Copies the items into the adapter's own list, so the list that was passed in can change
         * without affecting the rows.
         */
        void setAddresses(List<Addr> list) {
            addresses.clear();
            addresses.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return addresses.size();
        }

        @NonNull
        @Override
        public AddrHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AddrHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_addr, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AddrHolder h, int position) {
            Addr addr = addresses.get(position);
            h.nameView.setText(addr.getName());
            h.phoneView.setText(addr.getPhone());
            // Parts are joined with no separator and nulls become empty: province P, city null,
            // district D and address X give PDX.
            h.detailView.setText(nonNull(addr.getProvince()) + nonNull(addr.getCity()) + nonNull(addr.getDistrict())
                    + nonNull(addr.getAddress()));
            // Marks the row whose id equals selectedId; with selectedId 0 no row is marked unless
            // an address has id 0.
            h.itemView.setSelected(addr.getId() == selectedId);
            // The edit and delete buttons act the same in both modes; only the row tap depends on
            // mode.
            h.itemView.setOnClickListener(v -> onAddrClick(addr));
            h.editButton.setOnClickListener(v -> showEditDialog(addr));
            h.deleteButton.setOnClickListener(v -> confirmDelete(addr));
        }
    }

    /**
     * Turns null into an empty string so that the concatenation above never shows null.
     */
    private static String nonNull(String text) {
        return null == text ? "" : text;
    }

    private static class AddrHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView phoneView;
        final TextView detailView;
        final View editButton;
        final View deleteButton;

        AddrHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txt_addr_name);
            phoneView = itemView.findViewById(R.id.txt_addr_phone);
            detailView = itemView.findViewById(R.id.txt_addr_detail);
            editButton = itemView.findViewById(R.id.btn_addr_edit);
            deleteButton = itemView.findViewById(R.id.btn_addr_delete);
        }
    }
}
