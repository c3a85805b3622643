/*
 * A single activity hosts one of three screens, chosen by a mode integer: the hot list, the
 * showcase or the e-card settings. Callers start it through startHot, startShowcase or startEcard,
 * each of which writes the mode and an origin value into the intent extras. onCreate reads the
 * mode from saved state or, on a fresh start, from those extras. It then adds the matching
 * fragment, tagged with its class name, unless a fragment with that tag already exists.
 * onSaveInstanceState writes the mode back, commands from onCmd are forwarded to CmdHelper, and
 * back key releases close the activity.
 */
package com.pririto.custom.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.ecard.EcardSettingFragment;
import com.pririto.photoprint.R;

public class BaseFragmentActivity extends BaseActivity implements CmdHelper.CmdCallback {
    public final static int MODE_HOT = 0;
    public final static int MODE_SHOWCASE = 1;
    public final static int MODE_ECARD = 2;

    private static final String SHOW_MODE_KEY = "EXTRA_SHOW_MODE";
    private static final String FRAGMENT_DATA_KEY = "EXTRA_FRAGMENT_DATA";

    /**
     * Stays 0, which is MODE_HOT, when no bundle or no mode is supplied.
     */
    private int showMode;

    /**
     * Both objects are passed to CmdHelper.dispatch for each command received in onCmd.
     */
    private WeakMessageHandler commandContext = new WeakMessageHandler(this);
    private CmdHelper.CmdActionHandler commandHandler = new CmdHelper.CmdActionHandler(this);

    /**
     * Takes either the saved state or the launch extras, since onCreate substitutes the extras on
     * a fresh start; a null bundle leaves showMode unchanged.
     */
    private void readIntentExtras(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        showMode = savedInstanceState.getInt(SHOW_MODE_KEY);
    }

    /**
     * 关闭当前Activity
     */
    private void closeActivity() {
        openMainIfRoot();
        finish();
    }

    /**
     * 启动Hot模式
     */
    public static void startHot(Context context, int from) {
        if (context == null) {
            return;
        }

        final Intent intent = new Intent(context, BaseFragmentActivity.class);

        // A positive origin value clears any activities above an existing instance and allows
        // launching from a non-activity context; 0 or a negative value starts normally.
        if (from > 0) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Bundle bundle = new Bundle(2);
        bundle.putInt(SHOW_MODE_KEY, MODE_HOT);
        bundle.putInt("INTENT_FROM", from);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }


    /**
     * 启动电子名片模式
     */
    public static void startEcard(Context context, String eCardNo, int phoneState) {
        if (context == null) {
            return;
        }

        final Intent intent = new Intent(context, BaseFragmentActivity.class);

        // The card number and phone state go into a nested bundle under FRAGMENT_DATA_KEY, which
        // onCreate passes unchanged to EcardSettingFragment.newInstance.
        Bundle bundle = new Bundle(4);
        bundle.putInt(SHOW_MODE_KEY, MODE_ECARD);

        Bundle bundleData = new Bundle(2);
        bundleData.putString("EXTRA_ECARD_NO", eCardNo);
        bundleData.putInt("EXTRA_PHONE_STATE", phoneState);

        bundle.putBundle(FRAGMENT_DATA_KEY, bundleData);
        bundle.putInt("INTENT_FROM", 0);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * 启动showcase模式
     */
    public static void startShowcase(Context context) {
        if (context == null) {
            return;
        }

        final Intent intent = new Intent(context, BaseFragmentActivity.class);

        Bundle bundle = new Bundle(2);
        bundle.putInt(SHOW_MODE_KEY, MODE_SHOWCASE);
        bundle.putInt("INTENT_FROM", 0);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public boolean isImmersiveEnabled() {
        return false;
    }

    @Override
    public void onMessageReceived(Message msg) {
    }

    @Override
    public void onCmd(CmdHelper.CmdDetail detail) {
        // A null command is ignored; anything else is dispatched with this activity's message and
        // action handlers.
        if (detail == null) {
            return;
        }

        CmdHelper.dispatch(detail, commandContext, commandHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // On a fresh start the launch extras stand in for saved state. After recreation the saved
        // bundle supplies only the mode, and the fragment manager has already restored the
        // fragment, which the tag lookup finds, so FRAGMENT_DATA_KEY is needed only on a fresh
        // start.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        readIntentExtras(savedInstanceState);

        setContentView(R.layout.activity_hot);

        BaseFragment fm;
        String tag = null;

        // Mode 1 is MODE_SHOWCASE and 2 is MODE_ECARD; any other value finishes the activity
        // before a fragment is added.
        if (1 == showMode) {
            tag = ShowcaseFragment.class.getName();
        } else if (MODE_HOT == showMode) {
            tag = HotFragment.class.getName();
        } else if (2 == showMode) {
            tag = EcardSettingFragment.class.getName();
        } else {
            finish();
            return;
        }

        // The class name doubles as the tag, so a fragment restored by the fragment manager is
        // reused instead of a second copy being added.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (null == fragment) {
            if (1 == showMode) {
                fm = ShowcaseFragment.newInstance();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.hot_content, fm, tag)
                        .commit();
            } else if (MODE_HOT == showMode) {
                fm = HotFragment.newInstance(true);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.hot_content, fm, tag)
                        .commit();
            } else if (2 == showMode) {
                Bundle fragmentData = null;
                if (savedInstanceState != null) {
                    fragmentData = savedInstanceState.getBundle(FRAGMENT_DATA_KEY);
                }
                fm = EcardSettingFragment.newInstance(fragmentData);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.hot_content, fm, tag)
                        .commit();
            } else {
                finish();
            }
        } else {
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The inherited flag is read and cleared on every key release, so a flag set earlier
        // cannot close the activity on a later release.
        boolean backPressed = mBackPressed;
        mBackPressed = false;

        // Back releases are always consumed, and the activity closes only when the flag was set
        // beforehand; other keys go to the base class.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (backPressed) {
                closeActivity();
            }

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the mode is saved, and readIntentExtras reads it back when the activity is
        // recreated.
        outState.putInt(SHOW_MODE_KEY, showMode);
        super.onSaveInstanceState(outState);
    }

}
