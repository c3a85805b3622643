/*
 * Stores one-shot tip flags, agreement flags, counters and server-given limits in a
 * SharedPreferences store, and shows a highlight guide over a view once per key. Most tips are
 * versioned: a mark method writes the tip's code under its key, and a check returns true while the
 * stored int (0 when absent) is below that code, so raising a code makes the tip show again.
 * Static helpers take the store as an argument, while instance methods use the store given to the
 * singleton through setPreferences. showGuideIfNotShown posts a task that builds a guide from a
 * TipViewFactory and a TipGuideListener, and the listener writes the key's code once the guide is
 * shown.
 */
package com.pririto.custom.define;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.blog.www.guideview.Component;
import com.blog.www.guideview.Guide;
import com.blog.www.guideview.GuideBuilder;
import com.pririto.photoprint.R;

public class TipPreferences {

    /**
     * Returns the one shared instance, creating it under SYNC_LOCK; the second null check inside
     * the lock stops two threads that both saw null outside it from each creating an instance.
     */
    public static TipPreferences getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (SYNC_LOCK) {
            if (instance == null) {
                instance = new TipPreferences();
            }
            return instance;
        }
    }

    private static final Object SYNC_LOCK = new Object();
    private static TipPreferences instance;

    private static final int MOBSDK_AGREEMENT_CODE = 1;
    private static final String MOBSDK_AGREEMENT_KEY = "MOBSDK_AGREEMENT";

    private static final int REQ_PERMISSION_CODE = 1;
    private static final String REQ_PERMISSION_KEY = "REQ_PERMISSION";

    private static final int APP_AGREEMENT_CODE = 1;
    private static final String APP_AGREEMENT_KEY = "APP_AGREEMENT";

    /**
     * Public key/code pairs like this one are meant for the showGuide helpers; with code 2, a user
     * who had stored 1 for this key passes the check 1 < 2 and sees the guide again.
     */
    public static final int GUIDE_BOOK_VERSION_CODE = 2;
    public static final String GUIDE_BOOK_VERSION_KEY = "GUIDE_BOOK_VERSION";

    public static final String GUIDE_LOMO_CREATE_PREVIEW_VERSION_KEY = "GUIDE_LOMO_CREATE_PREVIEW_VERSION";
    public static final int GUIDE_LOMO_CREATE_PREVIEW_VERSION_CODE = 1;

    public static final int BOOK_TIP_VERSION_CODE = 1;
    public static final String BOOK_TIP_VERSION_KEY = "BOOK_TIP_VERSION";

    public static final int BOOK_TIP_QUICK_CREATE_VERSION_CODE = 1;
    public static final String BOOK_TIP_QUICK_CREATE_VERSION_KEY = "BOOK_TIP_QUICK_CREATE_VERSION";

    public static final int SIMILAR_EDIT_TIP_VERSION_CODE = 1;
    public static final String SIMILAR_EDIT_TIP_VERSION_KEY = "SIMILAR_EDIT_TIP_VERSION";

    public static final int EDIT_BOOK_TIP_VERSION_CODE = 1;
    public static final String EDIT_BOOK_TIP_VERSION_KEY = "EDIT_BOOK_TIP_VERSION";

    public static final int EDIT_LOMO_TIP_VERSION_CODE = 1;
    public static final String EDIT_LOMO_TIP_VERSION_KEY = "EDIT_LOMO_TIP_VERSION";

    public static final int EDIT_COLLAGE_TIP_VERSION_CODE = 1;
    public static final String EDIT_COLLAGE_TIP_VERSION_KEY = "EDIT_COLLAGE_TIP_VERSION";

    public static final int PRINT_TIP_VERSION_CODE = 1;
    public static final String PRINT_TIP_VERSION_KEY = "PRINT_TIP_VERSION";

    public static final int GUIDE_PRINT_PREVIEW_VERSION_CODE = 1;
    public static final String GUIDE_PRINT_PREVIEW_VERSION_KEY = "GUIDE_PRINT_PREVIEW_VERSION";

    public static final String IS_NOTIFY_ENABLE_KEY = "IS_NOTIFY_ENABLE";
    public static final String IS_NOTIFY_VIBRATE_ENABLE_KEY = "IS_NOTIFY_VIBRATE_ENABLE";
    public static final String IS_NOTIFY_SOUND_ENABLE_KEY = "IS_NOTIFY_SOUND_ENABLE";
    public static final String IS_NO_WIFI_ENABLE_KEY = "is_no_wifi_enable";

    public static final int NO_WIFI_CODE = 1;

    public static final String RECORDER_QUALITY_VALUE_KEY = "RECORDER_QUALITY_VALUE";

    // 可配置信息代表版本
    public static final String SETTING_CONFIG_VERSION_KEY = "SETTING_CONFIG_VERSION";
    public static final int SETTING_CONFIG_VERSION_CODE = 1;

    // 引导添加标签版本
    private static final String GUIDE_CARD_EDIT_LABEL_TIP_VERSION_KEY = "GUIDE_CARD_EDIT_LABEL_TIP_VERSION";
    private static final int GUIDE_CARD_EDIT_LABEL_TIP_VERSION_CODE = 1;

    // 是否需要重新登录
    public static final String SETTING_RE_LOGIN_KEY = "SETTING_RE_LOGIN";

    public static final String ARTICLE_SECTION_MAX_COUNT_KEY = "setting_article_section_max_count";

    public static final String ARTICLE_SECTION_MAX_VIP_COUNT_KEY = "setting_article_section_max_vip_count";

    public static final String MV_IMAGE_MAX_COUNT_KEY = "SETTING_MV_IMAGE_MAX_COUNT";

    public static final String MV_IMAGE_MAX_VIP_COUNT_KEY = "SETTING_MV_IMAGE_MAX_VIP_COUNT";

    public static final String LAST_INSTALL_VERSION_KEY = "LAST_INSTALL_VERSION";

    private static final String ADDRESS_COUNT_KEY = "AddressCount";
    public static final String PUSH_REG_ID_KEY = "PUSH_REG_ID";
    private static final String TIP_NEW_CART_MESSAGE_KEY = "TIP_NEW_CART_MESSAGE";
    private static final String TIP_NEW_ORDER_MESSAGE_KEY = "TIP_NEW_ORDER_MESSAGE";
    private static final String TIP_NEW_WALLET_MESSAGE_KEY = "TIP_NEW_WALLET_MESSAGE";
    private static final String TEXT_ALBUM_SORT_TIP_VERSION_KEY = "TEXT_ALBUM_SORT_TIP_VERSION";
    private static final int TEXT_ALBUM_SORT_TIP_VERSION_CODE = 1;

    private static final String SEND_RECORDER_SUCCESS_KEY = "SEND_RECORDER_SUCCESS";
    private static final String SEND_RECORDER_INFO_KEY = "SEND_RECORDER_INFO";

    private static final String SEND_RECORDER_INFO_IMAGE_KEY = "SEND_RECORDER_INFO_IMAGE";

    public static final String ARTICLE_EDIT_TIP_VERSION_KEY = "ARTICLE_EDIT_TIP_VERSION";
    public static final int ARTICLE_EDIT_TIP_VERSION_CODE = 1;

    public static final String ARTICLE_TEMPLATE_CHANGED_TIP_VERSION_KEY = "ARTICLE_TEMPLATE_CHANGED_TIP_VERSION";
    public static final int ARTICLE_TEMPLATE_CHANGED_TIP_VERSION_CODE = 1;

    public static final String ALBUM_EDIT_TIP_VERSION_KEY = "ALBUM_EDIT_TIP_VERSION";
    public static final int ALBUM_EDIT_TIP_VERSION_CODE = 1;

    // 照片贺卡回形针创建
    private static final String ECARD_CREATE_TIP_VERSION_KEY = "ECARD_CREATE_TIP_VERSION";
    private static final int ECARD_CREATE_TIP_VERSION_CODE = 1;

    // 推广提示
    private static final String PROMOTION_TIP_VERSION_KEY = "PROMOTION_TIP_VERSION";
    private static final int PROMOTION_TIP_VERSION_CODE = 1;

    // 个人信息已加载
    private static final String ACCOUNT_INFO_LOADED_KEY = "ACCOUNT_INFO_LOADED";

    // 照片贺卡排序提示
    private static final String ECARD_IMAGE_SORT_TIP_VERSION_KEY = "ECARD_IMAGE_SORT_TIP_VERSION";
    private static final int ECARD_IMAGE_SORT_TIP_VERSION_CODE = 1;

    // 石头网页创建回形针提示
    private static final String WEB_CREATE_TIP_VERSION_KEY = "WEB_CREATE_TIP_VERSION";
    private static final int WEB_CREATE_TIP_VERSION_CODE = 1;

    // 石头网页照片排序提示
    private static final String WEB_IMAGE_SORT_TIP_VERSION_KEY = "WEB_IMAGE_SORT_TIP_VERSION";
    private static final int WEB_IMAGE_SORT_TIP_VERSION_CODE = 1;

    // 创建页文章检测绑定微信提示代表版本
    private static final String CHECK_BIND_WECHAT_KEY = "CHECK_BIND_WECHAT";
    private static final int CHECK_BIND_WECHAT_CODE = 1;

    public static final String CREATE_TEXT_ALBUM_TIP_VERSION_KEY = "CREATE_TEXT_ALBUM_TIP_VERSION";
    public static final int CREATE_TEXT_ALBUM_TIP_VERSION_CODE = 1;

    public static final String CREATE_MV_ALBUM_TIP_VERSION_KEY = "CREATE_MV_ALBUM_TIP_VERSION";
    public static final int CREATE_MV_ALBUM_TIP_VERSION_CODE = 1;

    public static final String CREATE_ALBUM_TIP_VERSION_KEY = "CREATE_ALBUM_TIP_VERSION";
    public static final int CREATE_ALBUM_TIP_VERSION_CODE = 1;

    public static final String CREATE_ARTICLE_TIP_VERSION_KEY = "CREATE_ARTICLE_TIP_VERSION";
    public static final int CREATE_ARTICLE_TIP_VERSION_CODE = 1;

    public static final String CREATE_COLLAGE_TIP_VERSION_KEY = "CREATE_COLLAGE_TIP_VERSION";
    public static final int CREATE_COLLAGE_TIP_VERSION_CODE = 1;

    public static final String CREATE_POLAROID_TIP_VERSION_KEY = "CREATE_POLAROID_TIP_VERSION";
    public static final int CREATE_POLAROID_TIP_VERSION_CODE = 1;

    public static final String CREATE_BOOK_TIP_VERSION_KEY = "CREATE_BOOK_TIP_VERSION";
    public static final int CREATE_BOOK_TIP_VERSION_CODE = 1;

    public static final String CREATE_CARD_TIP_VERSION_KEY = "CREATE_CARD_TIP_VERSION";
    public static final int CREATE_CARD_TIP_VERSION_CODE = 1;

    public static final String CREATE_WECHAT_BOOK_TIP_VERSION_KEY = "CREATE_WECHAT_BOOK_TIP_VERSION";
    public static final int CREATE_WECHAT_BOOK_TIP_VERSION_CODE = 1;

    /**
     * Null until setPreferences runs; most instance methods return a default or do nothing while
     * it is null.
     */
    private SharedPreferences preferences;

    private TipPreferences() {
    }

    /**
     * 获取成功发送到封面的次数
     */
    public static int getRecorderSuccessCount(@NonNull SharedPreferences preferences) {
        // Reads 0 when nothing has been recorded yet.
        return preferences.getInt(SEND_RECORDER_SUCCESS_KEY, 0);
    }

    /**
     * 记录成功发送到封面的次数
     */
    public static void incrementRecorderSuccessCount(@NonNull SharedPreferences preferences) {
        // Reads the current value and writes count + 1 back with an asynchronous apply.
        int count = getRecorderSuccessCount(preferences);
        preferences.edit().putInt(SEND_RECORDER_SUCCESS_KEY, count + 1).apply();
    }

    /**
     * 成功发送到封面的次数-1
     */
    public static void decrementRecorderSuccessCount(@NonNull SharedPreferences preferences) {
        int count = getRecorderSuccessCount(preferences);
        // Clamps at zero: a stored 0 is written back as 0, never as -1.
        preferences.edit().putInt(SEND_RECORDER_SUCCESS_KEY, count > 0 ? count - 1 : 0).apply();
    }

    /**
     * 判断用户是否是首次发送到封面，或者发送到封面已超过一周时间
     */
    public static boolean isRecorderInfoExpired(@NonNull SharedPreferences preferences) {
        long recordTime = preferences.getLong(SEND_RECORDER_INFO_KEY, 0);
        // Times are in seconds, and 60 * 60 * 24 * 7 = 604800 is one week. An absent key reads 0,
        // and any current time is past 604800, so the first call returns true. After a record at
        // T, it returns true again once now exceeds T + 604800.
        return (recordTime + 60 * 60 * 24 * 7) < (System.currentTimeMillis() / 1000);
    }

    public static void recordSendRecorderInfoTime(@NonNull SharedPreferences preferences) {
        // Stores seconds rather than milliseconds so the value matches the unit used by
        // isRecorderInfoExpired.
        preferences.edit().putLong(SEND_RECORDER_INFO_KEY, System.currentTimeMillis() / 1000).apply();
    }

    public static boolean isRecorderInfoImageExpired(@NonNull SharedPreferences preferences) {
        // Same one-week rule as isRecorderInfoExpired, but on its own key, so the two expiry times
        // are tracked separately.
        long recordTime = preferences.getLong(SEND_RECORDER_INFO_IMAGE_KEY, 0);
        return (recordTime + 60 * 60 * 24 * 7) < (System.currentTimeMillis() / 1000);
    }

    public static void recordSendRecorderInfoImageTime(@NonNull SharedPreferences preferences) {
        preferences.edit().putLong(SEND_RECORDER_INFO_IMAGE_KEY, System.currentTimeMillis() / 1000).apply();
    }

    /**
     * 标记引导添加标签提示显示
     */
    public static void markCardEditLabelTipShown(@NonNull SharedPreferences preferences) {
        // Writes the current code; once it is stored, shouldShowCardEditLabelTip returns false
        // until the code constant is raised.
        preferences.edit().putInt(GUIDE_CARD_EDIT_LABEL_TIP_VERSION_KEY, GUIDE_CARD_EDIT_LABEL_TIP_VERSION_CODE).apply();
    }

    /**
     * 是否需要显示引导添加标签提示
     */
    public static boolean shouldShowCardEditLabelTip(@NonNull SharedPreferences preferences) {
        int version = preferences.getInt(GUIDE_CARD_EDIT_LABEL_TIP_VERSION_KEY, 0);
        // Example: with nothing stored, 0 < 1 gives true; after markCardEditLabelTipShown stores
        // 1, 1 < 1 gives false.
        return version < GUIDE_CARD_EDIT_LABEL_TIP_VERSION_CODE;
    }

    /**
     * 标记创建页文章提示显示
     */
    public static void markCreateArticleTipShown(@NonNull SharedPreferences preferences) {
        preferences.edit().putInt(CREATE_ARTICLE_TIP_VERSION_KEY, CREATE_ARTICLE_TIP_VERSION_CODE).apply();
    }

    /**
     * 是否需要显示创建页文章提示
     */
    public static boolean shouldShowCreateArticleTip(SharedPreferences preferences) {
        // A null store gives false, so no tip is shown instead of a call on null.
        if (preferences == null) {
            return false;
        }

        int version = preferences.getInt(CREATE_ARTICLE_TIP_VERSION_KEY, 0);
        return version < CREATE_ARTICLE_TIP_VERSION_CODE;
    }

    /**
     * 标记照片贺卡回形针创建提示显示
     */
    public static void markEcardCreateTipShown(@NonNull SharedPreferences preferences) {
        preferences.edit().putInt(ECARD_CREATE_TIP_VERSION_KEY, ECARD_CREATE_TIP_VERSION_CODE).apply();
    }

    /**
     * 是否需要显示照片贺卡回形针创建提示
     */
    public static boolean shouldShowEcardCreateTip(SharedPreferences preferences) {
        if (preferences == null) {
            return false;
        }

        int version = preferences.getInt(ECARD_CREATE_TIP_VERSION_KEY, 0);
        return version < ECARD_CREATE_TIP_VERSION_CODE;
    }

    /**
     * 标记推广提示显示
     */
    public static void setPromotionTipShown(@NonNull SharedPreferences preferences) {
        preferences.edit().putInt(PROMOTION_TIP_VERSION_KEY, PROMOTION_TIP_VERSION_CODE).apply();
    }

    /**
     * 是否需要显示推广提示
     */
    public static boolean needShowPromotionTip(SharedPreferences preferences) {
        if (preferences == null) {
            return false;
        }
        // Same versioned check as the other tips, written in one expression.
        return preferences.getInt(PROMOTION_TIP_VERSION_KEY, 0) < PROMOTION_TIP_VERSION_CODE;
    }

    /**
     * 标记个人信息已加载
     */
    public static void setAccountInfoLoaded(@NonNull SharedPreferences preferences) {
        preferences.edit().putBoolean(ACCOUNT_INFO_LOADED_KEY, true).apply();
    }

    /**
     * 是否需要加载个人信息(加载成功前为true)
     */
    public static boolean needLoadAccountInfo(SharedPreferences preferences) {
        // True only when a store is present and the loaded flag has not yet been set; a null store
        // gives false, so no load is requested.
        return preferences != null && !preferences.getBoolean(ACCOUNT_INFO_LOADED_KEY, false);
    }

    /**
     * 重置成功发送到封面的次数
     */
    public static void resetSendStatus(@NonNull SharedPreferences preferences) {
        // Sets the count straight to 0, unlike decrementRecorderSuccessCount, which lowers it by
        // one.
        preferences.edit().putInt(SEND_RECORDER_SUCCESS_KEY, 0).apply();
    }

    /**
     * 标记照片贺卡排序提示显示
     */
    public static void markEcardImageSortTipShown(@NonNull SharedPreferences preferences) {
        preferences.edit().putInt(ECARD_IMAGE_SORT_TIP_VERSION_KEY, ECARD_IMAGE_SORT_TIP_VERSION_CODE).apply();
    }

    /**
     * 是否需要显示照片贺卡排序提示
     */
    public static boolean shouldShowEcardImageSortTip(SharedPreferences preferences) {
        if (preferences == null) {
            return false;
        }

        int version = preferences.getInt(ECARD_IMAGE_SORT_TIP_VERSION_KEY, 0);
        return version < ECARD_IMAGE_SORT_TIP_VERSION_CODE;
    }

    /**
     * 标记石头网页回形针显示
     */
    public static void markWebCreateTipShown(@NonNull SharedPreferences preferences) {
        preferences.edit().putInt(WEB_CREATE_TIP_VERSION_KEY, WEB_CREATE_TIP_VERSION_CODE).apply();
    }

    /**
     * 是否需要显示石头网页回形针提示
     */
    public static boolean shouldShowWebCreateTip(SharedPreferences preferences) {
        if (preferences == null) {
            return false;
        }

        int version = preferences.getInt(WEB_CREATE_TIP_VERSION_KEY, 0);
        return version < WEB_CREATE_TIP_VERSION_CODE;
    }

    /**
     * 标记石头网页照片排序提示显示
     */
    public static void markWebImageSortTipShown(@NonNull SharedPreferences preferences) {
        preferences.edit().putInt(WEB_IMAGE_SORT_TIP_VERSION_KEY, WEB_IMAGE_SORT_TIP_VERSION_CODE).apply();
    }

    /**
     * 是否需要显示石头网页照片排序提示
     */
    public static boolean shouldShowWebImageSortTip(SharedPreferences preferences) {
        if (preferences == null) {
            return false;
        }

        int version = preferences.getInt(WEB_IMAGE_SORT_TIP_VERSION_KEY, 0);
        return version < WEB_IMAGE_SORT_TIP_VERSION_CODE;
    }

    /**
     * 标记创建页文章检测绑定微信提示显示
     */
    public static void markBindWechatTipShown(@NonNull SharedPreferences preferences) {
        preferences.edit().putInt(CHECK_BIND_WECHAT_KEY, CHECK_BIND_WECHAT_CODE).apply();
    }

    /**
     * 是否需要显示检测石头绑定微信
     */
    public static boolean shouldShowBindWechatTip(SharedPreferences preferences) {
        if (preferences == null) {
            return false;
        }

        int version = preferences.getInt(CHECK_BIND_WECHAT_KEY, 0);
        return version < CHECK_BIND_WECHAT_CODE;
    }

    public boolean needsMobsdkAgreement() {
        // A null store gives true, so the agreement counts as needed until a store is set and
        // holds a value at least MOBSDK_AGREEMENT_CODE.
        return preferences != null ? preferences.getInt(MOBSDK_AGREEMENT_KEY,0)<MOBSDK_AGREEMENT_CODE : true;
    }
    public boolean needsRequestPermission() {
        // Same rule as needsMobsdkAgreement, on the permission key.
        return preferences != null ? preferences.getInt(REQ_PERMISSION_KEY,0)<REQ_PERMISSION_CODE : true;
    }

    /**
     * Returns true again after setAppAgreement(false) stores 0, since 0 < APP_AGREEMENT_CODE.
     */
    public boolean needsAppAgreement() {
        return preferences != null ? preferences.getInt(APP_AGREEMENT_KEY,0)<APP_AGREEMENT_CODE : true;
    }

    public void setArticleSectionMaxCounts(int maxCount, int maxVipCount) {
        if(preferences != null){
            // Both limits go through one editor, so they are applied together in one write.
            preferences.edit().putInt(ARTICLE_SECTION_MAX_COUNT_KEY,maxCount).putInt(ARTICLE_SECTION_MAX_VIP_COUNT_KEY,maxVipCount).apply();
        }
    }

    public void setMvImageMaxCounts(int maxCount, int maxVipCount) {
        if(preferences != null){
            // Both limits are written in one apply, as in setArticleSectionMaxCounts.
            preferences.edit().putInt(MV_IMAGE_MAX_COUNT_KEY,maxCount).putInt(MV_IMAGE_MAX_VIP_COUNT_KEY,maxVipCount).apply();
        }
    }

    public void markTextAlbumSortTipShown() {
        // Does nothing when no store is set, so the tip is not recorded and may show again later.
        if (preferences == null) {
            return;
        }

        preferences.edit().putInt(TEXT_ALBUM_SORT_TIP_VERSION_KEY, TEXT_ALBUM_SORT_TIP_VERSION_CODE).apply();
    }
    public boolean shouldShowTextAlbumSortTip() {
        // Returns false when no store is set, so the tip stays hidden rather than being shown with
        // no way to record it.
        if (preferences == null) {
            return false;
        }

        int version = preferences.getInt(TEXT_ALBUM_SORT_TIP_VERSION_KEY, 0);

        return version < TEXT_ALBUM_SORT_TIP_VERSION_CODE;
    }

    /**
     * Supplies the tip image layout and fixed numbers to the guide library. The right-side variant
     * differs only in its image and in the values of getXOffset() and getFitPosition().
     */
    private static class TipViewFactory implements Component {

        TipViewFactory(boolean rightSide) {
            this.mRightSide = rightSide;
        }

        /**
         * 创建提示图片的布局
         */
        @Override
        public View getView(LayoutInflater inflater) {
            // Wraps a single ImageView in a vertical LinearLayout that fills the width and wraps
            // its height, built from the inflater's context.
            LinearLayout ll = new LinearLayout(inflater.getContext());
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(param);
            ImageView imageView = new ImageView(inflater.getContext());
            // mRightSide picks between the two tip images, and also changes what getXOffset() and
            // getFitPosition() return below.
            imageView.setImageResource(mRightSide?R.drawable.guide_create_tip_right:R.drawable.guide_create_tip);
            ll.removeAllViews();
            ll.addView(imageView);
            return ll;
        }

        @Override
        public int getAnchor() {
            return Component.ANCHOR_TOP;
        }

        @Override
        public int getXOffset() {
            return mRightSide?-30:0;
        }

        @Override
        public int getYOffset() {
            return -20;
        }

        @Override
        public int getFitPosition() {
            return mRightSide? Component.FIT_END:Component.FIT_CENTER;
        }

        boolean mRightSide;
    }

    /**
     * Passed to the GuideBuilder so that a guide marks its key as shown the moment it appears,
     * then passes both callbacks on to the caller's listener, which may be null.
     */
    private static class TipGuideListener implements GuideBuilder.OnVisibilityChangedListener {

        TipGuideListener(SharedPreferences preferences, String key, int code, GuideBuilder.OnVisibilityChangedListener listener){
            this.preferences=preferences;
            this.key=key;
            this.code=code;
            this.listener=listener;
        }
        /**
         * 消失回调
         */
        @Override
        public void onDismiss() {
            // Dismissal writes nothing; the key was already stored in onShown.
            if(null!=listener) {
                listener.onDismiss();
            }
        }

        /**
         * 显示回调
         */
        @Override
        public void onShown() {
            // The code is stored before the caller's onShown runs. A guide that is shown and then
            // dismissed in any way counts as seen.
            preferences.edit().putInt(key, code).apply();
            if(null!=listener) {
                listener.onShown();
            }
        }

        final SharedPreferences preferences;
        final String key;
        final int code;
        final GuideBuilder.OnVisibilityChangedListener listener;
    }
    /**
     * Must be called before the instance methods. Those without a null check (setTipNew*, hasNew*
     * and isNoWifiEnabled) need the store to be set.
     */
    public void setPreferences(@NonNull SharedPreferences preferences) {
        this.preferences=preferences;
    }

    public void setAddressCount(int addressCount) {
        if(preferences != null){
            preferences.edit().putInt(ADDRESS_COUNT_KEY,addressCount).apply();
        }
    }

    public int getAddressCount() {
        // Returns 0 both when nothing is stored and when no store is set.
        return preferences != null ? preferences.getInt(ADDRESS_COUNT_KEY,0) : 0;
    }

    public void setPushRegId(String regId){
        if(preferences != null){
            preferences.edit().putString(PUSH_REG_ID_KEY,regId).apply();
        }
    }

    public void setTipNewCartMessage(boolean hasNewMessage) {
        preferences.edit().putBoolean(TIP_NEW_CART_MESSAGE_KEY, hasNewMessage).apply();
    }

    public void setTipNewOrderMessage(boolean hasNewMessage) {
        preferences.edit().putBoolean(TIP_NEW_ORDER_MESSAGE_KEY, hasNewMessage).apply();
    }

    public void setTipNewWalletMessage(boolean hasNewMessage) {
        preferences.edit().putBoolean(TIP_NEW_WALLET_MESSAGE_KEY, hasNewMessage).apply();
    }

    public String getPushRegId() {
        // Returns null when no id was saved or when no store is set.
        return preferences != null ? preferences.getString(PUSH_REG_ID_KEY, null) : null;
    }

    public @NonNull
    Pair<Integer, Integer> getArticleSectionMaxCounts() {
        // Absent keys give (100, 0), while a missing store gives (0, 0). So the plain limit falls
        // back to 100 only when a store exists.
        return preferences != null ? new Pair<>(preferences.getInt(ARTICLE_SECTION_MAX_COUNT_KEY, 100),preferences.getInt(ARTICLE_SECTION_MAX_VIP_COUNT_KEY,0)) : new Pair<>(0,0);
    }

    public @NonNull
    Pair<Integer, Integer> getMvImageMaxCounts() {
        // Same pattern as getArticleSectionMaxCounts, with 50 as the default plain limit.
        return preferences != null ? new Pair<>(preferences.getInt(MV_IMAGE_MAX_COUNT_KEY, 50),preferences.getInt(MV_IMAGE_MAX_VIP_COUNT_KEY,0)) : new Pair<>(0,0);
    }

    public boolean hasNewCartMessage() {
        return preferences.getBoolean(TIP_NEW_CART_MESSAGE_KEY, false);
    }

    public boolean hasNewOrderMessage() {
        return preferences.getBoolean(TIP_NEW_ORDER_MESSAGE_KEY, false);
    }

    public boolean hasNewWalletMessage() {
        return preferences.getBoolean(TIP_NEW_WALLET_MESSAGE_KEY, false);
    }

    public boolean isNotifyEnabled() {
        // Notifications count as enabled when no store is set, and also when the key was never
        // written.
        if (preferences == null) {
            return true;
        }
        return preferences.getBoolean(IS_NOTIFY_ENABLE_KEY, true);
    }

    public boolean isNoWifiEnabled() {
        // Defaults to true when the key was never written.
        return preferences.getBoolean(IS_NO_WIFI_ENABLE_KEY, true);
    }

    public void setAppAgreement(boolean appAgreement) {
        if(preferences!=null) {
            // Uses commit, which writes synchronously, unlike the apply calls elsewhere. Passing
            // false stores 0, which makes needsAppAgreement return true again.
            preferences.edit().putInt(APP_AGREEMENT_KEY, appAgreement?APP_AGREEMENT_CODE:0).commit();
        }
    }

    public void setMobsdkAgreement() {
        if(preferences!=null) {
            preferences.edit().putInt(MOBSDK_AGREEMENT_KEY, MOBSDK_AGREEMENT_CODE).apply();
        }
    }

    public void setRequestPermission() {
        if(preferences!=null) {
            preferences.edit().putInt(REQ_PERMISSION_KEY, REQ_PERMISSION_CODE).apply();
        }
    }

    public static void showGuideWithSpacing(Activity activity, final SharedPreferences preferences, View targetView, String key, int code, int spacing) {
        // These checks repeat the ones in showGuideIfNotShown, so a call with any null argument or
        // an empty key returns with nothing posted.
        if(null==activity||null==preferences||null==targetView||TextUtils.isEmpty(key)) {
            return;
        }

        // Passes no listener and the left (centered) tip variant.
        showGuideIfNotShown(activity, preferences, targetView, key, code, spacing, null, false);

    }

    public static void showGuideDefaultSpacing(Activity activity, final SharedPreferences preferences, View targetView, String key, int code) {
        if(null==activity||null==preferences||null==targetView||TextUtils.isEmpty(key)) {
            return;
        }

        // Uses the space_3 dimension resource, in pixels, as the highlight padding around the
        // target.
        int spacing = activity.getResources().getDimensionPixelSize(R.dimen.space_3);
        showGuideIfNotShown(activity, preferences, targetView, key, code, spacing, null, false);

    }

    public static void showGuideWithOffsetFlag(Activity activity, final SharedPreferences preferences, View targetView, String key, int code, boolean rightOffset) {
        if(null==activity||null==preferences||null==targetView||TextUtils.isEmpty(key)) {
            return;
        }

        // The right variant gets zero padding, and the left variant gets space_3. The same flag
        // selects the tip image, x offset and fit position in TipViewFactory.
        int spacing = rightOffset?0:activity.getResources().getDimensionPixelSize(R.dimen.space_3);
        showGuideIfNotShown(activity, preferences, targetView, key, code, spacing, null, rightOffset);
    }

    /**
     * Shows the guide for key only while its stored int is below code. Nothing is written here:
     * TipGuideListener stores the code once the guide is actually shown.
     */
    public static void showGuideIfNotShown(Activity activity, final SharedPreferences preferences, View targetView, String key, int code, int spacing, GuideBuilder.OnVisibilityChangedListener listener, boolean rightSide) {
        if(null==activity||null==preferences||null==targetView||TextUtils.isEmpty(key)) {
            return;
        }

        try {
            // Example: GUIDE_BOOK_VERSION_KEY with 1 stored and code 2 goes on, while 2 stored
            // returns here.
            int version = preferences.getInt(key, 0);
            if (version >= code) {
                return;
            }

            // Runs showGuideView from the target view's message queue after a 5 ms delay, so it
            // happens after this method returns.
            targetView.postDelayed(() -> {
                showGuideView(activity, targetView, spacing, preferences, key, code, listener, rightSide);
            }, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showGuideView(Activity activity, View targetView, int spacing, SharedPreferences preferences, String key, int code, GuideBuilder.OnVisibilityChangedListener listener, boolean rightSide) {

        // The task runs after a delay, so the activity may be finishing by then. Returning leaves
        // the key unwritten, so the guide can still show on a later call.
        if (activity.isFinishing()) {
            return;
        }

        GuideBuilder builder = new GuideBuilder();
        // Highlights targetView in a circle with spacing as padding, and the overlay does not pass
        // touches outside it.
        builder.setTargetView(targetView)
                .setHighTargetPadding(spacing)
                .setAlpha(180)
                .setOverlayTarget(false)
                .setOutsideTouchable(false)
                .setHighTargetGraphStyle(Component.CIRCLE);
        // Wraps the caller's listener so the key is stored with code when the guide reports it is
        // shown.
        builder.setOnVisibilityChangedListener(new TipGuideListener(preferences, key, code, listener));

        // Adds the tip image; rightSide selects the variant with its image, offset and fit
        // position.
        builder.addComponent(new TipViewFactory(rightSide));

        Guide guideView = builder.createGuide();
        guideView.setShouldCheckLocInWindow(false);
        guideView.show(activity);
    }

}
