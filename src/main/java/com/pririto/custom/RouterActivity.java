package com.pririto.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WelcomeActivity;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.define.AppLogger;

import org.json.JSONObject;

/**
 * Routes a command from a push notification or a link (CmdHelper's JSON format, e.g.
 * {"command":"gotowork","param":{...}}) to its screen. When the main screen is not running the
 * app is started first, and the main screen routes the command once it is up.
 */
public class RouterActivity extends Activity {

    private static final String TAG = "RouterActivity";
    private static final String CMD_KEY = "EXTRA_CMD";

    /** The query parameter of a link that carries the command. */
    private static final String URI_CMD_PARAM = "cmd";

    /**
     * Starts routing from a context that may not be an activity, e.g. a push receiver.
     */
    public static void startWithCmd(Context context, String cmd) {
        if (null == context || TextUtils.isEmpty(cmd)) return;
        Intent intent = new Intent(context, RouterActivity.class);
        intent.putExtra(CMD_KEY, cmd);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Runs the command now in the given context.
     */
    public static void openCmd(Context context, String cmd) {
        if (null == context || TextUtils.isEmpty(cmd)) return;
        CmdHelper.CmdActionHandler handler = new CmdHelper.CmdActionHandler(context)
                .setPrefs(PreferenceManager.getDefaultSharedPreferences(context));
        CmdHelper.doCmdWith(cmd, handler);
    }

    /**
     * Runs the command that a link carries in its "cmd" query parameter. A web link without one
     * opens as a page.
     */
    public static void openUri(Context context, Uri uri) {
        if (null == context || null == uri) return;
        String cmd = null;
        try {
            if (uri.isHierarchical()) {
                cmd = uri.getQueryParameter(URI_CMD_PARAM);
            }
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "openUri", e);
        }
        if (!TextUtils.isEmpty(cmd)) {
            openCmd(context, cmd);
            return;
        }
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            com.pririto.custom.activity.WebViewActivity.openWeb(context, uri.toString(), "");
        }
    }

    /**
     * A push message's "xmdata" holds a JSON object whose "cmd" is the command, either as text or
     * as the command object itself. Anything else is taken to be the command.
     */
    public static String parseXmData(String xmdata) {
        if (TextUtils.isEmpty(xmdata)) return xmdata;
        try {
            JSONObject json = new JSONObject(xmdata);
            if (json.has(URI_CMD_PARAM)) {
                Object cmd = json.get(URI_CMD_PARAM);
                return cmd.toString();
            }
        } catch (Exception e) {
            AppLogger.logDebug(TAG, "xmdata is not a JSON object");
        }
        return xmdata;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String cmd = intent.getStringExtra(CMD_KEY);
        Uri uri = intent.getData();

        if (TextUtils.isEmpty(cmd) && null == uri) {
            finish();
            return;
        }
        if (BApp.mainActivityAlive) {
            if (null != uri) {
                openUri(this, uri);
            } else {
                openCmd(this, cmd);
            }
        } else {
            // The main screen keeps the command and routes it when it is idle.
            WelcomeActivity.startWithCmd(this, cmd, uri);
        }
        finish();
    }
}
