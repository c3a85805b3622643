package com.pririto.custom.order;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pririto.custom.define.AppLogger;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands a payment to Alipay (a signed order string) or to WeChat (the prepay data of a unified
 * order). What the pay app answers is not the last word: the order is paid only when the server
 * says so (api/service/paycheck).
 */
public class PayHelper {
    private static final String TAG = "PayHelper";
    private static final String WECHAT_APP_ID = "WECHAT_APP_ID";

    /** Mode of a shop order's payment. */
    public static final int MODE_ORDER = 0;
    /** Mode of a VIP purchase's payment (WebViewActivity). */
    public static final int MODE_VIP = 1;

    /**
     * Order numbers whose WeChat payment was started and not answered yet. WXPayEntryActivity
     * moves them to pendingPays when WeChat reports success, and clears them otherwise.
     */
    public static final List<String> recentPays = new ArrayList<>();
    /**
     * Order numbers that the pay app reported paid and the server has not confirmed yet.
     */
    public static final List<String> pendingPays = new ArrayList<>();

    private static int lastMode = MODE_ORDER;

    /**
     * True when the last payment started was a shop order's.
     */
    public static boolean isWechatType() {
        return MODE_ORDER == lastMode;
    }

    /**
     * True when the last payment started was a VIP purchase's.
     */
    public static boolean isAlipayType() {
        return MODE_VIP == lastMode;
    }

    /**
     * Runs the Alipay payment of a signed order string off the main thread and reports on the
     * main thread: onSuccess, onCancel (cancelled, or still being confirmed) or onMessage with
     * Alipay's text.
     */
    public static void payAlipaySigned(int mode, Activity activity, String signedOrder, PayCallback callback) {
        if (null == activity || TextUtils.isEmpty(signedOrder)) {
            return;
        }
        lastMode = mode;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Map<String, String> result = new PayTask(activity).payV2(signedOrder, true);
            String status = null == result ? null : result.get("resultStatus");
            String memo = null == result ? null : result.get("memo");
            AppLogger.logDebug(TAG, "alipay resultStatus:" + status);
            main.post(() -> {
                if (null == callback) {
                    return;
                }
                if ("9000".equals(status)) {
                    callback.onSuccess();
                } else if ("6001".equals(status) || "8000".equals(status) || "6004".equals(status)) {
                    callback.onCancel();
                } else {
                    callback.onMessage(TextUtils.isEmpty(memo) ? "支付失败" : memo);
                }
            });
        }).start();
    }

    /**
     * Sends the prepay data (appid, partnerid, prepayid, package, noncestr, timestamp, sign) to
     * WeChat. The answer comes to WXPayEntryActivity. Without WeChat on the device nothing is
     * sent and the user is told so.
     */
    public static void payWechatPrepaid(int mode, Activity activity, String prepayData) {
        if (null == activity || TextUtils.isEmpty(prepayData)) {
            return;
        }
        lastMode = mode;
        IWXAPI api = WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID);
        if (!api.isWXAppInstalled()) {
            recentPays.clear();
            Toast.makeText(activity, "未安装微信，无法使用微信支付", Toast.LENGTH_SHORT).show();
            return;
        }
        PayReq req = new PayReq();
        try {
            JsonObject json = JsonParser.parseString(prepayData).getAsJsonObject();
            req.appId = text(json, "appid");
            req.partnerId = text(json, "partnerid");
            req.prepayId = text(json, "prepayid");
            req.packageValue = text(json, "package");
            req.nonceStr = text(json, "noncestr");
            req.timeStamp = text(json, "timestamp");
            req.sign = text(json, "sign");
        } catch (RuntimeException e) {
            AppLogger.printThrowable(e);
            recentPays.clear();
            Toast.makeText(activity, "支付信息错误", Toast.LENGTH_SHORT).show();
            return;
        }
        api.registerApp(req.appId);
        if (!api.sendReq(req)) {
            recentPays.clear();
            Toast.makeText(activity, "无法打开微信支付", Toast.LENGTH_SHORT).show();
        }
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    public interface PayCallback {
        void onMessage(String message);

        void onCancel();

        void onSuccess();
    }
}
