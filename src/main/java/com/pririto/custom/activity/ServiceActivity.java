/*
 * Shows a customer-service page with a QQ number and an email address, and copies the QQ number to
 * the clipboard on request. onCreate sets the layout, makes the title-bar back button finish the
 * activity, looks up the views, fills in the contact text and then attaches the copy listener.
 * initViews must run before showContactInfo and the listener, since both use the fields it sets.
 */
package com.pririto.custom.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pririto.custom.bean.BaseActivity;
import com.pririto.photoprint.R;

public class ServiceActivity extends BaseActivity {
    private static final String TAG = "ServiceActivity";

    private TextView qqView;             // 客服qq
    private TextView emailView;          // 客服邮箱
    private View copyQqButton;

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        View backBtn = findViewById(R.id.btn_titlebar_back);
        TextView titleTv = (TextView) findViewById(R.id.tv_titlebar_title);
        backBtn.setOnClickListener(v -> onBackClick(v));
        titleTv.setText("联系客服");
    }

    /**
     * 回退点击
     */
    private void onBackClick(View view) {
        close();
    }

    /**
     * 复制qq
     */
    private void copyQq(View view) {
        // The toast appears only when the clipboard service is available and the copy was made.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clipData = ClipData.newPlainText("客服QQ", "123456789");
            clipboard.setPrimaryClip(clipData);
            showToast("复制成功");
        }
    }

    private void close(){
        finish();
    }

    @Override
    public void onMessageReceived(Message msg) {
    }

    public static void start(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, ServiceActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        initTitleBar();
        initViews();
        showContactInfo();
        // Attached after initViews, because copyQqButton is null until then.
        copyQqButton.setOnClickListener(v -> copyQq(v));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 显示客服联系方式
     */
    public void showContactInfo(){
        emailView.setText("123456789@qq.com");
        qqView.setText("123456789");
    }

    public void initViews(){
        qqView = findViewById(R.id.kefu_qq);
        emailView = findViewById(R.id.kefu_email);
        copyQqButton = findViewById(R.id.btn_copy_qq);
    }
}
