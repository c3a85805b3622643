/*
 * Base class for dialog fragments that inflate a subclass layout, set a white status bar with dark
 * text, and receive EventBus messages on the main thread. The lifecycle drives it. onCreate sets
 * the dialog style and registers with EventBus. onViewCreated runs the status bar and the init
 * hooks. onStart takes the dialog window and its insets. onDestroy unregisters and releases the
 * ImmersionDelegate. Subclasses share the toast, fast-click, login and keyboard helpers, while the
 * progress cover and goBack act only when the host activity is a BaseActivity.
 */
package com.pririto.custom.bean;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import com.gyf.immersionbar.components.SimpleImmersionOwner;
import androidx.fragment.app.FragmentActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.util.AppUtils;
import com.pririto.photoprint.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements SimpleImmersionOwner because the ImmersionDelegate constructor throws
 * IllegalArgumentException for any fragment that doesn't.
 */
public abstract class BaseDialogFragment extends DialogFragment implements SimpleImmersionOwner{

    protected View rootView;
    protected Activity activity;
    /**
     * The dialog window, first set in onStart, so it is null before the first start.
     */
    protected Window window;
    /**
     * Last toast shown by either toast method; it is cancelled before the next one, so this
     * fragment has at most one toast on screen.
     */
    private Toast toast;
    private long lastClickTime;
    protected boolean isPrepared = false;
    /**
     * Recomputed from window in onStart and in onConfigurationChanged.
     */
    public Integer[] windowInsets;
    /**
     * True only between onResume and onPause.
     */
    protected boolean resumed;

    /**
     * Built with this during field initialization; it calls initImmersionBar back once the view
     * exists and the fragment is visible.
     */
    private ImmersionDelegate immersionDelegate = new ImmersionDelegate(this);

    /**
     * A click within 600 ms of the last accepted click counts as fast, and a fast click doesn't
     * move lastClickTime, so the window isn't extended: accepted at 1000 ms, a click at 1400 ms is
     * fast (400 < 600) and one at 1650 ms is not (650).
     */
    protected boolean isFastClick() {
        boolean fast = System.currentTimeMillis() - lastClickTime < 600;
        if (!fast) {
            lastClickTime = System.currentTimeMillis();
        }
        return  fast;
    }

    /**
     * 显示加载进度等待在当前Context上,调用方法必须匹配显示方法
     */
    protected void showProgress( boolean show) {
        showProgress(show,null);
    }

    /**
     * Passes show and tip straight to the host's showCoverWithTip, so hiding also goes through it
     * with show set to false.
     */
    protected void showProgress(boolean show, String tip){
        FragmentActivity activity = getActivity();
        // A missing host (getActivity() null) or a host that isn't a BaseActivity makes the call
        // do nothing.
        if(!(activity instanceof BaseActivity)){
            return;
        }
        ((BaseActivity)activity).showCoverWithTip(show, tip);
    }

    protected void hideProgress(){
        showProgress(false);
    }


    public void showShortToast(String message) {
        // Null or empty messages are dropped, as are calls made while the host is missing or
        // finishing.
        if (TextUtils.isEmpty(message)) return;

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        if (!AppUtils.hasJellyBeanMr1() || !activity.isDestroyed()) {
            // The previous toast is cancelled first so repeated calls replace the message instead
            // of queueing behind it.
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
        // A null argument shows a fixed error text instead of being dropped by the empty check in
        // showShortToast.
        showShortToast(null == text? "出错了!" : text.toString());
    }

    /**
     * Follows the same rules as showShortToast with a long duration; both use the toast field, so
     * each cancels the other's toast.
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

    public void onRefresh() {

    }

    public void refreshData() {

    }

    /**
     * EventBus calls this on the main thread for each posted EventMessage while the fragment is
     * registered (from onCreate to onDestroy); it logs the action and then forwards the message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void _onEventBus(EventMessage messageEvent) {
        if (messageEvent == null) {
            return;
        }

        AppConstants.logInfo("onEventBus",messageEvent.getAction());
        onEventMessage(messageEvent);
    }

    /**
     * Subclass hook that receives only non-null messages.
     */
    protected void onEventMessage(@NonNull EventMessage messageEvent) {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }


    /**
     * 白色状态栏，深色状态栏文字
     */
    @Override
    public void initImmersionBar(){
        // Runs from onViewCreated when useImmersionBar() is true, and again from the delegate when
        // the view exists and the fragment is visible, so it can run more than once per view.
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
        // Read only by the delegate; returning false stops the delegate's calls but not the call
        // from onViewCreated.
        return true;
    }

    protected void initData(){

    }

    public boolean isSwipeBackEnabled() {
        return false;
    }

    protected  void goBack(){
        // Only removes the cover of a BaseActivity host; any other host makes this a no-op.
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
        // The result comes back to this fragment's onActivityResult with the same requestCode.
        startActivityForResult(intent, requestCode);
    }

    /**
     * onCreate和onActivityCreated的顺序是：onCreate->onCreateView→onActivtiyCreated
     */
    @Override
    public void onActivityCreated( @Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onViewCreated has already run by now; this sets the delegate's view flag, so the
        // delegate may apply the bar a second time.
        immersionDelegate.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity; onDestroyView later uses this
        // field to hide the keyboard.
        activity = (Activity)context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        windowInsets = AppUtils.getWindowInsets(this.window);

        immersionDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //-----------设置对话框的样式(必须放在onCreate方法内)-----------
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialog);

        // Pairs with the unregister in onDestroy, so the fragment gets events for its whole
        // created lifetime.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment places the returned view in its dialog
        // itself; rootView keeps it for subclasses.
        rootView = inflater.inflate(getLayoutId(),container,false);
        return rootView;
    }

    @Override
    public void onDestroy(){
        // Unregistered before super so no event reaches a fragment being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // After release the delegate ignores further calls, because each of its paths checks the
        // cleared fragment first.
        immersionDelegate.release();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        // Uses the activity captured in onAttach, which is still set after the view is gone.
        AppUtils.hideSoftInput(activity);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The delegate turns this into setUserVisibleHint(!hidden), which comes back through the
        // override below and can apply the bar again when the dialog is shown.
        immersionDelegate.onHiddenChanged(hidden);
    }

    public boolean isTranslucent() {
        return false;
    }

    @Override
    public void onPause() {
        // Cleared before super here and set after super in onResume, so the flag stays false
        // throughout pausing and resuming.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // Set again on every start, so touching outside the dialog cancels it regardless of
        // earlier settings.
        dialog.setCanceledOnTouchOutside(true);

        // window is first assigned here, so the insets are computed only once the dialog window
        // exists.
        this.window = dialog.getWindow();
        windowInsets = AppUtils.getWindowInsets(this.window);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order is status bar, initView, initViews(view), then initData, so initData runs
        // after both view hooks.
        if (useImmersionBar()){
            initImmersionBar();
        }

        initView();

        initViews(view);

        initData();

    }

    protected void initView() {

    }

    protected void initViews(@NonNull   View view){

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Called by the framework and by the delegate's onHiddenChanged; either way the delegate
        // checks again whether to apply the bar.
        immersionDelegate.onUserVisibleHint(isVisibleToUser);
    }

    /**
     * 是否可以调用initImmersionBar()方法
     *
     * @return 默认true，fragment可以初始化沉浸式，false反之
     */
    protected boolean useImmersionBar() {
        return true;
    }

    /**
     * A null view, a missing context or no input manager returns quietly, and any exception from
     * the call is printed and swallowed.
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

    /**
     * 获取布局ID
     *
     * @return 布局ID
     */
    protected abstract int getLayoutId();
}
