/*
 * Base class for page fragments. It registers with EventBus from onCreate to onDestroy and
 * forwards each non-null EventMessage on the main thread to onEventMessage. It sets a white status
 * bar with dark text only through ImmersionDelegate, which acts after onActivityCreated while the
 * fragment is visible. As a MessageReceiver it can be wrapped by WeakMessageHandler. It also
 * offers toasts, a 600 ms fast-click guard, and a progress cover and permission requests routed
 * through a BaseActivity host, plus back, tab and key hooks that do nothing by default.
 */
package com.pririto.custom.bean;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.components.SimpleImmersionOwner;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.util.AppUtils;
import com.pririto.photoprint.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements SimpleImmersionOwner because the ImmersionDelegate constructor throws for any
 * fragment that doesn't.
 */
public abstract class BaseFragment extends Fragment implements MessageReceiver,SimpleImmersionOwner{

    /**
     * Shared by both toast methods, so a new toast always cancels the previous one.
     */
    private Toast toast;

    private long lastClickTime;

    /**
     * initImmersionBar is reached only through this delegate; this class never calls it directly.
     */
    private ImmersionDelegate immersionDelegate = new ImmersionDelegate(this);

    protected boolean isPrepared = false;

    /**
     * True only between onResume and onPause.
     */
    protected boolean resumed;

    /**
     * Only clicks at least 600 ms after the last accepted one update lastClickTime: accepted at
     * 5000 ms, a click at 5599 ms is fast and one at 5600 ms is not.
     */
    protected boolean isFastClick() {
        boolean fast = System.currentTimeMillis() - lastClickTime < 600;
        if (!fast) {
            lastClickTime = System.currentTimeMillis();
        }
        return  fast;
    }

    /**
     * Hands this fragment, the permissions, the tip and the callback to
     * BaseActivity.requestPermissionsFragment.
     */
    protected void requestPermissions(@NonNull String[] permissions, @NonNull String tip, @NonNull BaseActivity.PermissionCallback callback) {
        BaseActivity.requestPermissionsFragment(this,permissions,tip,callback);
    }

    /**
     * 显示加载进度等待在当前Context上,调用方法必须匹配显示方法
     */
    protected void showProgress( boolean show) {
        showProgress(show,null);
    }


    protected void showProgress(boolean show, String tip){
        FragmentActivity activity = getActivity();
        // With no host, or a host that isn't a BaseActivity, nothing happens.
        if(!(activity instanceof BaseActivity)){
            return;
        }
        // Showing passes the tip to showCoverWithTip, while hiding calls removeCoverOnUi and
        // ignores the tip.
        if (show) ((BaseActivity)activity).showCoverWithTip(true,tip); else ((BaseActivity)activity).removeCoverOnUi();
    }

    protected void hideProgress(){
        showProgress(false);
    }

    /**
     * Handler异步消息处理函数
     */
    @Override
    public void onMessageReceived(Message msg) {

    }


    public void showShortToast(String message) {

        // Null or empty messages are dropped, as are calls while the host is missing or finishing.
        if (TextUtils.isEmpty(message)) return;

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        if (!AppUtils.hasJellyBeanMr1() || !activity.isDestroyed()) {

            // Cancels the previous toast so a new message replaces it instead of waiting behind
            // it.
            if (null != toast) {
                toast.cancel();
                toast = null;
            }

            toast = Toast.makeText(activity, message,
                Toast.LENGTH_SHORT);

            toast.show();
        }
    }

    public void showMessage(Object text) {
        // A null argument becomes a fixed error text rather than being dropped.
        showShortToast(null == text? "出错了!" : text.toString());
    }

    /**
     * Same checks as showShortToast with a long duration.
     */
    public void showLongToast(String message) {

        if (TextUtils.isEmpty(message)) return;

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        if (!AppUtils.hasJellyBeanMr1() || !activity.isDestroyed()) {

            if (null != toast) {
                toast.cancel();
                toast = null;
            }
            toast = Toast.makeText(activity, message,
                Toast.LENGTH_LONG);
            toast.show();
        }
    }


    protected void showNoNetworkToast() {
        showShortToast("无法连接到网络!");
    }


    public void refreshData() {

    }

    /**
     * Main-thread EventBus entry point; null messages are dropped and the others go to
     * onEventMessage without logging.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void _onEventBus(EventMessage messageEvent) {
        if (messageEvent == null) {
            return;
        }

        onEventMessage(messageEvent);
    }

    protected void onEventMessage(@NonNull EventMessage messageEvent) {
    }


    public boolean isSwipeBackEnabled() {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Back was pressed on the page that hosts this fragment; true when the fragment used it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The main screen shows this tab again.
     */
    public void onTabShown() {
    }

    /**
     * Whether tapping this tab while it is shown opens the editor for a new work.
     */
    public boolean isCreateEnabled() {
        return false;
    }

    /**
     * 白色状态栏，深色状态栏文字
     */
    @Override
    public void initImmersionBar(){
        // The delegate calls this once the view exists, the user-visible hint is true and
        // immersionBarEnabled() returns true.
        ImmersionBar.with(this)
            .statusBarColor(R.color.white)  //状态栏颜色
            .statusBarDarkFont(true) //状态栏文字是否为深色
            .fitsSystemWindows(true)
            .init();
    }


    /**
     * 是否可以实现沉浸式，当为true的时候才可以执行initImmersion方法
     */
    @Override
    public boolean immersionBarEnabled(){
        // Returning false stops the delegate from ever applying the status bar for this fragment.
        return true;
    }


    public void initView() {
    }

    protected  void goBack(){
        // Only removes a BaseActivity host's cover; any other host makes it a no-op.
        FragmentActivity activity = getActivity();
        if(!(activity instanceof BaseActivity)){
            return;
        }
        ((BaseActivity)activity).removeCoverOnUi();
    }

    protected void startLogin() {
        LoginActivity.start(getContext());
    }

    protected void startLoginForResult(int requestCode) {
        Intent intent = LoginActivity.createIntent(getContext());
        // The result returns to this fragment's onActivityResult with requestCode.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityCreated( @Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the delegate's view flag; before this, visibility changes never apply the bar.
        immersionDelegate.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the delegate apply the bar again after a configuration change such as rotation.
        immersionDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy(){
        // Unregistered before super so events stop before teardown.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
        // After release, every delegate call returns early because the fragment reference is
        // cleared.
        immersionDelegate.release();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The delegate maps hidden to setUserVisibleHint(!hidden), which reaches the override
        // below and can apply the bar again when the fragment is shown.
        immersionDelegate.onHiddenChanged(hidden);
    }

    public boolean isTranslucent() {
        return false;
    }

    @Override
    public void onPause() {
        // Cleared before super here and set after super in onResume.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each hint change makes the delegate check again whether to apply the bar.
        immersionDelegate.onUserVisibleHint(isVisibleToUser);
    }

    /**
     * A null view, context or input manager returns quietly, and any exception is printed and
     * swallowed.
     */
    public void hideKeyboard(View view) {
        if(null == view){
            return;
        }
        try{
            Context context = getContext();
            if(null == context){
                return;
            }
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if( null == imm){
                return;
            }
            // 隐藏软键盘
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
