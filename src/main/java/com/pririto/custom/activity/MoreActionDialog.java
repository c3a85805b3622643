/*
 * Dialog fragment that shares one piece of content to social platforms through ShareHelper and the
 * share SDK's UMShareListener, and shows up to four extra actions defined by the host. A factory
 * or static show helper packs the share type, URL, web content and bar flags into arguments.
 * onCreate reads them back, or reads the saved state instead, and loadImages starts fetching the
 * share bitmap and the mini-program thumbnail. The host supplies a ShareActionListener, found in
 * onAttach and held weakly, which provides the action list and receives clicks and share outcomes
 * on the main thread. Icon taps go to shareTo, which picks a share call by shareType and platform.
 * The stateSaved flag gates every dismiss.
 */
package com.pririto.custom.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.annotations.SerializedName;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.social.SocialWorksMode;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.ShareHelper;
import com.pririto.custom.util.StringUtils;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.pririto.custom.config.FeatureFlags;

public class MoreActionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Host callbacks. getActions fills the four action slots when the view is built, and
     * isShareHidden(workNo) decides whether the share row shows. onActionClick receives the tapped
     * slot's tag with workNo, and onCancelClick follows a tap on the backdrop or the cancel text.
     * The three onShare methods report the share SDK's outcome and are posted to the main thread.
     */
    public interface ShareActionListener {
        ArrayList<ActionConfig> getActions();
        boolean isShareHidden(String workno);
        void onShareError(SHARE_MEDIA platform);
        void onShareCancel(SHARE_MEDIA platform);
        void onShareResult(SHARE_MEDIA platform);
        void onActionClick(String action,String workno);
        void onCancelClick();
    }

    /**
     * For hosts that don't implement ShareActionListener themselves: onAttach asks the provider
     * for a listener and keeps it only when it is non-null.
     */
    public interface ShareListenerProvider{
        ShareActionListener getShareListener();
    }

    /**
     * Holder for the share icon ImageViews; all image and id setup happens in the adapter's bind
     * step.
     */
    private static class ShareIconHolder extends RecyclerView.ViewHolder {
        ShareIconHolder(View itemView) {
            super(itemView);
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface ActionType {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface ShareType {}

    private static final String TAG = "MoreActionDialog";
    /**
     * The factories and onSaveInstanceState write under these keys and onCreate reads them back,
     * so the argument bundle and the saved-state bundle share one layout.
     */
    private static final String KEY_URL = "ARG_URL";
    private static final String KEY_WEB_CONTENT = "ARG_WEB_CONTENT";
    private static final String KEY_SHARE_TYPE = "ARG_SHARE_TYPE";
    private static final String KEY_SHOW_TITLE = "ARG_SHOW_TITLE";
    private static final String KEY_SHOW_CANCEL = "ARG_SHOW_CANCEL";
    private static final String KEY_SHOW_STATUS_BAR = "ARG_SHOW_STATUS_BAR";
    private static final String KEY_TRAN_STATUS_BAR = "ARG_TRAN_STATUS_BAR";
    private static final String KEY_FITS_SYSTEM_WINDOWS = "ARG_FITS_SYSTEM_WINDOWS";
    private static final String KEY_SHOW_NAV_BAR = "ARG_SHOW_NAV_BAR";
    private static final String KEY_SHOW_WECHAT_ONLY = "ARG_SHOW_WECHAT_ONLY";
    private static final String KEY_WORKS_INDEX="ARG_WORKS_INDEX";
    private static final String KEY_SOCIAL_STATE = "ARG_SOCIAL_STATE";

    public static final String MORE_ACTION_NAME = "moreaction";
    public static final String CHANGE_TEMPLATE_NAME = "changetemplate";

    /**
     * Main-looper handler used by umShareListener to deliver share outcomes to the host on the UI
     * thread.
     */
    private final Handler handler=new Handler(Looper.getMainLooper());
    private ShareHelper.WebContent webContent;
    private String shareTitle;
    /**
     * The four action TextViews and their dividers are kept in matching order, so index i of one
     * list pairs with index i of the other when surplus slots are hidden.
     */
    private final ArrayList<TextView> actionTexts = new ArrayList<>();
    private final ArrayList<View> actionDividers = new ArrayList<>();
    private boolean showTitle=true;
    private boolean showCancel=true;
    private boolean fitsSystemWindows=true;
    private boolean transparentStatusBar=false;
    private boolean showStatusBar = true;
    private boolean showNavBar = true;
    private String url;
    private boolean wechatOnly;
    private Bitmap shareBitmap;
    private Bitmap thumbBitmap;
    /**
     * Selects the branch in shareTo and the URL source in loadImages. A missing key also reads
     * back as 0 in onCreate, which is TYPE_DEFAULT.
     */
    private int shareType=TYPE_DEFAULT;
    private String workNo;
    private int socialState;

    /**
     * Weak hold on the host's listener, so getListener returns null once the listener is no longer
     * strongly reachable; every callback site checks for that null.
     */
    private WeakReference<ShareActionListener> listenerRef;
    /**
     * TYPE_FILE treats url as a local file path and TYPE_IMAGE treats url as an image URL.
     * TYPE_DEFAULT, TYPE_WORKS and TYPE_WEB share from webContent instead.
     */
    public static final int TYPE_DEFAULT=0;
    public static final int TYPE_FILE=1;
    public static final int TYPE_IMAGE=2;
    public static final int TYPE_WEB = 3;
    public static final int TYPE_WORKS = 4;

    /**
     * True from onSaveInstanceState until the next onResume; every dismiss in this class is
     * skipped while it is set.
     */
    private boolean stateSaved;
    /**
     * Set while loadImages is fetching, one flag for the share bitmap and one for the thumbnail.
     * While the relevant flag is up, shareTo shows a please-wait toast and returns instead of
     * sharing.
     */
    private boolean imageLoading;
    private boolean thumbLoading;
    /**
     * Counts thumbnail reloads started from shareTo, and rises only while the network is up. Once
     * it reaches 2, a mini-program share goes ahead even without a thumbnail.
     */
    private int retryCount = 0;

    /**
     * Factory with both bars shown, where the caller chooses only status bar transparency. Keys
     * left out read back as false in onCreate, except fitsSystemWindows, which defaults to true.
     */
    public static MoreActionDialog newInstance(int type, String url, ShareHelper.WebContent webContent, boolean transparentStatusBar) {

        MoreActionDialog fragment = new MoreActionDialog();
        Bundle args = new Bundle(6);
        args.putInt(KEY_SHARE_TYPE, type);
        args.putString(KEY_URL, url);
        args.putParcelable(KEY_WEB_CONTENT, webContent);
        args.putBoolean(KEY_SHOW_STATUS_BAR, true);
        args.putBoolean(KEY_SHOW_NAV_BAR, true);
        args.putBoolean(KEY_TRAN_STATUS_BAR, transparentStatusBar);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory that lets the caller hide the status or navigation bar. Transparency is not written,
     * so onCreate reads it as false.
     */
    public static MoreActionDialog newInstanceWithBars(int type, String url, ShareHelper.WebContent webContent,boolean showStatusBar,boolean showNavBar) {

        MoreActionDialog fragment = new MoreActionDialog();
        Bundle args = new Bundle(6);
        args.putInt(KEY_SHARE_TYPE, type);
        args.putString(KEY_URL, url);
        args.putParcelable(KEY_WEB_CONTENT, webContent);
        args.putBoolean(KEY_SHOW_STATUS_BAR, showStatusBar);
        args.putBoolean(KEY_SHOW_NAV_BAR, showNavBar);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory without webContent, so only TYPE_FILE and TYPE_IMAGE can share anything. The
     * default, works and web branches of shareTo return early when webContent is null.
     */
    public static MoreActionDialog newWechatOnlyInstance(int type, String url, boolean wechatOnly) {

        MoreActionDialog fragment = new MoreActionDialog();
        Bundle args = new Bundle(6);
        args.putInt(KEY_SHARE_TYPE, type);
        args.putString(KEY_URL, url);
        args.putBoolean(KEY_SHOW_WECHAT_ONLY, wechatOnly);
        args.putBoolean(KEY_SHOW_STATUS_BAR, true);
        args.putBoolean(KEY_SHOW_NAV_BAR, true);
        args.putBoolean(KEY_TRAN_STATUS_BAR, false);
        fragment.setArguments(args);
        return fragment;
    }

    public void setSharePanelVisible(boolean flag) {
    }

    public void setAnimating(boolean flag) {
    }

    /**
     * Replaces the content after creation and restarts both image loads. onSaveInstanceState
     * writes these fields, so after recreation the new content comes back rather than the original
     * arguments.
     */
    public void setShareData(int type,String url,ShareHelper.WebContent webContent){
        shareType=type;
        this.url=url;
        this.webContent=webContent;
        loadImages();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bar setup runs here, after onCreate has read the bar flags it depends on.
        applyStatusBarConfig();
    }

    @Override
    public void onAttach(Context context) {
        // A host that is itself a ShareActionListener wins; otherwise a ShareListenerProvider is
        // asked. With neither, listenerRef stays null, so the action list and all host callbacks
        // are skipped.
        super.onAttach(context);
        // 保存监听器到 WeakReference
        if (context instanceof ShareActionListener) {
            listenerRef = new WeakReference<>((ShareActionListener) context);
        }else if (context instanceof ShareListenerProvider) {
            ShareActionListener l = ((ShareListenerProvider) context).getShareListener();
            if(l!=null){
                listenerRef = new WeakReference<>(l);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Share icons receive their ids in the adapter's onBindViewHolder, so each id tested here
        // maps one icon position to one SHARE_MEDIA platform.
        int id = v.getId();
        if(id == R.id.share_qq_layout){
            shareTo(SHARE_MEDIA.QQ);
        }else if (id == R.id.share_weixin_layout) {
            shareTo(SHARE_MEDIA.WEIXIN);
        } else if(id == R.id.share_sms_layout){
            shareTo(SHARE_MEDIA.SMS);
        }else if(id == R.id.share_weibo_layout){
            shareTo(SHARE_MEDIA.SINA);
        }else if(id == R.id.share_more_layout){
            shareTo(SHARE_MEDIA.MORE);
        }else if(id == R.id.share_pyq_layout){
            shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
        }else if(id==R.id.share_container || id==R.id.txt_cancel){
            // The dismiss is skipped when state is already saved, but the host still gets
            // onCancelClick, so the dialog may still be showing when that callback runs.
            if (getDialog() != null && isVisible() && !stateSaved) {
                dismissAllowingStateLoss();
            }
            ShareActionListener listener=getListener();
            if(listener!=null){
                listener.onCancelClick();
            }
        }else if(id == R.id.txt_action_1 || id == R.id.txt_action_2 || id == R.id.txt_action_3 || id == R.id.txt_action_4){
            if (getDialog() != null && isVisible() && !stateSaved) {
                dismissAllowingStateLoss();
            }
            // The tag is the ActionConfig.tag set in onCreateView. A slot whose tag is null
            // dismisses without any callback.
            final Object action = v.getTag();
            if(action!=null) {
                notifyAction(action.toString());
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments. Because onSaveInstanceState writes the
        // same keys, content changed through setShareData is what gets restored.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if(null !=  args){
            shareType=args.getInt(KEY_SHARE_TYPE);
            url=args.getString(KEY_URL);
            webContent=args.getParcelable(KEY_WEB_CONTENT);
            showStatusBar = args.getBoolean(KEY_SHOW_STATUS_BAR);
            showNavBar = args.getBoolean(KEY_SHOW_NAV_BAR);
            wechatOnly = args.getBoolean(KEY_SHOW_WECHAT_ONLY);
            transparentStatusBar = args.getBoolean(KEY_TRAN_STATUS_BAR);
            // fitsSystemWindows defaults to true because no factory writes its key. socialState
            // defaults to -1 when no work was given.
            fitsSystemWindows = args.getBoolean(KEY_FITS_SYSTEM_WINDOWS,true);
            workNo = args.getString(KEY_WORK_NO);
            socialState = args.getInt(KEY_SOCIAL_STATE, -1);
        }
        // Image fetches start here so the bitmaps may already be ready by the time the user taps
        // an icon.
        loadImages();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_more_action, container,false);
        View shareSub = returnView.findViewById(R.id.share_sub);
        // Both lists are cleared first because onCreateView can run again on the same fragment
        // instance, which would otherwise double their entries.
        actionTexts.clear();
        actionTexts.add((TextView)returnView.findViewById(R.id.txt_action_1));
        actionTexts.add((TextView)returnView.findViewById(R.id.txt_action_2));
        actionTexts.add((TextView)returnView.findViewById(R.id.txt_action_3));
        actionTexts.add((TextView)returnView.findViewById(R.id.txt_action_4));
        actionDividers.clear();
        actionDividers.add(returnView.findViewById(R.id.v_line_1));
        actionDividers.add(returnView.findViewById(R.id.v_line_2));
        actionDividers.add(returnView.findViewById(R.id.v_line_3));
        actionDividers.add(returnView.findViewById(R.id.v_line_4));
        returnView.findViewById(R.id.share_container).setOnClickListener(this);
        returnView.findViewById(R.id.txt_cancel).setOnClickListener(this);
        returnView.findViewById(R.id.txt_action_1).setOnClickListener(this);
        returnView.findViewById(R.id.txt_action_2).setOnClickListener(this);
        returnView.findViewById(R.id.txt_action_3).setOnClickListener(this);
        returnView.findViewById(R.id.txt_action_4).setOnClickListener(this);

        ShareActionListener listener=getListener();

        // With no listener the inflated layout keeps its own defaults: the share row and all four
        // slots keep their XML visibility and text.
        if(listener!=null) {
            if (shareSub != null) {
                // workNo is null for dialogs that were not opened through showWorksShare.
                if (listener.isShareHidden(workNo)) {
                    shareSub.setVisibility(View.GONE);
                } else {
                    shareSub.setVisibility(View.VISIBLE);
                }
            }

            ArrayList<ActionConfig> actions = listener.getActions();

            if (actions == null || actions.isEmpty()) {
                for(TextView t:actionTexts){
                    t.setVisibility(View.GONE);
                }
                for(View v:actionDividers){
                    v.setVisibility(View.GONE);
                }
            } else {
                // Slots fill in order, and each surplus slot hides together with its divider. With
                // 2 actions, slots 1 and 2 get labels and tags, while slots 3 and 4 and dividers
                // v_line_3 and v_line_4 are hidden. Actions past the fourth are not shown.
                int size= actions.size();
                for(int i=0;i<actionTexts.size();i++){
                    if(i<size){
                        actionTexts.get(i).setText(StringUtils.nullToEmpty(actions.get(i).label));
                        actionTexts.get(i).setTag(actions.get(i).tag);
                    }else{
                        actionTexts.get(i).setVisibility(View.GONE);
                        actionDividers.get(i).setVisibility(View.GONE);
                    }
                }
            }
        }

        // Fixed at six icons, and each position fixes one platform, as bound below.
        final int itemCount=6;
        RecyclerView mRecyclerView = returnView.findViewById(R.id.shareLayout);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        final int space = this.getResources().getDimensionPixelOffset(R.dimen.space_12);
        mRecyclerView.addItemDecoration(new ColorDividerDecoration(space, true, false, false, false));
        mRecyclerView.setAdapter(new RecyclerView.Adapter(){
            private RecyclerView.LayoutParams layoutParams=new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Views are built in code. The id, which routes the click in onClick, is set only
                // when the holder is bound.
                ImageView view = new ImageView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                view.setImageResource(R.drawable.share_more);
                view.setOnClickListener(MoreActionDialog.this);
                return new ShareIconHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                View view=holder.itemView;
                if(view instanceof ImageView){
                    ImageView imageView=(ImageView)view;
                    // Position order is 0 WEIXIN, 1 WEIXIN_CIRCLE, 2 QQ, 3 SMS, 4 SINA and 5 MORE.
                    // Position 5 keeps the share_more image that is the default here.
                    int resid=R.drawable.share_more;
                    switch (position){
                        case 0:
                            resid=R.drawable.share_weixin;
                            imageView.setId(R.id.share_weixin_layout);
                            break;
                        case 1:
                            resid=R.drawable.share_pyq;
                            imageView.setId(R.id.share_pyq_layout);
                            break;
                        case 2:
                            resid=R.drawable.share_qq;
                            imageView.setId(R.id.share_qq_layout);
                            break;
                        case 3:
                            resid=R.drawable.share_sms;
                            imageView.setId(R.id.share_sms_layout);
                            break;
                        case 4:
                            resid=R.drawable.share_weibo;
                            imageView.setId(R.id.share_weibo_layout);
                            break;
                        case 5:
                            imageView.setId(R.id.share_more_layout);
                            break;
                    }
                    imageView.setImageResource(resid);
                }
            }

            @Override
            public int getItemCount() {
                return itemCount;
            }
        });

        return returnView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onResume() {
        // Dismisses are allowed again once the fragment is resumed.
        stateSaved=false;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marked before anything else, so a click arriving after this point leaves the dialog up
        // instead of dismissing it.
        stateSaved=true;
        outState.putInt(KEY_SHARE_TYPE, shareType);
        outState.putString(KEY_URL, url);
        outState.putParcelable(KEY_WEB_CONTENT, webContent);
        outState.putBoolean(KEY_SHOW_STATUS_BAR, showStatusBar);
        outState.putBoolean(KEY_SHOW_NAV_BAR, showNavBar);
        outState.putBoolean(KEY_SHOW_WECHAT_ONLY, wechatOnly);
        outState.putBoolean(KEY_TRAN_STATUS_BAR, transparentStatusBar);
        outState.putBoolean(KEY_FITS_SYSTEM_WINDOWS, fitsSystemWindows);
        outState.putString(KEY_WORK_NO, workNo);
        outState.putInt(KEY_SOCIAL_STATE, socialState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When either bar is hidden, the status bar is made transparent on the dialog's own
        // window, or on the activity's window if the dialog has none.
        if (!showNavBar || !showStatusBar) {
            Window window = null;
            if (getDialog() != null && getDialog().getWindow() != null) {
                window = getDialog().getWindow();
            } else if (getActivity() != null && getActivity().getWindow() != null) {
                window = getActivity().getWindow();
            }
            if (window != null) {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * 显示社区作品的分享对话框
     */
    public static boolean showSocialShare(@NonNull FragmentManager manager, SocialWorksMode social) {
        // Returns false with nothing shown when social is null or the manager has already saved
        // state, because showing would then commit a fragment transaction after state loss.
        if(social == null){
            return false;
        }

        if(manager.isStateSaved()){
            return false;
        }

        // The share title falls back to the work title when empty. The mini-program path is
        // attached to the content before it goes into the arguments, and the url argument is null.
        String titleStr = TextUtils.isEmpty(social.getShareTitle()) ? social.getTitle() : social.getShareTitle();

        ShareHelper.WebContent shareContent = new ShareHelper.WebContent(social.getShareUrl(),social.getSharePic(),
                titleStr,social.getShareDescription(),social.getWorkNo(),social.getMiniProgramImageUrl()
                );

        DialogFragment dialog = MoreActionDialog.newInstance(
                TYPE_DEFAULT,
                null,
                shareContent.setMiniProgramPath(social.getMiniProgramPath()),
                true
        );
        // setStyle takes effect only when the dialog is created, so it is applied before show.
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogStyleBottom);
        dialog.setCancelable(true);
        dialog.show(manager, MoreActionDialog.class.getName());

        return true;
    }


    /**
     * 显示作品的分享对话框
     */
    public static boolean showWorksShare(@NonNull FragmentManager manager, ShareHelper.WebContent shareContent, String productType, @NonNull WorksItem work) {
        // Returns false without showing when there is no content, or when manager.isStateSaved() is true.
        if(shareContent == null){
            return false;
        }

        if(manager.isStateSaved()){
            return false;
        }

        // Unlike showSocialShare, this builds its own arguments with TYPE_WORKS, the page URL, the
        // work number and the social state. That way isShareHidden, onActionClick and the share
        // record in umShareListener all receive the work's number.
        MoreActionDialog fragment = new MoreActionDialog();
        Bundle args = new Bundle(9);
        args.putInt(KEY_SHARE_TYPE, TYPE_WORKS);
        args.putString(KEY_URL, shareContent.webpageUrl);
        args.putParcelable(KEY_WEB_CONTENT, shareContent);
        args.putBoolean(KEY_SHOW_STATUS_BAR, true);
        args.putBoolean(KEY_SHOW_NAV_BAR, true);
        args.putBoolean(KEY_TRAN_STATUS_BAR, true);
        args.putString(KEY_PRODUCT_TYPE, productType);
        args.putString(KEY_WORK_NO, work.getWorkno());
        args.putInt(KEY_SOCIAL_STATE, work.getSocialState());
        fragment.setArguments(args);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogStyleBottom);
        fragment.setCancelable(true);
        fragment.show(manager, MoreActionDialog.class.getName());
        return true;
    }

    /**
     * 已登录但未绑定手机号
     */
    private boolean needsBindPhone() {
        // True only for a signed-in account with no phone. With no account it is false, and
        // sharing proceeds.
        Account account = AccountManager.getInstance().getUserObject();
        if (account != null && TextUtils.isEmpty(account.getPhone())) { // 没有绑定手机
            return true;
        }
        return false;
    }

    private void showBindPhoneDialog() {
        // Cancel only closes the confirm dialog, and confirm opens the login screen. The share
        // dialog stays open either way, because shareTo returns before dismissing.
        ConfirmDialog.ConfirmDialogListener l = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                openLoginScreen();
            }
        };

        new ConfirmDialog(getActivity(), "根据《移动互联网应用程序信息服务管理规定》，分享发布作品需要绑定手机号", "取消", "去绑定", l).show();
    }

    private void openLoginScreen() {
        LoginActivity.launchIfActivity(getContext());
    }

    private void shareTo(SHARE_MEDIA platform) {

        // Every share tap is blocked until a signed-in user has a phone bound.
        if (needsBindPhone()) {
            showBindPhoneDialog();
            return;
        }

        // Each branch either returns early and leaves the dialog open, or breaks to the dismiss at
        // the end.
        switch(shareType){
            case TYPE_WORKS:
            case TYPE_DEFAULT:
                if(webContent==null){
                    return;
                }

                // MORE sends plain text, the title and URL joined by a colon, through the system
                // chooser, then closes the dialog.
                if(SHARE_MEDIA.MORE==platform){
                    ShareHelper.shareText(getActivity(), "分享", webContent.title + ":" + webContent.webpageUrl);
                    if (getDialog() != null && isVisible() && !stateSaved) {
                        dismiss();
                    }
                    return;
                }

                // The mini-program path needs the feature flag on, platform WEIXIN, and an
                // extraData that WorksItem accepts as a tuwen or ecard number. Otherwise the card
                // share in the else branch runs.
                if(FeatureFlags.isMiniProgramEnabled() && SHARE_MEDIA.WEIXIN == platform && (WorksItem.isTuwenNo(webContent.extraData) || WorksItem.isEcardNo(webContent.extraData))){
                    if (thumbBitmap == null || thumbBitmap.isRecycled()) {
                        if (thumbLoading) {
                            showToast("获取图片中,请稍候!");
                            return;
                        }

                        boolean canRetry = false;
                        String coverUrl = webContent.type;

                        // webContent.type holds the cover URL. While retryCount is below 2 and the
                        // cover is an http URL, a reload starts and the tap ends, since canRetry
                        // is true inside this branch. With the network up, taps one and two raise
                        // retryCount to 1 and 2, and tap three shares with whatever thumbBitmap
                        // holds, possibly null. With no network, every tap ends here.
                        if(retryCount< 2 && !TextUtils.isEmpty(coverUrl) && coverUrl.toLowerCase().startsWith("http")){
                            loadThumbnail();
                            canRetry = retryCount< 2;
                            if ( BApp.isNetworkAvailable() && canRetry ) {
                                retryCount++;
                                showToast("获取图片中,请稍候!");
                            }else{
                                showToast("无法连接到网络!");
                            }
                            if( canRetry ){
                                return;
                            }
                        }
                    }

                    // A tuwen number uses the promotion page and its own miniProgramPath when set.
                    // An ecard number uses the ecard page with the web URL as the path.
                    String page = WorksItem.isTuwenNo(webContent.extraData) ? "promotion" : "ecard";
                    String miniProgramPath = (WorksItem.isTuwenNo(webContent.extraData) && !TextUtils.isEmpty(webContent.miniProgramPath)) ? webContent.miniProgramPath : webContent.webpageUrl;
                    ShareHelper.shareMiniProgramWithBitmap(getActivity(), page, webContent.extraData, webContent.title,webContent.description,
                            thumbBitmap,miniProgramPath,umShareListener);
                    return;
                }else {
                    // The card share waits for the share bitmap rather than sending while it is
                    // still loading.
                    if(imageLoading){
                        showToast("获取图片中,请稍候!");
                        return;
                    }

                    // A loaded bitmap is sent directly. Without one, SINA gets the thumb URL with
                    // title and URL as text, and other platforms get the web content as it is.
                    if (shareBitmap != null && !shareBitmap.isRecycled()) {
                        if(SHARE_MEDIA.SINA==platform){
                            ShareHelper.shareBitmapWithText(getActivity(), platform,shareBitmap,webContent.title + "  "+webContent.webpageUrl, umShareListener);
                        }else{
                            ShareHelper.shareWebBitmap(getActivity(), platform,webContent.title,webContent.description, shareBitmap, webContent.webpageUrl, umShareListener);
                        }
                    }else{
                        if(SHARE_MEDIA.SINA==platform){
                            ShareHelper.shareImageUrlWithText(getActivity(), platform,webContent.thumbUrl,webContent.title + "  "+webContent.webpageUrl, umShareListener);
                        }else{
                            ShareHelper.shareWebContent(getActivity(), platform, webContent, umShareListener);
                        }
                    }
                }
                break;
            case TYPE_FILE:
                // url is treated as a local file path here.
                ShareHelper.shareImageFile(getActivity(), platform, new File(url),"我的作品", umShareListener);
                break;
            case TYPE_IMAGE:
                // Only SINA waits for and uses the decoded bitmap; every other platform shares the
                // image URL directly.
                if(SHARE_MEDIA.SINA==platform){
                    if(imageLoading){
                        showToast("获取图片中,请稍候!");
                        return;
                    }

                    if (shareBitmap != null && !shareBitmap.isRecycled()) {
                        ShareHelper.shareBitmap(getActivity(),platform,shareBitmap, umShareListener);
                    }else {
                        ShareHelper.shareImageUrl(getActivity(), platform, url, umShareListener);
                    }
                }else {
                    ShareHelper.shareImageUrl(getActivity(), platform, url, umShareListener);
                }
                break;
            case TYPE_WEB:
                if(webContent==null){
                    return;
                }

                if(SHARE_MEDIA.MORE==platform){
                    // Unlike the default branch, this text also carries the description between
                    // the title and the URL.
                    ShareHelper.shareText(getActivity(), "分享", webContent.title + " "+webContent.description+":" + webContent.webpageUrl);
                    if (getDialog() != null && isVisible()) {
                        if (!stateSaved) {
                            // 保存状态以前dismiss
                            dismiss();
                        }
                    }
                    return;
                }

                // There is no extraData check here: with the flag on, every WEIXIN tap becomes a
                // default mini-program share, using the same thumbnail retry as the default
                // branch.
                if(FeatureFlags.isMiniProgramEnabled() && SHARE_MEDIA.WEIXIN == platform){
                    if (thumbBitmap == null || thumbBitmap.isRecycled()) {
                        if (thumbLoading) {
                            showToast("获取图片中,请稍候!");
                            return;
                        }
                        boolean canRetry = false;
                        String coverUrl = webContent.type;
                        if(retryCount< 2 && !TextUtils.isEmpty(coverUrl) && coverUrl.toLowerCase().startsWith("http")){
                            loadThumbnail();
                            canRetry = retryCount< 2;
                            if ( BApp.isNetworkAvailable() && canRetry ) {
                                retryCount++;
                                showToast("获取图片中,请稍候!");
                            }else{
                                showToast("无法连接到网络!");
                            }
                            if( canRetry ){
                                return;
                            }
                        }
                    }

                    FragmentActivity activity = getActivity();
                    ShareHelper.shareMiniProgramDefault(activity, webContent.title, webContent.description,
                            thumbBitmap,webContent.webpageUrl,umShareListener);
                    return;
                }else if(SHARE_MEDIA.SMS == platform){
                    FragmentActivity activity = getActivity();
                    // SMS sends the title, URL and extraInfo through ShareHelper and keeps the
                    // dialog open.
                    ShareHelper.sendSmsWithAddress(activity, webContent.title, null, webContent.webpageUrl,webContent.extraInfo,umShareListener);
                    return;
                } else {
                    if(imageLoading){
                        showToast("获取图片中,请稍候!");
                        return;
                    }

                    if (shareBitmap != null && !shareBitmap.isRecycled()) {
                        if(SHARE_MEDIA.SINA==platform){
                            ShareHelper.shareBitmapWithText(getActivity(), platform,shareBitmap,webContent.title + "  "+webContent.webpageUrl, umShareListener);
                        }else{
                            ShareHelper.shareWebBitmap(getActivity(), platform,webContent.title,webContent.description, shareBitmap, webContent.webpageUrl, umShareListener);
                        }
                    }else{
                        if(SHARE_MEDIA.SINA==platform){
                            ShareHelper.shareImageUrlWithText(getActivity(), platform,webContent.thumbUrl,webContent.title + "  "+webContent.webpageUrl, umShareListener);
                        }else{
                            ShareHelper.shareWebContent(getActivity(), platform, webContent, umShareListener);
                        }
                    }
                }
                break;

        }
        // Reached only after a break; every early return above leaves the dialog showing.
        if (getDialog() != null && isVisible()) {
            if (!stateSaved) {
                dismiss();
            }
        }
    }

    private void showToast(String msg){
        if(TextUtils.isEmpty(msg)){
            return;
        }
        Activity ctx = getActivity();
        // isDestroyed exists only from API 17, which is why the version check comes before it. A
        // finishing or destroyed activity gets no toast.
        if (ctx != null && !ctx.isFinishing() && !(AppUtils.hasJellyBeanMr1() && ctx.isDestroyed())) {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }
    }

    //根据状态栏和导航栏的显示设置配置沉浸式状态栏
    private void applyStatusBarConfig() {
        // Exceptions from the bar library are logged and dropped, so the dialog still shows.
        try{
            ImmersionBar immersionBar = ImmersionBar.with(this);

            // The first matching case wins: both bars hidden, then navigation bar only hidden,
            // then status bar only hidden, then plain transparency. With both bars shown and no
            // transparency, only fitsSystemWindows and init apply.
            if (!showNavBar && !showStatusBar) {
                immersionBar.hideBar(BarHide.FLAG_HIDE_BAR);
                immersionBar.transparentStatusBar();
            } else if (!showNavBar) {
                immersionBar.hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR);
                immersionBar.transparentStatusBar();
            } else if (!showStatusBar) {
                immersionBar.hideBar(BarHide.FLAG_HIDE_STATUS_BAR);
                immersionBar.transparentStatusBar();
            } else if (transparentStatusBar) {
                immersionBar.transparentStatusBar();
            }
            immersionBar.fitsSystemWindows(true);
            immersionBar.init();
        }catch (Exception e){
            AppLogger.printThrowable(e);
        }
    }

    public static class Action implements Parcelable {
        /**
         * Gson reads and writes this field under the JSON key action.
         */
        @SerializedName("action")
        public String actionName;

        public Action(String action){
            actionName=action;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.actionName);
        }

        public Action() {
        }

        /**
         * Reads the single string in the same order writeToParcel wrote it.
         */
        protected Action(Parcel in) {
            this.actionName = in.readString();
        }

        public static final Creator<Action> CREATOR = new Creator<Action>() {
            @Override
            public Action createFromParcel(Parcel source) {
                return new Action(source);
            }

            @Override
            public Action[] newArray(int size) {
                return new Action[size];
            }
        };
    }

    /**
     * One action slot: label is the text shown, and tag is what onActionClick receives.
     */
    public static class ActionConfig implements Parcelable {
        public String label;
        public String tag;

        public ActionConfig(String label, String tag) {
            this.label = label;
            this.tag = tag;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.label);
            dest.writeString(this.tag);
        }

        /**
         * Field order must match writeToParcel: label first, then tag.
         */
        protected ActionConfig(Parcel in) {
            this.label = in.readString();
            this.tag = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ActionConfig> CREATOR = new Creator<ActionConfig>() {
            @Override
            public ActionConfig createFromParcel(Parcel source) {
                return new ActionConfig(source);
            }

            @Override
            public ActionConfig[] newArray(int size) {
                return new ActionConfig[size];
            }
        };
    }

    /**
     * Null when onAttach found no listener or the weak reference has been cleared.
     */
    private ShareActionListener getListener() {
        // 从 WeakReference 中获取监听器
        if (listenerRef == null) return null;
        return listenerRef.get();
    }

    /**
     * workNo is null unless the dialog came from showWorksShare, or from saved state that carries
     * one.
     */
    private void notifyAction(String action) {
        ShareActionListener listener = getListener();
        if (listener == null) return;

        listener.onActionClick(action,workNo);
    }

    private static final String KEY_WORK_NO = "KEY_WORK_NO";
    public static String dataFolderName = "xmdata";
    private static final String KEY_PRODUCT_TYPE = "KEY_PRODUCT_TYPE";

    /**
     * Share SDK callbacks. The listener is checked once before posting and again inside the posted
     * runnable, because the weak reference can clear in between.
     */
    private final UMShareListener umShareListener=new UMShareListener() {
        private void postShareResult(SHARE_MEDIA share_media){
            ShareActionListener listener=getListener();
            if(listener!=null){
                listener.onShareResult(share_media);
            }
        }
        private void postShareCancel(SHARE_MEDIA share_media){
            ShareActionListener listener=getListener();
            if(listener!=null){
                listener.onShareCancel(share_media);
            }
        }
        private void postShareError(SHARE_MEDIA share_media){
            ShareActionListener listener=getListener();
            if(listener!=null){
                listener.onShareError(share_media);
            }
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {
            //分享开始的回调
            AppLogger.logDebug(TAG, "share onStart");
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            AppLogger.logDebug(TAG, "share onResult");
            // A share with a work number is recorded even for MORE, but the host receives no
            // result for MORE.
            if (!TextUtils.isEmpty(workNo)) {
                DataHelper.recordWorksShared(workNo);
            }
            if(getListener() != null && SHARE_MEDIA.MORE != platform){
                // Posted so the host's callback runs on the main thread, whichever thread the SDK
                // calls from.
                handler.post(()->postShareResult(platform));
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            //分享失败的回调
            AppLogger.logErrorWithTrace(TAG, "share onError", t);
            if(getListener() != null){
                handler.post(()->postShareError(platform));
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            //分享取消的回调
            AppLogger.logDebug(TAG, "share onCancel");
            if(getListener() != null){
                handler.post(()->postShareCancel(platform));
            }
        }
    };

    /**
     * Picks two URLs: thumb feeds shareBitmap and cover feeds thumbBitmap. For TYPE_IMAGE, url is
     * the thumb and there is no cover. Otherwise each URL must start with http, in any letter
     * case, and the network must be up; if not, it becomes null.
     */
    private void loadImages() {
        shareBitmap = null;
        thumbBitmap = null;
        String thumb = null;
        String cover = null;

        if (TYPE_IMAGE == shareType) {
            thumb = url;
        } else if (webContent != null) {
            thumb = webContent.thumbUrl;
            cover = webContent.type;
            if (TextUtils.isEmpty(thumb) || !thumb.toLowerCase().startsWith("http") || !BApp.isNetworkAvailable()) {
                thumb = null;
            }
            if (TextUtils.isEmpty(cover) || !cover.toLowerCase().startsWith("http") || !BApp.isNetworkAvailable()) {
                cover = null;
            }
        } else {
            thumb = null;
            cover = null;
        }

        // Images are decoded in RGB_565 at a 1024 by 1024 target and cached in memory and on disk,
        // so a repeat load can come from the cache.
        DisplayImageOptions cacheOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Different URLs mean two loads: thumb fills shareBitmap only, and cover fills
        // thumbBitmap. Equal URLs, or no cover, mean one load that fills both. For example,
        // thumbUrl A with type B starts two loads, while A with A starts one.
        if (cover != null && !cover.equals(thumb)) {
            imageLoading = true;
            ImageLoader.getInstance().loadImage(thumb, new ImageSize(1024, 1024), cacheOptions, new CoverImageListener(false));
            thumbLoading = true;
            ImageLoader.getInstance().loadImage(cover, new ImageSize(1024, 1024), cacheOptions, coverLoadingListener);
        } else {
            imageLoading = true;
            thumbLoading = true;
            ImageLoader.getInstance().loadImage(thumb, new ImageSize(1024, 1024), cacheOptions, new CoverImageListener(true));
        }
    }

    /**
     * Reloads only the cover into thumbBitmap, for the retry in shareTo. With no webContent or no
     * usable cover, thumbBitmap is cleared and thumbLoading is left as it was.
     */
    private void loadThumbnail() {
        if (webContent == null) {
            thumbBitmap = null;
            return;
        }
        // 是否有分享用封面图
        String thumb = webContent.type;
        if (!TextUtils.isEmpty(thumb) && thumb.toLowerCase().startsWith("http") && BApp.isNetworkAvailable()) {
            DisplayImageOptions cacheOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            thumbLoading = true;
            ImageLoader.getInstance().loadImage(thumb, new ImageSize(1024, 1024), cacheOptions, coverLoadingListener);
        } else {
            thumbBitmap = null;
        }
    }

    /**
     * Receives the thumb load. alsoThumb is true when one URL serves both images, so the same
     * bitmap and flag update the thumbnail state too.
     */
    class CoverImageListener implements ImageLoadingListener {
        private final boolean alsoThumb;
        CoverImageListener(boolean both) {
            alsoThumb = both;
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // Every ending callback clears the flag so shareTo stops waiting. On cancel or failure
            // the bitmap stays as loadImages left it.
            imageLoading = false;
            if (alsoThumb) {
                thumbLoading = false;
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            shareBitmap = loadedImage;
            imageLoading = false;
            if (alsoThumb) {
                thumbLoading = false;
                thumbBitmap = loadedImage;
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            imageLoading = false;
            if (alsoThumb) {
                thumbLoading = false;
            }
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
    }

    /**
     * Receives cover loads from loadImages and loadThumbnail, and touches only the thumbnail
     * state.
     */
    private final ImageLoadingListener coverLoadingListener = new ImageLoadingListener(){

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            thumbLoading = false;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            thumbBitmap = loadedImage;
            thumbLoading = false;
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            thumbLoading = false;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
    };
}
