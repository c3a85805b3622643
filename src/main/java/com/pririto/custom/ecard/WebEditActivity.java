/*
 * Hosts one of three fragments in the shared edit layout, chosen by a show mode: the code
 * fragment, the search fragment, or by default the web edit fragment built from a web number. The
 * two launch helpers each put only the mode or only the web number into the extras. onCreate
 * redirects to login when there is no account name. It then restores both values from saved state
 * or the extras, sets up the title bar and picks the fragment. The save button asks the web
 * fragment to upload, and both the upload callback and the search close callback end in
 * exitEditor.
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
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.EventMessage;
import com.pririto.photoprint.R;

/**
 * 官网编辑
 */
public class WebEditActivity extends BaseActivity implements EcardEditFragment.OnUploadResultListener, EcardSearchFragment.CloseCallback{
    private static final String TAG = WebEditActivity.class.getSimpleName();

    /**
     * @param context 上下文
     */
    public static void launchWithMode(Context context, int showMode) {
        // A null context starts nothing. Only the mode is put in, so webNo later restores as null.
        if (context == null) return;
        Intent intent = new Intent(context, WebEditActivity.class);
        Bundle bundle = new Bundle(1);
        bundle.putInt(EXTRA_SHOW_MODE_KEY, showMode);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * @param context 上下文
     */
    public static void launchWithWebNo(Context context, String webNo) {
        // Only the web number is put in, so the mode restores as 0, which is MODE_DEFAULT and
        // selects the web edit fragment.
        if (context == null) return;
        Intent intent = new Intent(context, WebEditActivity.class);
        Bundle bundle = new Bundle(1);
        bundle.putString(EXTRA_WEB_NO_KEY, webNo);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * onCreate reads these modes; any value other than 1 or 2 falls back to the web edit fragment.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_CODE = 1;
    public static final int MODE_SEARCH = 2;
    private static final String EXTRA_WEB_NO_KEY = "EXTRA_WEB_NO";
    private static final String EXTRA_SHOW_MODE_KEY = "EXTRA_SHOW_MODE";

    /**
     * Each fragment field is assigned only by its own show method. In code or search mode
     * webFragment stays null, and the save button then does nothing.
     */
    private EcardEditFragment webFragment;
    private EcardQrFragment codeFragment;
    private EcardSearchFragment searchFragment;

    private String accountName;
    private int showMode;
    private String webNo;

    private void onViewClicked(View view) {
        // Taps that the inherited isDoubleClick check reports as repeats are dropped.
        if (isDoubleClick()) return;
        int vId = view.getId();
        if (vId == R.id.btn_titlebar_back) {
            exitEditor();
        } else if (vId == R.id.btn_titlebar_next) {
            if (null != webFragment) {
                webFragment.uploadEcard();
            }
        }
    }


    @Override
    public void onMessageReceived(Message msg) {
    }

    View titleBar;
    TextView titleView;
    TextView nextButton;

    private void hideTitleBarForMode(){
        // Search mode hides the whole title bar, which takes its back and save buttons off screen.
        if (MODE_SEARCH == showMode){
            titleBar.setVisibility(View.GONE);
        }
    }

    private void bindViews() {
        titleBar = findViewById(R.id.title_bar_root);
        titleView = findViewById(R.id.tv_titlebar_title);
        nextButton = findViewById(R.id.btn_titlebar_next);

        findViewById(R.id.btn_titlebar_back).setOnClickListener(this::onViewClicked);
        findViewById(R.id.btn_titlebar_next).setOnClickListener(this::onViewClicked);
    }

    private void restoreState(Bundle bundle) {
        if (null == bundle) return;
        // Missing keys yield null and 0, so whichever helper launched the screen, the other value
        // keeps its default.
        webNo = bundle.getString(EXTRA_WEB_NO_KEY);
        showMode = bundle.getInt(EXTRA_SHOW_MODE_KEY);
    }

    private void setupTitle() {
        titleView.setText("官网编辑");
        nextButton.setText("保存");
        nextButton.setVisibility(View.VISIBLE);
    }

    private void exitEditor() {
        // No overlay is checked here, so every call finishes the activity.
        openMainIfRoot();
        finish();
    }

    private void showWebFragment() {
        String tag = EcardEditFragment.class.getName();
        FragmentManager manager = getSupportFragmentManager();
        // A fragment that the manager restored after recreation is reused and refreshed. Otherwise
        // a new instance replaces whatever the container holds; the code and search methods below
        // follow the same pattern.
        Fragment previewFragment = manager.findFragmentByTag(tag);
        if (null != previewFragment) {
            webFragment = ((EcardEditFragment) previewFragment);
            manager.beginTransaction().show(previewFragment).commit();

            webFragment.refreshData();
        } else {
            // webNo is null when the screen was launched by mode, and that null is passed to the
            // fragment as is.
            webFragment = EcardEditFragment.newInstance(webNo);
            manager.beginTransaction().replace(R.id.fragmentLayout, webFragment, tag).commit();
        }
    }

    private void showCodeFragment() {
        String tag = EcardQrFragment.class.getName();
        FragmentManager manager = getSupportFragmentManager();
        Fragment previewFragment = manager.findFragmentByTag(tag);
        if (null != previewFragment) {
            codeFragment = ((EcardQrFragment) previewFragment);
            manager.beginTransaction().show(previewFragment).commit();

            codeFragment.refreshData();
        } else {
            codeFragment = EcardQrFragment.newInstance();
            manager.beginTransaction().replace(R.id.fragmentLayout, codeFragment, tag).commit();
        }
    }

    private void showSearchFragment() {
        String tag = EcardSearchFragment.class.getName();
        FragmentManager manager = getSupportFragmentManager();
        Fragment previewFragment = manager.findFragmentByTag(tag);
        if (null != previewFragment) {
            searchFragment = ((EcardSearchFragment) previewFragment);
            manager.beginTransaction().show(previewFragment).commit();

            searchFragment.refreshData();
        } else {
            searchFragment = EcardSearchFragment.newInstance();
            manager.beginTransaction().replace(R.id.fragmentLayout, searchFragment, tag).commit();
        }
    }

    @Override
    public void onEcardSubmitted(ECard ecard) {
        // The update action is posted before exitEditor finishes the activity.
        showToast("成功!");
        EventMessage.postAction("EWebContentUpdate");
        exitEditor();
    }

    @Override
    public void close() {
        // The search fragment's close request takes the same exit path as the back button.
        exitEditor();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppConstants.logError(TAG, "onActivityResult:" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        accountName = Account.getAccountName();
        if (TextUtils.isEmpty(accountName)) {
            LoginActivity.start(this);
            finish();
            return;
        }

        // Saved state wins over the launch extras; restoreState ignores a null bundle, leaving
        // webNo null and the mode at 0.
        restoreState(bundle == null ? getIntent().getExtras() : bundle);

        setContentView(R.layout.activity_ecard_edit);
        bindViews();
        // setupTitle sets the edit title first; the mode branch below overwrites it for code and
        // search modes.
        setupTitle();
        hideTitleBarForMode();

        // The title bar is already hidden in search mode, so the search title set below is not
        // shown in that mode.
        if (MODE_CODE == showMode) {
            titleView.setText("名片码");
            showCodeFragment();
        } else if (MODE_SEARCH == showMode) {
            titleView.setText("搜索名片");
            showSearchFragment();
        }else {
            showWebFragment();
        }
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
        // Both values are saved so that a recreated activity picks the same fragment and passes
        // the same web number.
        outState.putString(EXTRA_WEB_NO_KEY, webNo);
        outState.putInt(EXTRA_SHOW_MODE_KEY, showMode);

        super.onSaveInstanceState(outState);
    }
}
