/*
 * Shows a share panel for one local file path or web link passed in as an intent extra, and closes
 * itself once sharing ends. onCreate takes the path from saved state or from the intent and
 * classifies it as a link (type 2, starts with "http") or a local file (type 1, must exist). It
 * then goes fullscreen and shows the ShareDialogFragment, reusing an existing instance if one is
 * found. The success, cancel, error and dismiss callbacks all finish the activity. Activity
 * results are passed to the share SDK, which is released in onDestroy.
 */
package com.pririto.custom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.util.AppUtils;
import com.pririto.photoprint.R;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;

/**
 * 分享作品文件
 */
public class ShareFileActivity extends BaseActivity implements View.OnClickListener, ShareDialogFragment.ShareDialogListener {
    /**
     * Key used both in the launch intent and in saved state, so onCreate can read the path from
     * either place.
     */
    private static final String SHARE_FILE_EXTRA = "EXTRA_SHARE_FILE";
    private String shareFilePath;
    // 1: local file, 2: link
    private int shareType = 1;
    
    private static final String TAG = "ShareFileActivity";
    private ShareDialogFragment shareFragment;

   

    /**
     * Results are passed to the share SDK before the base handling; an exception from the SDK is
     * printed and does not stop super from running.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * Only success shows a toast; cancel and error close the screen silently.
     */
    @Override
	public void onShareResult(SHARE_MEDIA platform) {
		this.showToast("分享成功");
        finish();
	}
    
    @Override
	public void onShareCancel(SHARE_MEDIA platform) {
        finish();
	}

    
    @Override
	public void onShareError(SHARE_MEDIA platform) {
        finish();
	}
    
    /**
     * Looks up the fragment by its class-name tag. An existing fragment is shown and given the
     * current share data; otherwise a new one without bars is placed in the share_fragment
     * container.
     */
    private void showShareFragment() {
    	if(!isActiveForUi()) return;
    	
    	String tag = ShareDialogFragment.class.getName();
        this.shareFragment = (ShareDialogFragment) 
           getSupportFragmentManager().findFragmentByTag(tag);


    	if (this.shareFragment != null) {
			    getSupportFragmentManager().beginTransaction().show(shareFragment).commit();
			    shareFragment.setShareData(shareType, shareFilePath,null);
		} else {
			this.shareFragment = ShareDialogFragment.newInstanceWithBars(shareType, shareFilePath,null,false,false);
	        getSupportFragmentManager().beginTransaction().replace(R.id.share_fragment, shareFragment, tag).commit();
		}
    }
    
    /**
     * Nothing is launched for a null context or an empty path, because createIntent returns null
     * in those cases.
     */
    public static void start(final Context context, final String shareFile) {
        if (context == null
                || TextUtils.isEmpty(shareFile))
            return;

        Intent intent = createIntent(context,shareFile);
        if (intent == null)
            return;

        context.startActivity(intent);
    }

    public static Intent  createIntent(final Context context, final String shareFile) {
        if (context == null
                || TextUtils.isEmpty(shareFile))
            return null;

        Intent intent = new Intent(context, ShareFileActivity.class);

        Bundle bundle = new Bundle(1);
        bundle.putString(SHARE_FILE_EXTRA, shareFile);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void onDismiss() {
        finish();
    }

    @Override
    public void onMessageReceived(Message msg) {

    }

    /**
     * Tapping main_content or the cancel button closes the screen with a slide-out animation to
     * the bottom.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.main_content||id==R.id.txt_cancel){
            this.finish();
            overridePendingTransition(0, R.anim.push_bottom_out);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            shareFilePath = savedInstanceState.getString(SHARE_FILE_EXTRA);
        } else{
            Intent intent = this.getIntent();
            shareFilePath = intent.getStringExtra(SHARE_FILE_EXTRA);
        }
        if (shareFilePath == null
                || TextUtils.isEmpty(shareFilePath)) {
            this.showToast("出错了!");
            finish();
            return;
        }

        if(shareFilePath.startsWith("http")){
            shareType = 2;
        }else{
            shareType = 1;
            if(shareFilePath.startsWith("file://")){
                shareFilePath = shareFilePath.substring(7);
            }
            File file = new File(shareFilePath);
            if (!file.exists()){
                this.showToast("出错了!");
                finish();
                return;
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppUtils.hideSystemBars(getWindow());

        this.setContentView(R.layout.activity_share_file);
        // After recreation the fragment manager may already hold a restored fragment; it is only
        // shown again without new data, and one is created only if none was found.
        if(savedInstanceState!=null){
            String tag = ShareDialogFragment.class.getName();
            this.shareFragment = (ShareDialogFragment)
                    getSupportFragmentManager().findFragmentByTag(tag);

            if (this.shareFragment != null) {
                getSupportFragmentManager().beginTransaction().show(shareFragment).commit();
            } else {
                showShareFragment();
            }
        }else{
            showShareFragment();
        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The path is saved only when it is set, since onCreate finishes early when no path is
        // available.
        if(this.shareFilePath!=null)
            outState.putString(SHARE_FILE_EXTRA,shareFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // The share SDK is released after the base onDestroy, as this activity's final step.
        UMShareAPI.get(this).release();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

}
