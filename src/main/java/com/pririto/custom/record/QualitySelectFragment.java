/*
 * Shows a dialog where the user picks low, normal or high recording quality, and lets them confirm
 * only once their account allows it. newInstance packs the url, music and initial quality into
 * arguments, and onCreate reads them back. onCreateView inflates the layout, binds the views and
 * preselects a radio button. onViewCreated then fetches the account; its callback fills
 * hasAccount, isVip and remainingTimes and refreshes the count label. Tapping OK either fetches
 * the account, routes a non-VIP user with no uses left to purchase, or sends size and quality
 * levels to the listener. The listener is the host context, attached in onAttach and cleared in
 * onDetach.
 */
package com.pririto.custom.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.util.AppUtils;
import com.pririto.photoprint.R;

public class QualitySelectFragment extends androidx.fragment.app.DialogFragment {

    RadioButton lowQualityRadio;
    RadioButton normalQualityRadio;
    RadioButton highQualityRadio;
    RadioGroup qualityGroup;
    TextView okView;
    TextView qualityText;
    TextView recorderNumberText;
    TextView vipBuyText;
    TextView vipTipText;

    /**
     * These codes travel in the arguments and come back through onConfirm; onCreateView maps any
     * other value, including 0 from missing arguments, to normal.
     */
    public static final int QUALITY_LOW = 20;
    public static final int QUALITY_NORMAL = 30;
    public static final int QUALITY_HIGH = 40;


    /**
     * 最大帧：分辨率 Max Frame size: resolution
     */
    public enum LevelMaxFrameSize {
        /**
         * Only ordinal() of these constants leaves this class, so their order is the contract:
         * LEVEL_480_360 is 0, LEVEL_1280_720 is 1, LEVEL_800_600 is 8.
         */
        LEVEL_480_360, //480 : 360
        LEVEL_1280_720,//1280 : 720
        LEVEL_1920_1080,//1920 : 1080
        LEVEL_320_240,//320 : 240
        LEVEL_400_240,//400 : 240
        LEVEL_432_240,//432 : 240
        LEVEL_480_320,//480 : 320
        LEVEL_800_480,//800 : 480
        LEVEL_800_600,//800 : 600
        LEVEL_854_480,//854 : 480
        LEVEL_1280_768,//1280 : 768
        LEVEL_2048_1152,//2048 : 1152
        LEVEL_2560_1440, // 2560 : 1440

    }

    /**
     * 视频质量级别 video quality level
     */
    public enum LevelVideoQuality {

        /**
         * Sent as ordinal(): LEVEL_HIGH is 4 and LEVEL_VERY_HIGH is 5, so inserting or reordering
         * constants changes the numbers the listener receives.
         */
        LEVEL_SUPER_LOW,     //super low 超低
        LEVEL_VERY_LOW,        //very low 很低
        LEVEL_LOW,            //low 低
        LEVEL_MEDIUN,         //medium 普通
        LEVEL_HIGH,           //high 较高
        LEVEL_VERY_HIGH,       //very high 很高
        LEVEL_SUPER_HIGH;      //super high 超高
    }


    /**
     * Set true only when a non-null account arrives; while false, tapping OK starts another fetch
     * instead of confirming.
     */
    private boolean hasAccount;
    private boolean isVip;
    /**
     * -1 marks an unknown count, which updateRecorderInfo shows as empty text.
     */
    private int remainingTimes = -1;

    private static final String ARG_URL_KEY = "ARG_URL";
    private static final String ARG_MUSIC_KEY = "ARG_MUSIC";
    private static final String ARG_QUALITY_KEY = "ARG_QUALITY";
    private String url;
    private String music;
    private int quality;

    public interface QualitySelectListener {
        void onCancel(String url);

        void onConfirm(String url,
                       String musicFile, int levelMaxFs,
                       int levelQuality, int fps, final int quality);
        void onVipBuy();
    }
    private QualitySelectListener listener;

    /**
     * Keeps onViewCreated and repeated OK taps from starting overlapping account requests; both
     * callbacks reset it.
     */
    private boolean requestingAccount;

    private void requestAccount() {
        if (requestingAccount) return;

        requestingAccount = true;

        AccountManager.getInstance().requestAccount(new AccountManager.AccountListener() {
            @Override
            public void onError() {
                requestingAccount = false;
                // Passing null makes showToast fall back to its default error text.
                showToast(null);
            }

            @Override
            public void onSuccess3(Account account) {
                requestingAccount = false;

                // A null account leaves hasAccount false, so the next OK tap retries the fetch.
                if (account != null) {
                    hasAccount = true;
                    remainingTimes = account.getFreeCount();
                    isVip = account.isVip();
                }
                updateRecorderInfo();
            }
        });
    }

    private void confirmSelection() {
        // Without an account the tap only starts the fetch; the user must tap OK again after it
        // returns.
        if (!hasAccount) {
            requestAccount();
            return;
        }
        // For example, a non-VIP account with a free count of 0 dismisses the dialog and goes to
        // purchase; VIP accounts skip the count check entirely.
        if (!isVip && remainingTimes <= 0) {
            dismiss();
            if (listener != null) {
                listener.onVipBuy();
            }
            return;
        }
        // The dialog closes before the listener is called; with no listener the choice is simply
        // dropped.
        dismiss();
        if (listener != null) {
            int sizeLevel;
            int qualityLevel;
            // The frame rate is 15 for every level; only size and quality vary.
            int fps = 15;
            // Low gives quality 20, size 0, level 4; normal gives 30, size 8, level 5; high gives
            // 40, size 1, level 5. The quality field is overwritten with the chosen code.
            if (highQualityRadio.isChecked()) {
                quality = QUALITY_HIGH;
                sizeLevel = LevelMaxFrameSize.LEVEL_1280_720.ordinal();
                qualityLevel = LevelVideoQuality.LEVEL_VERY_HIGH.ordinal();
            } else if (normalQualityRadio.isChecked()){
                quality = QUALITY_NORMAL;
                sizeLevel = LevelMaxFrameSize.LEVEL_800_600.ordinal();
                qualityLevel = LevelVideoQuality.LEVEL_VERY_HIGH.ordinal();
            } else {
                quality = QUALITY_LOW;
                sizeLevel = LevelMaxFrameSize.LEVEL_480_360.ordinal();
                qualityLevel = LevelVideoQuality.LEVEL_HIGH.ordinal();
            }
            listener.onConfirm(url, music, sizeLevel, qualityLevel, fps, quality);
        }
    }

    private void bindViews(View view) {

        lowQualityRadio = (RadioButton) view.findViewById(R.id.radio_low);
        normalQualityRadio = (RadioButton) view.findViewById(R.id.radio_normal);
        highQualityRadio = (RadioButton) view.findViewById(R.id.radio_high);

        qualityGroup = (RadioGroup) view.findViewById(R.id.radio_layout);

        okView = (TextView) view.findViewById(R.id.txt_select_ok);
        qualityText = (TextView) view.findViewById(R.id.txt_select_quality);

        recorderNumberText = (TextView) view.findViewById(R.id.recorderNumberView);
        vipBuyText = (TextView) view.findViewById(R.id.vipBuyView);
        vipTipText = (TextView) view.findViewById(R.id.vipTipView);

        // The click handlers on these views all pass into onOptionClick, which acts by view id.
        view.findViewById(R.id.txt_select_cancel).setOnClickListener(v -> onOptionClick(v));
        okView.setOnClickListener(v -> onOptionClick(v));
        recorderNumberText.setOnClickListener(v -> onOptionClick(v));
        vipBuyText.setOnClickListener(v -> onOptionClick(v));
    }

    /**
     * 新建一个传入变量的实例
     *
     * @return 返回它的对象
     */
    public static QualitySelectFragment newInstance(String param1, String param2,
                                                    int quality) {
        // The Bundle capacity is only a size hint; three entries are stored.
        QualitySelectFragment fragment = new QualitySelectFragment();
        Bundle args = new Bundle(4);
        args.putString(ARG_URL_KEY, param1);
        args.putString(ARG_MUSIC_KEY, param2);
        args.putInt(ARG_QUALITY_KEY, quality);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so all inputs must
     * come through the arguments set in newInstance.
     */
    public QualitySelectFragment() {
    }

    /**
     * Handles clicks from the cancel, OK and purchase views.
     */
    private void onOptionClick(View v) {
        int id = v.getId();
        if (id == R.id.txt_select_cancel) {
            dismiss();
            if (listener != null) {
                listener.onCancel(url);
            }
        } else if (id == R.id.txt_select_ok) {
            confirmSelection();
        } else if (id == R.id.vipBuyView) {
            dismiss();
            if (listener != null) {
                listener.onVipBuy();
            }
        }
    }

    /**
     * Chooses the performance hint from the checked radio; when neither high nor normal is
     * checked, it uses the low text.
     */
    private void updateQualityText() {
        String qualityContent;

        if (highQualityRadio.isChecked())
        {
            qualityContent = "手机性能要求较高";
        }
        else if (normalQualityRadio.isChecked())
        {
            qualityContent = "手机性能要求适中（推荐）";
        }
        else
        {
            qualityContent = "手机性能要求较低";
        }

        qualityText.setText(qualityContent);
    }

    private void updateRecorderInfo()
    {
        // The account callback can arrive before bindViews has run, and then there are no views to
        // update yet.
        if (recorderNumberText == null)
        {
            return;
        }

        // VIP hides the count and purchase link and shows the tip; the non-VIP branch changes only
        // the count text and leaves visibility as the layout set it.
        if (isVip)
        {
            recorderNumberText.setVisibility(View.GONE);
            vipBuyText.setVisibility(View.GONE);
            vipTipText.setVisibility(View.VISIBLE);
        }
        else
        {
            if (remainingTimes>=0)
            {
                // With a count of 3 the label reads the prefix followed by 3.
                recorderNumberText.setText("剩余次数: " + remainingTimes);
            }
            else
            {
                recorderNumberText.setText("");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Logs an analytics event each time the host activity is created.
        AppConstants.AnalyticsEvents.onEvent(getContext(), "recorder_clicked");

        updateRecorderInfo();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves listener null, so cancel, confirm
        // and purchase only dismiss the dialog.
        if (context instanceof QualitySelectListener) {
            listener = (QualitySelectListener) context;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, url and music stay null and quality stays 0.
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL_KEY);
            music = getArguments().getString(ARG_MUSIC_KEY);
            quality = getArguments().getInt(ARG_QUALITY_KEY);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.dialogNoTitleNoFrame);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_select_video_quality, container, false);

        bindViews(view);

        // A code of 0 or any unknown code falls to the default and checks normal.
        switch (quality)
        {
            case QUALITY_LOW:
                lowQualityRadio.setChecked(true);
                break;
            case QUALITY_HIGH:
                highQualityRadio.setChecked(true);
                break;
            case QUALITY_NORMAL:
            default:
                normalQualityRadio.setChecked(true);
        }

        // Html.fromHtml renders the purchase link as underlined red text.
        vipBuyText.setText(Html.fromHtml("无限次下载视频 <u><font color='#FF0000'>开通会员</font></u>"));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that a late click cannot call back into a detached activity.
        listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The account is fetched only once the views exist, so the callback's updateRecorderInfo
        // has labels to fill.
        requestAccount();
    }

    public void showToast(String msg) {
        if (TextUtils.isEmpty(msg)) {
            msg = "出错了!";
        }

        final Activity host=getActivity();
        // No toast is shown when the host is gone or finishing; isDestroyed is checked only when
        // AppUtils.hasJellyBeanMr1() returns true.
        if (host== null|| host.isFinishing()||(AppUtils.hasJellyBeanMr1()&&host.isDestroyed())) return;
        Toast.makeText(host, msg, Toast.LENGTH_SHORT).show();
    }
}
