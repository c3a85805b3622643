/*
 * Sets or changes the account password after checking a code that the server sends to the bound
 * phone. The source extra chooses only the title. requestCode asks AccountManager for the code and
 * starts a per-second countdown on the code button. savePassword checks the fields, then posts the
 * "setpwd" request. Each outcome, whether success, failure or a thrown exception, becomes a
 * message to handler. onMessageReceived then updates the UI and the stored account, and the saving
 * flag keeps a single request in flight between submit and answer.
 */
package com.pririto.custom.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.User;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 设置密码: the server sends a code to the bound phone (AccountManager.requestVerifyCode); with
 * that code the user sets, or changes, the account password.
 */
public class PhoneActivity extends BaseActivity implements View.OnClickListener {

    private static final String SOURCE_KEY = "EXTRA_SOURCE";

    /** 尚未设置密码 */
    public static final int SOURCE_SET_PASSWORD = 4;
    /** 修改密码 */
    public static final int SOURCE_CHANGE_PASSWORD = 5;

    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int COUNTDOWN_SECONDS = 60;

    private static final int MSG_COUNTDOWN = 1;
    private static final int MSG_SAVE_OK = 2;
    private static final int MSG_SAVE_FAIL = 3;

    private final ActivityHolder handler = new ActivityHolder(this);

    private TextView codeButton;
    private EditText codeEdit;
    private EditText passwordEdit;
    private EditText confirmEdit;

    private String phone;
    private int countdown;
    private boolean saving;

    public static void launch(Context context, int source) {
        if (null == context) return;
        Intent intent = new Intent(context, PhoneActivity.class);
        intent.putExtra(SOURCE_KEY, source);
        // A context that is not an Activity, such as the Application, can only start an activity
        // with FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);

        // A missing extra counts as setting a password, and any source other than
        // SOURCE_CHANGE_PASSWORD gets the 设置密码 title.
        int source = getIntent().getIntExtra(SOURCE_KEY, SOURCE_SET_PASSWORD);
        phone = AccountManager.getInstance().getPhone();

        TextView titleView = findViewById(R.id.txt_phone_title);
        titleView.setText(SOURCE_CHANGE_PASSWORD == source ? "修改密码" : "设置密码");
        TextView phoneView = findViewById(R.id.txt_phone_number);
        phoneView.setText(TextUtils.isEmpty(phone) ? "未绑定手机号" : StringUtils.maskPhone(phone));

        codeButton = findViewById(R.id.btn_phone_code);
        codeEdit = findViewById(R.id.edit_phone_code);
        passwordEdit = findViewById(R.id.edit_phone_pwd);
        confirmEdit = findViewById(R.id.edit_phone_pwd_confirm);

        findViewById(R.id.img_phone_back).setOnClickListener(this);
        findViewById(R.id.btn_phone_submit).setOnClickListener(this);
        codeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_phone_back) {
            finish();
        } else if (id == R.id.btn_phone_code) {
            requestCode();
        } else if (id == R.id.btn_phone_submit) {
            savePassword();
        }
    }

    private void requestCode() {
        if (TextUtils.isEmpty(phone)) {
            showToast("请先绑定手机号");
            return;
        }
        // The button is disabled before the request so that repeated taps send one request.
        // onError re-enables it, and after a success the countdown re-enables it.
        codeButton.setEnabled(false);
        AccountManager.requestVerifyCode(phone, new ResponseCallback<PhoneResult>() {
            @Override
            public void onSuccess(PhoneResult result) {
                showToast("验证码已经发送");
                // The first message comes at once and counts down to 59, so the button shows 59秒 …
                // 1秒 a second apart and is re-enabled about 59 seconds after sending.
                countdown = COUNTDOWN_SECONDS;
                handler.sendEmptyMessage(MSG_COUNTDOWN);
            }

            @Override
            public void onListSuccess(List<PhoneResult> resultList) {
            }

            @Override
            public void onError(int code, String reason) {
                codeButton.setEnabled(true);
                showToast(TextUtils.isEmpty(reason) ? "验证码发送失败!" : reason);
            }

            @Override
            public void onEmpty() {
            }
        });
    }

    private void savePassword() {
        // This is set true just before the request and reset by both MSG_SAVE_OK and
        // MSG_SAVE_FAIL, so a second tap while the request runs does nothing.
        if (saving) return;
        // The code is trimmed but the passwords are not, so spaces count toward the six characters
        // and must match in both fields.
        String code = codeEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        String confirm = confirmEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            showToast("请先绑定手机号");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            showToast("验证码不能为空!");
            return;
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            showToast("密码至少" + MIN_PASSWORD_LENGTH + "位");
            return;
        }
        if (!password.equals(confirm)) {
            showToast("两次输入的密码不一致");
            return;
        }
        String userId = Account.getUserId();
        if (TextUtils.isEmpty(userId)) {
            showToast("请先登录");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        // saving is set only after every check has passed, so a rejected tap leaves the screen
        // free for another attempt.
        saving = true;
        showDefaultCover();
        // The password travels to MSG_SAVE_OK as msg.obj and is stored locally only after the
        // server accepts it.
        final String newPassword = password;
        // If building the service or enqueueing throws, the catch still posts MSG_SAVE_FAIL, so
        // saving resets and the cover is removed.
        try {
            ApiService api = new Retrofit.Builder().baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build().create(ApiService.class);
            Map<String, Object> params = DataHelper.createParams(userId);
            params.put("action", "setpwd");
            params.put("tel", phone);
            params.put("code", code);
            params.put("pwd", password);
            api.invokeservice(params).enqueue(new Callback<BaseResult>() {
                @Override
                public void onFailure(@NonNull Call<BaseResult> call, @NonNull Throwable t) {
                    Message.obtain(handler, MSG_SAVE_FAIL, t.getMessage()).sendToTarget();
                }

                @Override
                public void onResponse(@NonNull Call<BaseResult> call, @NonNull Response<BaseResult> response) {
                    BaseResult result = response.body();
                    // A null body, as Retrofit gives for a non-2xx reply, falls into the failure
                    // branch with a null reason, shown as 出错了!.
                    if (null != result && result.isSuccess()) {
                        Message.obtain(handler, MSG_SAVE_OK, newPassword).sendToTarget();
                    } else {
                        Message.obtain(handler, MSG_SAVE_FAIL, null != result ? result.getResultDesc() : null).sendToTarget();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message.obtain(handler, MSG_SAVE_FAIL, null).sendToTarget();
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_COUNTDOWN:
                // countdown was set to COUNTDOWN_SECONDS in onSuccess, and each message lowers it
                // by one before the next is scheduled 1000 ms later.
                countdown--;
                if (countdown <= 0) {
                    codeButton.setEnabled(true);
                    codeButton.setText("发送验证码");
                } else {
                    codeButton.setText(countdown + "秒");
                    handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                }
                break;
            case MSG_SAVE_OK:
                saving = false;
                removeCoverOnUi();
                // The account store takes the new password, and the cached User is marked as
                // having one. It is posted on EventBus so that subscribers see the change.
                AccountManager.getInstance().setPassword((String) msg.obj);
                User user = AccountManager.getInstance().getUserObject();
                if (null != user) {
                    user.setHasPassword(true);
                    EventBus.getDefault().post(user);
                }
                showToast("密码设置成功");
                // RESULT_OK tells a caller that started this screen for a result that the password
                // is now set.
                setResult(RESULT_OK);
                finish();
                break;
            case MSG_SAVE_FAIL:
                saving = false;
                removeCoverOnUi();
                showToast(null == msg.obj ? "出错了!" : msg.obj.toString());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pending countdown and result messages are dropped here so none of them touches the views
        // after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
