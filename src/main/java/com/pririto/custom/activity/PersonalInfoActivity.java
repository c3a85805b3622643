/*
 * Shows a list of personal-data categories with how many items of each the app holds, drawn from
 * the current account and a stored address count. onCreate builds the item lists from the account,
 * wires the entry rows, and requests the address list from the server when a user id exists. That
 * response stores the address count in TipPreferences and posts a message through an
 * ActivityHolder; onMessageReceived then rebuilds the basic-info list and refreshes it if it is on
 * screen. One RecyclerView and one adapter show whichever list was picked, and currentState
 * records that choice. A back press hides the list first and only closes the activity when nothing
 * is shown.
 */
package com.pririto.custom.activity;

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
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.Addr;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.StringUtils;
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
 * 个人信息收集清单
 */
public class PersonalInfoActivity extends BaseActivity {
    private static final String TAG = "PersonalInfoActivity";

    /**
     * Values written to currentState by the show methods. STATE_PRIVATE_INFO has the same value
     * (1) as STATE_PRIVATE_DETAIL, and STATE_ACCOUNT_INFO the same value (2) as
     * STATE_ACCOUNT_DETAIL, so either name of a pair matches the same state.
     */
    private static final int STATE_PRIVATE_INFO = 1;
    private static final int STATE_ACCOUNT_INFO = 2;
    /**
     * Message codes that the address callback posts; onMessageReceived acts only on
     * MSG_ADDRESS_LOADED.
     */
    private static final int MSG_ADDRESS_LOADED = 11;          // 回调收货地址
    private static final int MSG_ADDRESS_ERROR = 13;          // 回调收货地址失败

    private static final int STATE_HIDDEN = 0;//隐藏状态
    private static final int STATE_PRIVATE_DETAIL = 1;//基本信息详情页
    private static final int STATE_ACCOUNT_DETAIL = 2;//第三方账号详情
    private static final int STATE_LOCATION_DETAIL = 3;//位置信息详情
    private static final int STATE_DEVICE_DETAIL = 4;//设备信息详情
    /**
     * Which list is visible. STATE_HIDDEN means the list is gone, and the next back press finishes
     * the activity.
     */
    private int currentState = STATE_HIDDEN;
    /**
     * Single adapter shared by every category. It is created in the constructor, so it already
     * exists when initDetailView attaches it.
     */
    private PersonalInfoActivity.ItemAdapter adapter;
    private RecyclerView detailList;
    private TextView descView;

    /**
     * Source lists for each category. The adapter copies them in setItems, so refilling a list
     * reaches the screen only after its show method runs again.
     */
    private final ArrayList<PersonalInfoActivity.InfoItem> privateInfoItems = new ArrayList<>();
    private final ArrayList<PersonalInfoActivity.InfoItem> accountInfoItems = new ArrayList<>();
    private final ArrayList<PersonalInfoActivity.InfoItem> locationInfoItems = new ArrayList<>();
    private final ArrayList<PersonalInfoActivity.InfoItem> deviceInfoItems = new ArrayList<>();
    private ApiService apiService;

    public PersonalInfoActivity() {
        super();
        adapter = new PersonalInfoActivity.ItemAdapter();
    }

    /**
     * 加载基本信息收集内容
     */
    private void loadAllData() {
        // Each loader clears its own list before filling it, so repeated calls replace entries
        // instead of duplicating them.
        loadPrivateItems();
        loadAccountItems();
        loadDeviceItems();
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        View backBtn = findViewById(R.id.btn_titlebar_back);
        TextView titleTv = (TextView) findViewById(R.id.tv_titlebar_title);
        titleTv.setText("个人信息收集清单");
        backBtn.setOnClickListener(this::onViewClicked);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        descView = (TextView) findViewById(R.id.txt_desc);
        detailList = (RecyclerView) findViewById(R.id.layout_detail);
    }

    /**
     * 展示第三方账号授权登录
     */
    private void showAccountInfo() {
        // Each show method records the state, copies the category into the adapter and makes the
        // list visible; only the list being shown changes.
        currentState = STATE_ACCOUNT_INFO;
        adapter.setItems(accountInfoItems);
        detailList.setVisibility(View.VISIBLE);
    }

    private void showDeviceInfo() {
        currentState = STATE_DEVICE_DETAIL;
        adapter.setItems(deviceInfoItems);
        detailList.setVisibility(View.VISIBLE);
    }

    /**
     * 展示位置信息
     */
    private void showLocationInfo() {
        currentState = STATE_LOCATION_DETAIL;
        adapter.setItems(locationInfoItems);
        detailList.setVisibility(View.VISIBLE);
    }

    /**
     * 展示展示基础信息收集页面
     */
    private void showPrivateInfo() {
        currentState = STATE_PRIVATE_INFO;
        adapter.setItems(privateInfoItems);
        detailList.setVisibility(View.VISIBLE);
    }

    public static void start(Context context) {
        // A null context is ignored instead of starting the activity.
        if (context == null) return;
        Intent intent = new Intent(context, PersonalInfoActivity.class);
        context.startActivity(intent);
    }

    /**
     * 处理点击事件
     */
    private void onViewClicked(View view) {
        // A tap that the inherited isDoubleClick check reports as repeated is dropped before any
        // dispatch.
        if (isDoubleClick()) return;
        final int viewId = view.getId();
        if (viewId == R.id.btn_titlebar_back) {
            // While a list is shown, the title-bar back button only hides it, which matches
            // onBackPressed.
            if (currentState != STATE_HIDDEN) {
                detailList.setVisibility(View.GONE);
                currentState = STATE_HIDDEN;
            } else {
                finish();
            }
        } else if (viewId == R.id.rl_private_info) {
            showPrivateInfo();
        } else if (viewId == R.id.rl_account_info) {
            showAccountInfo();
        } else if (viewId == R.id.rl_device_info) {
            showDeviceInfo();
        } else {
            AppLogger.logDebug(TAG, "未知点击控件！id=" + viewId);
        }
    }

    /**
     * 初始化说明文字、入口点击和详情列表
     */
    private void initDetailView() {
        final String appName = getString(R.string.app_name);
        // The app name from resources is placed twice into the description sentence.
        descView.setText(appName + "APP将尽全力保护您的个人安全，并保障您在个人信息处理过程中的相关权益。为了向您提供" + appName +
                "的基本功能及附加功能，我们需要收集您在使用服务时通过您主动授权/提供等方式产生的个人信息。以下我们将逐一说明收集情况，" +
                "方便您快速查阅。");
        findViewById(R.id.rl_private_info).setOnClickListener(this::onViewClicked);
        findViewById(R.id.rl_account_info).setOnClickListener(this::onViewClicked);
        findViewById(R.id.rl_device_info).setOnClickListener(this::onViewClicked);
        // Vertical list; setHasFixedSize is used because the list's own size does not depend on
        // its content.
        detailList.setLayoutManager(new LinearLayoutManager(this));
        detailList.setHasFixedSize(true);
        detailList.setAdapter(adapter);
    }

    /**
     * 加载第三方账号信息
     */
    private void loadAccountItems() {
        // Counts bound third-party accounts, 0 to 3. For example, WeChat and QQ bound with Weibo
        // unbound gives 2, shown as "已收集2条信息".
        accountInfoItems.clear();
        final Account account = AccountManager.getInstance().getUserObject();
        int accountNum = 0;
        if (account.isWechatBound()) {
            accountNum++;
        }
        if (account.isQqBound()) {
            accountNum++;
        }
        if (account.isWeiboBound()) {
            accountNum++;
        }
        accountInfoItems.add(new InfoItem("第三方账号", "使用第三方账号授权登录",
                "用户使用第三方账号登录", describeCollected(accountNum)));
    }

    /**
     * 加载Device信息
     */
    private void loadDeviceItems() {
        deviceInfoItems.clear();
        // Every device entry passes 0, so each one shows "未收集".
        deviceInfoItems.add(new InfoItem("设备标识(IMEI、IDFA、OPENUDID等)", "用于识别设备和安全保障等功能",
                "使用App过程中", describeCollected(0)));
        deviceInfoItems.add(new InfoItem("设备型号和名称", "用于兼容性判断和安全保障等功能",
                "使用App过程中", describeCollected(0)));
        deviceInfoItems.add(new InfoItem("设备制造商型", "用于兼容性判断和安全保障等功能",
                "使用App过程中", describeCollected(0)));
        deviceInfoItems.add(new InfoItem("操作系统版本", "用于兼容性判断和安全保障等功能",
                "使用App过程中", describeCollected(0)));
    }

    /**
     * 加载位置信息
     */
    private void loadLocationItems() {
        locationInfoItems.clear();
        locationInfoItems.add(new InfoItem("位置信息", "发布作品时选择地图位置",
                "使用App过程中", describeCollected(0)));
    }

    /**
     * 加载基本信息
     */
    private void loadPrivateItems() {
        privateInfoItems.clear();
        final Account account = AccountManager.getInstance().getUserObject();
        int phoneNum = 0;
        // The phone counts as at most one item: 1 if the account has a non-empty phone, otherwise
        // 0.
        if (!TextUtils.isEmpty(account.getPhone())) {//手机号
            phoneNum = 1;
        }
        privateInfoItems.add(new InfoItem("手机号码", "注册创建账号和登录",
                "用户注册、登录时", describeCollected(phoneNum)));
        int accountNum = 0;
        // The avatar counts only when it is non-empty and its value does not contain
        // "defaultface".
        if (!TextUtils.isEmpty(account.getFace()) && !account.getFace().contains("defaultface")) {//头像
            accountNum++;
        }
        // One is added for the nickname. A default avatar gives 0 + 1 = 1 item, and a custom
        // avatar gives 2.
        privateInfoItems.add(new InfoItem("基本资料（头像、昵称）", "创建账号", "用户首次注册、自行编辑资料",
                describeCollected(accountNum + 1)));//默认收集一个昵称
        // Uses the cached address count, which requestAddress updates from the server. Before any
        // response, whatever value was stored earlier is shown.
        privateInfoItems.add(new InfoItem("收货信息（收货地址、联系方式）", "购物发货", "用户下单时",
                describeCollected(TipPreferences.getInstance().getAddressCount())));
    }

    /**
     * 返回收集描述信息
     *
     * @param count 收集数量
     * @return 收集描述信息
     */
    private static String describeCollected(int count) {
        // Any count of 0 or below gives "未收集". For example, 3 gives "已收集3条信息".
        return count > 0 ? ("已收集" + count + "条信息") : "未收集";
    }

    /**
     * 请求收货地址信息（更新获取收集的信息数量）
     */
    private void requestAddress() {
        // Builds the request body for the "getaddress" action with the user id. The outcome is
        // passed on as messages through a holder wrapping this activity, not applied to views
        // inside the callback.
        final Map<String, Object> postMap = DataHelper.buildPostMap("getaddress", Account.getUserId());
        final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);
        getApiService().getAddress(postMap).enqueue(new Callback<ResultList<Addr>>() {
            @Override
            public void onFailure(@NonNull Call<ResultList<Addr>> call, @NonNull Throwable t) {
                t.printStackTrace();
                holder.sendEmptyMessage(MSG_ADDRESS_ERROR);
            }

            @Override
            public void onResponse(@NonNull Call<ResultList<Addr>> call,
                                   @NonNull Response<ResultList<Addr>> response) {
                try {
                    final ResultList<Addr> dataList = response.body();
                    // Success needs a body, a true isSuccess and a non-null list. An empty list
                    // stores a count of 0, which later shows "未收集".
                    if (dataList != null && dataList.isSuccess() && dataList.list != null) {
                        TipPreferences.getInstance().setAddressCount(dataList.list.size());
                        holder.sendMessage(holder.obtainMessage(MSG_ADDRESS_LOADED, dataList.list));
                    } else {
                        // The error message carries the server's result description, or null when
                        // there was no body.
                        final String msg = dataList != null ? dataList.getResultDesc() : null;
                        holder.sendMessage(holder.obtainMessage(MSG_ADDRESS_ERROR, msg));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    holder.sendEmptyMessage(MSG_ADDRESS_ERROR);
                }
            }
        });
    }

    private ApiService getApiService() {
        // The Retrofit service is built on first use and reused for later requests.
        if (apiService == null) {
            apiService = new Retrofit.Builder().baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build().create(ApiService.class);
        }
        return apiService;
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null) return;
        // Only a successful address load rebuilds the basic-info list. It is pushed to the adapter
        // only when that list is currently shown.
        if (msg.what == MSG_ADDRESS_LOADED) {
            loadPrivateItems();
            if (STATE_PRIVATE_INFO == currentState) {
                showPrivateInfo();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes an open list first, so leaving the activity takes two back presses while a list
        // is shown.
        if (currentState != STATE_HIDDEN) {
            detailList.setVisibility(View.GONE);
            currentState = STATE_HIDDEN;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        // The data is loaded before the views because the loaders touch only the lists. initViews
        // must run before initDetailView, which uses descView and detailList.
        loadAllData();
        initTitleBar();
        initViews();
        initDetailView();
        // Without a user id, no request is made and the cached address count stays in use.
        if (!TextUtils.isEmpty(Account.getUserId())) {
            requestAddress();
        }
    }

    /**
     * item实体信息
     */
    static class InfoItem {
        /**
         * The four texts bound to one row: name, purpose, scene and collection status.
         */
        public String title;
        public String purpose;
        public String scene;
        public String situation;

        public InfoItem(String title, String purpose, String scene, String situation) {
            this.title = title;
            this.purpose = purpose;
            this.scene = scene;
            this.situation = situation;
        }
    }

    /**
     * 显示个人信息清单的adapter
     */
    static class ItemAdapter extends RecyclerView.Adapter<PersonalInfoActivity.ItemAdapter.ViewHolder> {
        /**
         * Private copy of the rows. It is changed only through setItems and addItems, so the
         * caller's lists stay untouched.
         */
        private final ArrayList<PersonalInfoActivity.InfoItem> items = new ArrayList<>();

        @NonNull
        @Override
        public PersonalInfoActivity.ItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_personal_info, parent, false);
            return new PersonalInfoActivity.ItemAdapter.ViewHolder(itemView);
        }

        public void setItems(List<PersonalInfoActivity.InfoItem> newItems) {
            // Replaces all rows, and a null list leaves the adapter empty. The full refresh is
            // used because the old and new lists are unrelated.
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }
            notifyDataSetChanged();
        }

        public void addItems(List<PersonalInfoActivity.InfoItem> newItems) {
            if (newItems != null && !newItems.isEmpty()) {
                // Appends rows and notifies only the inserted range, starting at the old count. A
                // null or empty list does nothing.
                int start = getItemCount();
                items.addAll(newItems);
                notifyItemRangeInserted(start, newItems.size());
            }
        }

        @Override
        public void onBindViewHolder(@NonNull PersonalInfoActivity.ItemAdapter.ViewHolder holder, int position) {
            // Out-of-range positions and null entries are skipped, leaving the row's previous
            // text.
            if (position >= items.size()) return;
            final PersonalInfoActivity.InfoItem item = items.get(position);
            if (item == null) return;
            holder.bind(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameView;
            private final TextView purposeView;
            private final TextView sceneView;
            private final TextView situationView;

            public ViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.txt_name);
                purposeView = (TextView) itemView.findViewById(R.id.txt_purpose_detail);
                sceneView = (TextView) itemView.findViewById(R.id.txt_scene_detail);
                situationView = (TextView) itemView.findViewById(R.id.txt_situation_detail);
            }

            /**
             * 显示item信息
             */
            public void bind(PersonalInfoActivity.InfoItem item) {
                // Null fields are shown as empty text.
                nameView.setText(StringUtils.nullToEmpty(item.title));
                purposeView.setText(StringUtils.nullToEmpty(item.purpose));
                sceneView.setText(StringUtils.nullToEmpty(item.scene));
                situationView.setText(StringUtils.nullToEmpty(item.situation));
            }
        }
    }
}
