/*
 * Activity the WeChat SDK opens with a payment result. onCreate and onNewIntent give the intent to
 * IWXAPI.handleIntent, which calls back onResp. onResp records the outcome in shared static state:
 * BApp flags and PayHelper's recentPays and pendingPays lists. It also sets refresh flags in the
 * default SharedPreferences and posts an EventMessage action. Success and cancel may finish the
 * activity, but an error keeps it open to show the message.
 */
package com.pririto.photoprint.wxapi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.order.PayHelper;
import com.pririto.photoprint.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    private static final String TAG = WXPayEntryActivity.class.getSimpleName();
    private IWXAPI wxApi;
    private TextView showText;
	/**
	 * Default app preferences; on success the refresh flags are written here.
	 */
	private SharedPreferences prefs;
	
    private void initTitleBar(){
        View btnBack = findViewById(R.id.btn_titlebar_back);
        TextView tvTitle = (TextView)findViewById(R.id.tv_titlebar_title);
        btnBack.setOnClickListener(v -> onBackClicked(v));
        tvTitle.setText("支付结果");
    }

    private void initViews(){
        showText = (TextView)findViewById(R.id.show_text);
    }
    private void onBackClicked(View v){
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpay_entry);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initTitleBar();
        initViews();

        wxApi = WXAPIFactory.createWXAPI(this,"WECHAT_APP_ID");
        // handleIntent parses the launch intent and dispatches the result to onReq or onResp on
        // this handler.
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest result rather than the launch
        // intent.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // This runs before the null check, so the flag is set for any callback, even a null one,
        // whenever PayHelper reports the alipay type.
        if (PayHelper.isAlipayType()) {
            BApp.payResultReceived = true;
        }
        if (resp == null)
            return;

        AppLogger.logDebug(TAG, "onPayFinish, errCode:" + resp.errCode);

        // 支付完回调
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // The SDK reports 0 for success, -1 for a general error and -2 for a user cancel;
            // other codes fall through without any action.
            if (resp.errCode == 0) {
                if (PayHelper.isWechatType()) {
                    // The just-made payments move to pendingPays before recentPays is cleared.
                    PayHelper.pendingPays.addAll(PayHelper.recentPays);
                    try {
						BApp.payResultSuccess = true;
						//订单已支付，需要刷新订单详情和订单列表
                        SharedPreferences.Editor edit = prefs.edit();
                        // apply writes the flags asynchronously, so the activity can finish
                        // without waiting for the disk.
                        edit.putBoolean("order_detail_need_refresh", true)
                                .putBoolean("orderlist_need_refresh", true)
                                .putBoolean("is_show_linghongbao", true)
                                .apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PayHelper.recentPays.clear();
                    finish();
                }
                else if (PayHelper.isAlipayType()) {
                    BApp.payResultSuccess = true;
                    BApp.lastTimeMillis = System.currentTimeMillis();
                    AppConstants.AnalyticsEvents.onEvent(this,"vip_buy_success");
                    finish();
                }
                // Posted on every success. If PayHelper reports neither type, the activity stays
                // open.
                EventMessage.postAction("WePaySuccess");
            } else if (resp.errCode == -1) {
                String msg = "支付出错:" + resp.errStr;
                AppLogger.logError(TAG, msg);
                EventMessage.postAction("WePayFail");
                PayHelper.recentPays.clear();
                // The activity is not finished on error, so the message stays visible until the
                // user goes back.
                showText.setText(msg);
            } else if (resp.errCode == -2) {
                EventMessage.postAction("WePayCancel");
                PayHelper.recentPays.clear();
                showText.setText("支付取消");
				//支付取消退出
                finish();
            }
        }
    }
}
