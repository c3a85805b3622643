/*
 * Hosts the business card editor. onCreate sends users with no account name to login and finishes.
 * Otherwise it reads the jump-to-preview flag from saved state or the launch extras, inflates the
 * layout, wires the title bar and shows the edit fragment. The save button asks that fragment to
 * submit, and the fragment answers through onSubmitSuccess or onShowQrTip. A QR tip fragment can
 * overlay the editor; every exit path first removes that tip if it is visible, and the activity
 * only finishes on a later attempt. The flag is written back in onSaveInstanceState so a recreated
 * editor keeps the same exit behavior.
 */
package com.pririto.custom.ecard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pririto.custom.account.Account;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.card.CardPreviewActivity;
import com.pririto.custom.card.QrCodeFragment;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.EventMessage;
import com.pririto.photoprint.R;

/**
 * 编辑名片
 */
public class ECardEditActivity extends BaseActivity implements EcardEditFragment2.EcardEditListener {
    private static final String TAG = ECardEditActivity.class.getSimpleName();

    /**
     * @param context 上下文
     */
    public static void launch(Context context, boolean jumpToPreview) {
        // A null context starts nothing. The flag goes into the extras under the same key that
        // restoreJumpFlag and onSaveInstanceState use.
        if (context == null) return;
        Intent intent = new Intent(context, ECardEditActivity.class);
        Bundle bundle = new Bundle(1);
        bundle.putBoolean(EXTRA_JUMP_TO_PREVIEW_KEY, jumpToPreview);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * One key serves both the launch extra and the saved-state entry, so a single reader handles
     * both sources.
     */
    private static final String EXTRA_JUMP_TO_PREVIEW_KEY = "EXTRA_JUMP_TO_PREVIEW";

    private String accountName;

    /**
     * When true, a successful submit opens the preview screen instead of running the normal exit.
     */
    private boolean jumpToPreview;
    private EcardEditFragment2 editFragment;
    TextView titleView;
    TextView nextButton;

    private void onViewClicked(View view) {
        // Taps that the inherited isDoubleClick check reports as repeats are dropped.
        if (isDoubleClick()) return;
        int vId = view.getId();
        if (vId == R.id.btn_titlebar_back) {
            exitEditor();
        } else if (vId == R.id.btn_titlebar_next) {
            // editFragment is only assigned in showEditFragment; until then a save tap does
            // nothing.
            if (null != editFragment) {
                editFragment.submitEcard();
            }
        }
    }

    private void setupExtras() {
    }

    private void bindViews() {
        titleView = findViewById(R.id.tv_titlebar_title);
        nextButton = findViewById(R.id.btn_titlebar_next);

        findViewById(R.id.btn_titlebar_back).setOnClickListener(this::onViewClicked);
        findViewById(R.id.btn_titlebar_next).setOnClickListener(this::onViewClicked);
    }

    private void restoreJumpFlag(Bundle bundle) {
        if (null == bundle) return;
        // A missing key yields false, so the editor falls back to the normal exit after
        // submitting.
        jumpToPreview = bundle.getBoolean(EXTRA_JUMP_TO_PREVIEW_KEY);
    }

    @Override
    public void onMessageReceived(Message msg) {
    }

    private void setupTitleBar() {
        titleView.setText("编辑名片");
        nextButton.setText("保存");
        nextButton.setVisibility(View.VISIBLE);
    }

    private void exitEditor() {
        // A visible QR tip is closed instead of leaving, so the first back press only dismisses
        // it.
        if (popQrTipFragment()) return;

        openMainIfRoot();
        finish();
    }

    private void showEditFragment() {
        String tag = EcardEditFragment2.class.getName();
        FragmentManager manager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment under this tag.
        // It is reused and refreshed rather than replaced; a new instance is created only on a
        // fresh start.
        Fragment previewFragment = manager.findFragmentByTag(tag);
        if (null != previewFragment) {
            editFragment = ((EcardEditFragment2) previewFragment);
            manager.beginTransaction().show(previewFragment).commit();

            editFragment.refreshData();
        } else {
            editFragment = EcardEditFragment2.newInstance();
            manager.beginTransaction().replace(R.id.fragmentLayout, editFragment, tag).commit();
        }
    }

    private void showQrTipFragment() {
        // No fragment transaction runs when the inherited isActiveForUi check fails.
        if (!isActiveForUi()) return;
        String tag = QrCodeFragment.class.getName();
        FragmentManager manager = getSupportFragmentManager();
        QrCodeFragment fragment = (QrCodeFragment) manager.findFragmentByTag(tag);
        if (null != fragment) {
            manager.beginTransaction().show(fragment).commit();
        } else {
            fragment = QrCodeFragment.newInstance();
            manager.beginTransaction().add(R.id.qr_tip_fragment, fragment, tag).commit();
        }
    }

    @Override
    public void onSubmitSuccess(ECard ecard) {
        // The update event is posted before either branch finishes the activity.
        EventMessage.postEvent(new EventMessage("ECardContentUpdate", ecard));
        showToast("成功!");
        // With the flag set, the editor opens the preview and finishes directly, skipping the QR
        // tip check in exitEditor.
        if (jumpToPreview) {
            ECardPreviewActivity.startPreview(this, ecard, 1);
            finish();
        } else {
            exitEditor();
        }
    }

    @Override
    public void onShowQrTip() {
        showQrTipFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the request code, then calls super, which in FragmentActivity forwards the result
        // to the fragment that started the request.
        AppConstants.logError(TAG, "onActivityResult:" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        accountName = Account.getAccountName();
        // With no account name the editor hands off to login and returns before any layout is set.
        // The fields below therefore stay null in that case.
        if (TextUtils.isEmpty(accountName)) {
            LoginActivity.start(this);
            finish();
            return;
        }

        // Saved state takes precedence over the launch intent. getExtras may return null, which
        // restoreJumpFlag treats as false.
        restoreJumpFlag(null == bundle ? getIntent().getExtras() : bundle);

        setContentView(R.layout.activity_ecard_edit);
        bindViews();
        setupTitleBar();
        setupExtras();

        showEditFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The static clearTempFiles runs on every destroy, including destroys caused by
        // configuration changes.
        CardPreviewActivity.clearTempFiles();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The inherited mBackPressed flag is read and cleared on every key-up, so it only affects
        // the first release after it was set.
        boolean backPressed = mBackPressed;
        mBackPressed = false;

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (backPressed) {
                exitEditor();
            }
            // The back key is consumed even when the flag is clear, so default back handling never
            // runs from this key-up.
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
        // Saving the flag lets restoreJumpFlag read it from the bundle when the activity is
        // recreated.
        outState.putBoolean(EXTRA_JUMP_TO_PREVIEW_KEY, jumpToPreview);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true only when the tip existed, was visible and has been removed. exitEditor uses
     * that result to stop short of finishing.
     */
    boolean popQrTipFragment() {
        if (!isActiveForUi()) return false;

        String tag = QrCodeFragment.class.getName();
        FragmentManager manager = getSupportFragmentManager();
        QrCodeFragment fragment = (QrCodeFragment) manager.findFragmentByTag(tag);
        // A tip that is hidden or was never added counts as absent, so the caller goes on to exit.
        if (null != fragment && fragment.isVisible()) {
            manager.beginTransaction().remove(fragment).commit();
            return true;
        }
        return false;
    }
}
