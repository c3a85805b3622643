/*
 * Settings screen with switches for uploading without Wi‑Fi and for push notifications, template
 * cleanup, agreement pages, privacy revocation and logout. Both switches are read from default
 * SharedPreferences in onCreate, and each click stores the new value back there. The activity
 * binds the upload service in onStart and unbinds it in onDestroy. A change to the network switch
 * wakes the service's network waiters straight away if the binder is present; otherwise the
 * wake-up is deferred to onServiceConnected through pendingNetworkSync. Cache clearing runs on a
 * background task and reports back on the UI thread.
 */
package com.pririto.custom.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountActivity;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.main.AgreementDialog;
import com.pririto.custom.push.PushHelper;
import com.pririto.custom.upload.UploadService;
import com.pririto.custom.util.TaskExecutor;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.umeng.commonsdk.UMConfigure;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private static String TAG = "SettingActivity";

	/**
	 * Bundle key under which showAgreement is saved in onSaveInstanceState and read back in
	 * restoreState.
	 */
	private static final String SHOW_AGREEMENT_EXTRA = "EXTRA_SHOW_AGREEMENT";
	/**
	 * While true, a back action only clears this flag instead of finishing the activity (see
	 * handleBack).
	 */
	private boolean showAgreement;

	private TextView titleView;
	private TextView titleBackButton;

	private View notifyView;
	private View clearView;
	private View networkSettingView;
	private SharedPreferences preferences;
	/**
	 * Set in onServiceConnected and cleared on disconnect and in onDestroy, so a null value means
	 * the service cannot be reached yet.
	 */
	private UploadService.LocalBinder uploadBinder;
	private boolean notifyEnabled;
	private View mainLayout;
	/**
	 * Records a network-switch change made while no binder was available, so onServiceConnected
	 * can still wake the service once.
	 */
	private boolean pendingNetworkSync = false;

	/**
	 * A null context is ignored, and any exception from startActivity is printed and swallowed.
	 */
	public static void start(Context context) {
		if (null == context) return;
		try {
			Intent intent = new Intent(context, SettingActivity.class);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMessageReceived(Message msg) {

	}

	@Override
	public void onClick(View view) {
		// Repeated taps within the base class's double-click window are dropped, so a switch
		// cannot flip twice in a row.
		if (isDoubleClick()) return;
		int id = view.getId();
		if (id == R.id.network_setting) {
			BApp.networkSettingChanged = true;
			// The new state is the inverse of the current selection; for example, selected (true)
			// becomes false, and false is what gets stored under is_no_wifi_enable.
			boolean selected = networkSettingView.isSelected();
			networkSettingView.setSelected(!selected);
			preferences.edit().putBoolean("is_no_wifi_enable",
					!selected).apply();

			// With a bound service the waiters are woken immediately; otherwise the flag set below
			// makes onServiceConnected do it later.
			if (null != uploadBinder) {
				uploadBinder.getService().wakeNetworkWaiters();
			} else {
				// applied once the upload service is connected
				pendingNetworkSync = true;
			}

		} else if (id == R.id.btn_titlebar_back) {
			handleBack();
		} else if (id == R.id.txt_notify) {
			// As with the network switch, the new value is derived from the view's current
			// selection, so the view, the field and the stored preference stay in agreement.
			notifyEnabled = !notifyView.isSelected();
			refreshNotifySwitch();

			saveNotifyEnabled();

		} else if (id == R.id.layout_clear) {
			showClearTemplateDialog();
		} else if (id == R.id.rl_user_agreement) {
			WebViewActivity.openUserAgreement(this);
		} else if (id == R.id.rl_privacy_agreement) {
			WebViewActivity.openPrivacyPolicy(this);
		} else if (id == R.id.rl_user_info) {
			openUserInfo();
		} else if (id == R.id.rl_sdk_info) {
			WebViewActivity.openSdkInfo(this);
		} else if (id == R.id.rl_privacy_revoke) {
			showRevokeDialog();
		} else if (id == R.id.btn_logout) {
			showLogoutDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state is restored before the layout is set, so showAgreement already holds its
		// value before any click can reach handleBack.
		restoreState(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// The preferences must be loaded here, before the switch states are read below and before
		// any click handler writes to them.
		preferences = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);

		initTitleBar();

		mainLayout = (View) this.findViewById(R.id.ll_main);
		networkSettingView = findViewById(R.id.network_setting);
		notifyView = findViewById(R.id.txt_notify);
		clearView = findViewById(R.id.layout_clear);

		findViewById(R.id.rl_privacy_agreement).setOnClickListener(this);
		findViewById(R.id.rl_user_agreement).setOnClickListener(this);
		findViewById(R.id.rl_user_info).setOnClickListener(this);
		findViewById(R.id.rl_sdk_info).setOnClickListener(this);
		findViewById(R.id.rl_privacy_revoke).setOnClickListener(this);
		// The logout button is hidden when the user ID is null or empty; it only gets a click
		// listener when an account is logged in.
		if (TextUtils.isEmpty(Account.getUserId())) {
			findViewById(R.id.btn_logout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_logout).setOnClickListener(this);
		}

		networkSettingView.setOnClickListener(this);
		notifyView.setOnClickListener(this);
		clearView.setOnClickListener(this);

		// Both switches default to on when no value has been stored yet.
		boolean isNoWifiEnable = preferences.getBoolean("is_no_wifi_enable", true);
		notifyEnabled = preferences.getBoolean("IS_NOTIFY_ENABLE", true);
		networkSettingView.setSelected(isNoWifiEnable);

		refreshNotifySwitch();

	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onStart; the binder is then nulled so later clicks take the
		// pending path instead of reaching a released service.
		unbindUploadService(serviceConnection);
		uploadBinder = null;
		super.onDestroy();
	}


	private void initTitleBar() {
		titleBackButton = this.findViewById(R.id.btn_titlebar_back);
		titleView = (TextView) this.findViewById(R.id.tv_titlebar_title);
		titleView.setText("设置");

		titleBackButton.setOnClickListener(this);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// mBackPressed is cleared on every key-up. A back key-up triggers handleBack only if the
		// flag was already set when the key was released, and it is always consumed (true) so the
		// default back handling does not also run.
		boolean wasBackPressed = mBackPressed;

		mBackPressed = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (wasBackPressed) {
				handleBack();
			}
			return true;
		} else
			return super.onKeyUp(keyCode, event);
	}



	/**
	 * Covers the screen first, then runs clearCacheTask on the shared executor so that deleting
	 * templates stays off the UI thread.
	 */
	private void startClearCache() {
		showDefaultCover();

		final SettingActivity context = this;
		TaskExecutor.getInstance().execute(() -> context.clearCacheTask());

	}

	private void openUserInfo() {
		if (TextUtils.isEmpty(Account.getUserId())) {
			LoginActivity.start(this);
		} else {
			PersonalInfoActivity.start(this);
		}
	}

	/**
	 * Runs on the UI thread (posted from clearCacheTask) because it changes views and shows a
	 * toast.
	 */
	private void onCacheCleared() {
		this.removeCoverOnUi();
		this.showToast("清理成功!");
	}


	private void clearCacheTask() {
		TemplateManager.getInstance().clearLocalTemplates();

		final SettingActivity act = this;
		// Control returns to the UI thread only after clearLocalTemplates has returned.
		this.runOnUiThread(() -> act.onCacheCleared());
	}


	private void handleBack() {
		if (showAgreement) {
			showAgreement = false;
		} else {
			this.finish();
		}
	}



	private void refreshNotifySwitch() {
		notifyView.setSelected(notifyEnabled);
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
		// Keeps the agreement flag across recreation so that a back press after a rotation behaves
		// the same as before it.
		outState.putBoolean(SHOW_AGREEMENT_EXTRA, this.showAgreement);

		super.onSaveInstanceState(outState);
	}

	private void restoreState(Bundle savedInstanceState) {
		if (null == savedInstanceState) return;
		this.showAgreement = savedInstanceState.getBoolean(SHOW_AGREEMENT_EXTRA);
	}

	/**
	 * Logs out, clears the stored agreement acceptance and reports the refusal to the analytics
	 * SDK. After a 50 ms delay on a main-thread Handler it shows the agreement dialog again.
	 */
	private void revokePrivacyAccess() {
		AccountManager.getInstance().logout();
		TipPreferences.getInstance().setAppAgreement(false);
		UMConfigure.submitPolicyGrantResult(this,false);

		final SettingActivity context = this;
		new Handler().postDelayed(() -> context.navigateAfterRevoke(), 50);

	}

	private void saveNotifyEnabled() {
		// The preference is written first, then push is resumed or paused to match the new value.
		preferences.edit().putBoolean("IS_NOTIFY_ENABLE", notifyEnabled).apply();
		if (notifyEnabled) {
			PushHelper.resumePush();
		} else {
			PushHelper.pausePush();
		}
	}

	private void showClearTemplateDialog() {
		ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {

			@Override
			public void onCancel() {

			}

			@Override
			public void onConfirm() {
				startClearCache();
			}

		};
		ConfirmDialog dialog = new ConfirmDialog(this, "已下载的所有类型的模板都将被删除\n再次使用时需要重新下载",
				"取消", "清理", listener);
		dialog.setTitle("清理模板");
		dialog.show();

	}

	private void showRevokeDialog() {
		// No dialog is shown unless the activity can still host fragment UI.
		if (!isActiveForUi()) return;

		CustomDialogFragment.showCancelable(getSupportFragmentManager(),
				"撤回隐私政策授权",
				"撤回后，将无法体验"+getString(R.string.app_name)+"的全部功能",
				"取消",
				"撤回",
				false,
				new CustomDialogFragment.OnDialogButtonListener() {
					@Override
					public void onOkClicked(String tag, String data) {
						revokePrivacyAccess();
					}

					@Override
					public void onCancelClicked(String tag, String data) {
					}

				});

	}

	private void showLogoutDialog() {
		ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
			@Override
			public void onCancel() {

			}

			@Override
			public void onConfirm() {
				// Confirming logs out through AccountActivity with this screen's preferences and
				// then closes the settings screen.
				AccountActivity.logout(SettingActivity.this, preferences);
				SettingActivity.this.finish();
			}
		};

		ConfirmDialog dialog = new ConfirmDialog(this, "确定退出当前账号?",
				"取消", "退出", listener);
		dialog.show();
	}


	private void navigateAfterRevoke() {
		// Checked again because the activity may have stopped during the 50 ms delay set in
		// revokePrivacyAccess.
		if (!isActiveForUi()) return;
		AgreementDialog.show(getSupportFragmentManager(), true);
	}


	// region Service
	private ServiceConnection serviceConnection =     new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			SettingActivity.this.uploadBinder = ((UploadService.LocalBinder) service);
			// Applies a network-switch change made before the binding completed, then clears the
			// flag so the wake-up happens only once.
			if (pendingNetworkSync) {
				pendingNetworkSync = false;
				SettingActivity.this.uploadBinder
						.getService().wakeNetworkWaiters();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			SettingActivity.this.uploadBinder = null;
		}

	};

	@Override
	public void onStart() {
		super.onStart();

		// Paired with the unbind call in onDestroy; the connection callback above is what fills in
		// uploadBinder.
		this.bindUploadService(serviceConnection);
	}



	// endregion

}
