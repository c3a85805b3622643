/*
 * Lets the user pick one of two phone-display modes for an electronic card and saves the choice to
 * the server. The card number and the initial hidePhone value come from arguments or saved state.
 * Tapping either row sets hidePhone to 0 or 1 and swaps the two check icons, and the action button
 * sends hidePhone in an update_worksetting request. The Retrofit callbacks post messages to a
 * WeakMessageHandler. On success, the cached current card is updated and an "ECardContentUpdate"
 * event posted when it is the same card, and the activity is finished.
 */
package com.pririto.custom.ecard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.pririto.custom.account.Account;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.User;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.TemplateApiService;
import com.pririto.photoprint.R;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 电子名片号码显示方式的设置页面
 */
public class EcardSettingFragment extends BaseFragment {
    private static final String TAG="com.pririto.custom.ecard.n0";

    private static final int MSG_SAVE_OK = 1;
    private static final int MSG_SAVE_FAILED = 2;

    /**
     * Card number whose setting is saved; saveSettings sends nothing while it is null or empty.
     */
    private String ecardNo;
    /**
     * Set to 0 or 1 by a row tap; a value read from a bundle can be any int, and
     * updateIconVisibility treats every value above 0 like 1.
     */
    private int hidePhone;
    /**
     * Refreshed from Account.getUserId() in onCreate, in onResume and on User events; saveSettings
     * uses it only as a non-empty check, so nothing is saved without a login.
     */
    private String accountPhone;

    /**
     * These keys serve both the arguments bundle and the saved-instance bundle.
     */
    public static final String ARG_ECARD_NO = "EXTRA_ECARD_NO";
    public static final String ARG_PHONE_STATE = "EXTRA_PHONE_STATE";


    View shareIcon;
    View publicIcon;

    /**
     * Blocks a second save while one is in flight; cleared in both callbacks and in the outer
     * catch.
     */
    private boolean requesting;

    private WeakMessageHandler handler=new WeakMessageHandler(this);

    @Override
    protected void onEventMessage(@NonNull EventMessage event) {

    }

    @Override
    public void onMessageReceived(Message message) {
        if (message == null)
            return;

        // Messages can arrive after the fragment is detached, so those are dropped.
        if (isDetached())
            return;

        switch (message.what) {
            case MSG_SAVE_OK:{
                goBack();

                // On success the toast is shown and the host activity is finished.
                showLongToast("设置成功!");
                closeActivity();

                break;
            }
            case MSG_SAVE_FAILED:{
                goBack();

                // obj is the server's result description, or null after a network failure or
                // exception.
                showMessage(message.obj);
                break;
            }
        }
    }

    /**
     * Returns silently without a card number or an account, or while a request is in flight. The
     * outer try catches errors while building the call, resets requesting and posts a failure.
     */
    private void saveSettings(final int hide){
        if (TextUtils.isEmpty(ecardNo)|| TextUtils.isEmpty(accountPhone)){
            return;
        }

        try{
            if (requesting){
                return;
            }

            requesting=true;
            hideProgress();
            Retrofit retrofit=new Retrofit.Builder().baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();

            TemplateApiService service=retrofit.create(TemplateApiService.class);
            Map<String,Object> args=DataHelper.createParams();
            // The card number goes through DataHelper.encode, while the hide value is sent as is.
            args.put("workno", DataHelper.encode(ecardNo));
            args.put("hidephone",hide);

            Call<BaseResult> call=service.update_worksetting(args);
            call.enqueue(new Callback<BaseResult>() {
                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    requesting=false;
                    t.printStackTrace();
                    Message.obtain(handler, MSG_SAVE_FAILED).sendToTarget();

                }

                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    requesting=false;
                    try{
                        BaseResult res=response.body();
                        if (res!=null && res.isSuccess()){
                            ECard c = ECardManager.getInstance().getCurrentCard();
                            // Only the cached current card with the same number is updated and
                            // announced; for any other card only the server copy changes.
                            if (c!=null && ecardNo!=null && ecardNo.equals(c.getCardNo())){
                                c.setHidePhone(hide);

                                EventMessage.postEvent(new EventMessage("ECardContentUpdate",c));
                            }

                            Message.obtain(handler, MSG_SAVE_OK).sendToTarget();
                            return;
                        }

                        String errorMessage = res!=null ? res.getResultDesc() : null;
                        Message.obtain(handler, MSG_SAVE_FAILED, errorMessage).sendToTarget();
                    }catch(Exception ex){
                        ex.printStackTrace();

                        Message.obtain(handler, MSG_SAVE_FAILED).sendToTarget();
                    }
                }
            });
        }catch(Exception ex){
            ex.printStackTrace();

            requesting=false;
            Message.obtain(handler, MSG_SAVE_FAILED).sendToTarget();
        }
    }

    private void initViews(View root){
        publicIcon=root.findViewById(R.id.phoneSetting_public_img);
        shareIcon=root.findViewById(R.id.phoneSetting_share_img);

        //设置返回按钮的监听
        root.findViewById(R.id.settingTitleBackView).setOnClickListener(v-> onViewClick(v));

        //设置电子名片的公开电话的监听
        root.findViewById(R.id.phoneSetting_public_layout).setOnClickListener(v-> onViewClick(v));

        //设置电子名片的分享电话的监听
        root.findViewById(R.id.phoneSetting_share_layout).setOnClickListener(v-> onViewClick(v));

        //设置电子名片的确定设置的监听
        root.findViewById(R.id.settingTitleActionView).setOnClickListener(v-> onViewClick(v));
    }

    // 读取参数
    private void readArguments(Bundle arguments){
        // getInt yields 0 when the key is missing, which selects the first mode.
        if (arguments != null) {
            ecardNo =arguments.getString(ARG_ECARD_NO);
            hidePhone=arguments.getInt(ARG_PHONE_STATE);
        }
    }

    /**
     * The caller's mappings are copied into a new Bundle, so later changes to the caller's bundle
     * do not reach the fragment. With null arguments, ecardNo stays null and saving does nothing.
     */
    public static EcardSettingFragment newInstance(Bundle arguments) {
        EcardSettingFragment fragment = new EcardSettingFragment();

        if (arguments != null){
            Bundle args = new Bundle();
            args.putAll(arguments);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.logInfo(TAG, "onCreate");

        accountPhone= Account.getUserId();
        readArguments(savedInstanceState !=null ? savedInstanceState : getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ecard_setting_layout, container, false);

        initViews(view);
        // Shows the icon for the hidePhone value that was read in onCreate.
        updateIconVisibility();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        accountPhone= Account.getUserId();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppConstants.logInfo(TAG, "onSaveInstanceState");

        outState.putString(ARG_ECARD_NO, ecardNo);
        outState.putInt(ARG_PHONE_STATE, hidePhone);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AppConstants.logInfo(TAG, "onDestroy");

        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    // UI页面的点击事件的监听
    private void onViewClick(View view) {
        // The fast-click guard covers all four buttons, including save.
        if (isFastClick())
            return;

        int id=view.getId();
        if (id ==R.id.settingTitleBackView){
            //返回页面
            closeActivity();
        } else if(id ==R.id.phoneSetting_public_layout){
            // 设置电子名片的公开形式
            hidePhone=0;
            updateIconVisibility();
        } else if(id ==R.id.phoneSetting_share_layout){
            // 设置电子名片的分享形式
            hidePhone=1;
            updateIconVisibility();
        } else if(id ==R.id.settingTitleActionView){
            //保存设置
            saveSettings(hidePhone);
        }
    }

    private void updateIconVisibility(){
        // Also guards calls made before onCreateView has found the icons.
        if (shareIcon == null)
            return;

        if (hidePhone >0){
            publicIcon.setVisibility(View.INVISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
        }else{
            publicIcon.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.INVISIBLE);
        }
    }
    //接收事件的监听
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User event) {
        accountPhone= Account.getUserId();
    }


    //关闭页面的方法
    private void closeActivity(){
        // getActivity() is null once detached, and finish is skipped when the activity is already
        // finishing.
        Activity c= getActivity();
        if(c!=null && !c.isFinishing())
            c.finish();
    }
}
