/*
 * Shows an about screen. onCreate inflates the layout, wires the title bar's back button to
 * finish, and then writes the installed version name and code into the product line. Long presses
 * on the icon are counted, and from the fourth press on they turn on file logging and darken the
 * product text as a visible sign.
 */
package com.pririto.custom.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.AppLogger;
import com.pririto.photoprint.R;

public class AboutActivity  extends BaseActivity {
	private final String tag = "AboutActivity";
	/**
	 * Counts long presses on the icon. It is never reset while this screen lives.
	 */
	private int tapCount = 0;
	private TextView productView;

	private void showVersion(){
		try {
			// Get version info about the app.
			PackageInfo pInfo = getPackageManager()
					.getPackageInfo(this.getPackageName(),
							0);
			int versionCode = pInfo.versionCode;
			String name = pInfo.versionName;
			String version = "口袋冲印 V" + name + " (" + versionCode + ")";
			
			productView.setText(version);
			
		} catch (Exception e) {
			AppLogger.logErrorWithTrace(tag, "bindView", e);
		}
	}
	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		TextView 	btnBack = (TextView)findViewById(R.id.btn_titlebar_back);
		TextView 	tvTitle = (TextView)findViewById(R.id.tv_titlebar_title);
		btnBack.setOnClickListener(v -> onBackClicked(v));

		tvTitle.setText("关于".concat("口袋冲印"));
	}
	
	private void initViews(){
		productView = (TextView)findViewById(R.id.product);
		View icon = findViewById(R.id.icon);
		if (icon != null) {
			icon.setOnLongClickListener(v -> onIconLongClick(v));
		}
	}
	private void onBackClicked(View v) {
		finish();
	}
	private boolean onIconLongClick(View v) {
		// Pre-increment means presses one to three do nothing, and the fourth and every later
		// press calls enableFileLog again. Returning false leaves the long press unconsumed.
		if (++tapCount > 3) {
			AppLogger.enableFileLog();
			productView.setTextColor(Color.DKGRAY);
		}
		return false;
	}
	
	@Override
	public void onMessageReceived(Message msg) {
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initTitleBar();
		// initViews must run before showVersion, because showVersion writes to productView, which
		// initViews looks up.
		initViews();
		showVersion();
	}
	
	public static void start(Context context) {
		if (null == context) {
			return;
		}
		
		Intent intent = new Intent(context, AboutActivity.class);
		context.startActivity(intent);
	}
}
