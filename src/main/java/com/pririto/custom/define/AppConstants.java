/*
 * Gathers the app's fixed set-up and shared values in one holder that is never instantiated:
 * switches that turn ads off and make sign-in required, the main screen's tab layout, folder
 * names, extra keys, work-type strings, image sizes and analytics event names. Most members are
 * compile-time constants, but several are plain mutable statics (product ids, cached paths,
 * timestamps, THUMB_SIZE_DEFAULT) that any code may read and write. MainTabs reads isAdEnabled and
 * FeatureFlags once, when it is first loaded, to fix its tab list, and each TabSpec builds its own
 * tab's fragment. The log methods forward to AppLogger, and AnalyticsEvents passes page and event
 * tracking to MobclickAgent only while BaseActivity.sAgreementAccepted is true.
 */
package com.pririto.custom.define;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pririto.custom.activity.WelcomeActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.config.FeatureFlags;
import com.pririto.custom.main.CartFragment;
import com.pririto.custom.main.TabMainFragment;
import com.pririto.custom.main.MainPageModel;
import com.pririto.custom.main.SocialFragment;
import com.pririto.custom.main.TabMoreFragment;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

/**
 * What the app is set up with: ads, sign-in rules, the main screen's tabs, the guide pages and
 * the text used to share the app; also the constants the app shares (folder names, work types,
 * status codes, analytics events) and the log wrappers.
 */
@SuppressWarnings({"unused"})
public final class AppConstants {

    /** The guide pages shown on the first start of a new version. */
    public static final int[] GUIDE_IMAGES = {R.drawable.guide_page_1, R.drawable.guide_page_2, R.drawable.guide_page_3};

    /** The page the app shares when a user recommends it. */
    public static final String SHARE_TEXT = "https://www.photoprint.example/app/download";

    // Every member is static, so the private constructor keeps the class from being created.
    private AppConstants() {
    }

    /**
     * There is no ad service in this app, so no ad is shown.
     */
    public static boolean isAdEnabled() {
        // Because this returns false, the MainTabs layout choice is decided by
        // FeatureFlags.isOrderMode alone.
        return false;
    }

    /**
     * The splash / interstitial / native ad source; null while ads are off.
     */
    public static WelcomeActivity.SplashAdProvider getWelcomeAd() {
        // A caller that uses the result must check for null before calling anything on it.
        return null;
    }

    /** The community features (following, fans, contributing) need a signed-in user. */
    public static boolean isLoginRequired() {
        // Returns a fixed true, so every caller that branches on it takes the signed-in branch.
        return true;
    }

    /** A signed-in user is not made to bind WeChat. */
    public static boolean isWechatBindRequired() {
        return false;
    }

    /** This is the release channel, not the test one. */
    public static boolean isTestChannel() {
        return false;
    }

    /**
     * The main screen's tabs: home, community and my page, with the cart as the third tab in the
     * layouts that show it (the ad and the order layouts).
     */
    public static final class MainTabs {
        /**
         * Kinds choose the fragment in createFragment and stay the same across layouts, while
         * index is the position on screen: KIND_MINE is index 3 in the four-tab layout but index 2
         * in the three-tab one, so one must never be used in place of the other.
         */
        private static final int KIND_HOME = 0;
        private static final int KIND_SOCIAL = 1;
        private static final int KIND_CART = 2;
        private static final int KIND_MINE = 3;

        /**
         * Built once, when MainTabs is first loaded, so a later change in FeatureFlags.isOrderMode
         * does not change the tabs. With order mode on there are four tabs and the cart at
         * position 2 is the only one needing sign-in; with it off there are three and the my-page
         * tab moves to position 2. In both lists each spec's index equals its array position.
         */
        public static final TabSpec[] ALL_TABS = (isAdEnabled() || FeatureFlags.isOrderMode())
                ? new TabSpec[]{
                new TabSpec(0, KIND_HOME, TabMainFragment.class.getName(), false),
                new TabSpec(1, KIND_SOCIAL, SocialFragment.class.getName(), false),
                new TabSpec(2, KIND_CART, CartFragment.class.getName(), true),
                new TabSpec(3, KIND_MINE, TabMoreFragment.class.getName(), false)}
                : new TabSpec[]{
                new TabSpec(0, KIND_HOME, TabMainFragment.class.getName(), false),
                new TabSpec(1, KIND_SOCIAL, SocialFragment.class.getName(), false),
                new TabSpec(2, KIND_MINE, TabMoreFragment.class.getName(), false)};

        private MainTabs() {
        }

        /**
         * The constructor is package-private, so code outside this package cannot make a spec and
         * reads the ones in ALL_TABS.
         */
        public static final class TabSpec {
            /** The tab's position on the main screen. */
            public final int index;
            /** The fragment's class name, also its tag in the FragmentManager. */
            public final String className;
            /** Opening the tab asks for sign-in first. */
            public final boolean requiresLogin;
            /**
             * One of the KIND_ codes; it alone picks what createFragment builds, so it must agree
             * with className, because the fragment's tag comes from className while the fragment
             * itself comes from kind.
             */
            private final int kind;

            TabSpec(int index, int kind, String className, boolean requiresLogin) {
                this.index = index;
                this.kind = kind;
                this.className = className;
                this.requiresLogin = requiresLogin;
            }

            /**
             * A new fragment for this tab. The home page model is fetched by the home fragment
             * itself; socialTab is the community page to open first and showBack whether the
             * page shows its own back button.
             */
            public BaseFragment createFragment(MainPageModel model, int socialTab, boolean showBack) {
                // Only the social tab uses socialTab and only the cart uses showBack. A kind
                // outside the four codes falls through to the home fragment, so a bad code shows
                // the home page rather than failing. Example: the cart spec (kind 2) called with
                // showBack true returns CartFragment.newInstance(true).
                switch (kind) {
                    case KIND_SOCIAL:
                        return SocialFragment.newInstance(socialTab);
                    case KIND_CART:
                        return CartFragment.newInstance(showBack);
                    case KIND_MINE:
                        return TabMoreFragment.newInstance();
                    case KIND_HOME:
                    default:
                        return TabMainFragment.newInstance();
                }
            }
        }
    }

    // These log methods only forward the same tag and message to AppLogger; what is printed or
    // dropped is decided there.
    public static void logDebug(String tag, String message) {
        AppLogger.logDebug(tag, message);
    }

    public static void logError(String tag, String message) {
        AppLogger.logError(tag, message);
    }

    public static void logInfo(String tag, String message) {
        AppLogger.logInfo(tag, message);
    }

    public static void logVerbose(String tag, String message) {
        AppLogger.logVerbose(tag, message);
    }

    // Maps onto AppLogger.logWarn, the one wrapper whose name differs from the method it calls.
    public static void logWarning(String tag, String message){
        AppLogger.logWarn(tag, message);
    }


    // Named small numbers, each holding the value its name gives; VALUE_EIGHT_A and VALUE_EIGHT_B
    // both hold 8.
    public static final int VALUE_ZERO = 0;
    public static final int VALUE_ONE = 1;
    public static final int VALUE_TWO = 2;
    public static final int VALUE_THREE = 3;
    public static final int VALUE_FOUR = 4;
    public static final int VALUE_FIVE = 5;
    public static final int VALUE_SIX = 6;
    public static final int VALUE_SEVEN = 7;
    public static final int VALUE_EIGHT_A = 8;
    public static final int VALUE_TEN = 10;
    public static final int VALUE_EIGHT_B = 8;
    public static final int MAX_UPLOAD_SIZE = 50000;

    //*******************文件夹名称定义*********************
    public static final String DRAFT_DIR = "draft";
    // Bare folder names with no separator, so code joining them to a parent path must add the
    // separator itself.
    public static final String IMAGES_DIR = "images";
    public static final String PICKER_DIR = "Picker";
    public static final String TEMPLATES_DIR = "Templates";
    public static final String BOOKS_DIR = "Books";
    public static final String CARDS_DIR = "Cards";
    public static final String TEMP_DIR = "temp";
    public static final String ARTICLE_DIR = "article";
    public static final String FONTS_TEMP_DIR = "FontsTemp";
    public static final String FONTS_USE_DIR = "FontsUse";
    public static final String LOCAL_ASSETS_DIR = "app_local_assets";
    // Cache for getFileProviderAuthority; null until the first call, then fixed for the life of
    // the process.
    private static String FILE_PROVIDER_AUTHORITY = null;
    /* 相似照片模块的临时目录 */
    public static final String SIMILAR_TEMP_DIR = "similarTemp";
    /* 抠图模块的临时目录 */
    public static final String MATTING_TEMP_DIR = "mattingTemp";

    public static final String LIMIT_NUMBER_MAX_KEY = "LIMIT_NUMBER_MAX";
    public static final String LIMIT_NUMBER_MIN_KEY = "LIMIT_NUMBER_MIN";
    public static final String LIMIT_NUMBER_VIP_MAX_KEY = "LIMIT_NUMBER_VIP_MAX";
    public static final String PRODUCT_TYPE_KEY = "KEY_PRODUCT_TYPE";
    public static final String PRODUCT_ID_KEY = "KEY_PRODUCT_ID";
    public static final String PRODUCT_SKU_KEY = "KEY_PRODUCT_SKU";
    public static final String PRODUCT_DETAIL_KEY = "KEY_PRODUCT_DETAIL";
    public static final String PV_MAP_KEY = "KEY_PVMAP";
    public static final String COPIES_KEY = "KEY_COPIES";

    // LOMO
    public static final String LOMO_FILE_PREFIX = "lomo.";

    public static final String TEMP_FILE_PREFIX = "temp";

    // PRINT size

    public static final String PRINT_LAYOUT_KEY = "PRINT_LAYOUT";

    // TYPE_CODE_0 to TYPE_CODE_3 are strings and are compared with equals, as isZeroCodeString
    // does; TYPE_CODE_4 is an int and is compared with ==.
    public static final String TYPE_CODE_0 = "0";
    public static final String TYPE_CODE_1 = "1";
    public static final String TYPE_CODE_2 = "2";
    public static final String TYPE_CODE_3 = "3";
    public static final int TYPE_CODE_4 = 4;


    public final static String GROUP_ID_KEY = "KEY_GROUP_ID";
    // 私信未读数
    public final static String MESSAGES_COUNT_KEY = "KEY_MESSAGES_COUNT";
    // 作品详情
    public final static String WORK_DETAIL_KEY = "KEY_WORK_DETAIL";
    // 作品ID =>workNo
    public final static String WORK_NO_KEY = "KEY_WORK_NO";
    // 模板ID =>templateNo
    public final static String WORK_TEMPLATE_NO_KEY = "KEY_WORK_TEMLATE_NO";
    // 作者ID =>userId
    public final static String WORK_AUTHOR_ID_KEY = "KEY_WORK_AUTHOR_ID";
    // 图片ID =>imageNo
    public final static String PHOTO_ID_KEY = "KEY_PHOTO_ID";
    // 默认地址ID
    public final static String DEFAULT_ADDRESS_ID_KEY = "addr_id_default";
    // 开放平台用户id
    public final static String OPEN_UID_KEY = "KEY_OPEN_UID";
    // 购物车转订单细节
    public final static String CART_TO_ORDER_DETAIL_KEY = "KEY_CART_TO_ORDER_DETAIL";

 
    public final static String APP_MAIN_TYPE_KEY = "APP_MAIN_TYPE";

    // 模板编号
    public final static String APP_TEMPLATE_NO_KEY = "APP_TEMPLATENO";

    public final static String PRODUCT_TYPE_GOODS = "product_type_goods";// 商品，其它
    // 拼图模板类型
    public static final String TEMPLATE_ID_KEY = "TEMPLATE_ID";
    // 拼图模版页类型
    public static final String TEMPLATE_PAGE_ID_KEY = "TEMPLATE_PAGE_ID";

    // INTENT FROM
    public static final String INTENT_FROM_KEY = "INTENT_FROM";

    public static final String EXTRA_GROUP_ID_KEY = "EXTRA_GROUP_ID";


    public static final String PRINT_SIZE_TYPE_KEY = "PRINT_SIZE_TYPE";


    // Not final: set at run time by the app, 0 until then.
    public static long SESSION_START_TIME = 0;

    // Not final and null until a path is stored, so readers must handle null.
    public static String CACHED_IMAGE_PATH = null;// 保存的缓存的图片路径



    // image size
    public static final int THUMB_WIDTH = 640;// 缩略图宽度
    public static final int THUMB_HEIGHT = 640;// 缩略图高度

    public static final int IMAGE_WIDTH_1280 = 1280;// 图片宽度
    public static final int IMAGE_HEIGHT_1280 = 1280;// 图片高度

    public static final int IMAGE_WIDTH_2200 = 2200;// 图片宽度
    public static final int IMAGE_WIDTH_1200 = 1200;// 图片宽度

    public static final int IMAGE_WIDTH_1440 = 1440;// 图片宽度
    public static final int IMAGE_HEIGHT_2640 = 2640;// 图片高度

    public static final int PRINT_MAX_WIDTH = 3366;// 最大打印宽度
    public static final int PRINT_MAX_HEIGHT = 2480;// 最大打印高度

    public static final int PREVIEW_WIDTH_SMALL = 480;

    public static final int PREVIEW_WIDTH_MEDIUM = 720;

    // Unlike the sizes around it this one is not final, so any code may change it and later
    // readers see the new value.
    public static int THUMB_SIZE_DEFAULT = 50;

    public static final int SAMPLE_COUNT_30 = 30;

    // 512000 is 500 × 1024.
    public static final int DIRECT_UPLOAD_MAX_BYTES = 512000;

    public static final String FILE_URI_PREFIX = "file://";
    public static final String KUGOU_SCHEME = "kugou://";
    public static final String JS_CALL_SCHEME = "kdcy-js-call://";
    // These prefixes end in a dot, like LOMO_FILE_PREFIX, so the text appended follows it
    // directly: BOOK_FILE_PREFIX + "12" gives "book.12".
    public static final String BOOK_FILE_PREFIX = "book.";
    public static final String CARD_FILE_PREFIX = "card.";
    public static final String COLLAGE_FILE_PREFIX = "collage.";

    public static final String IMAGE_QUALITY_KEY = "IMAGE_QUALITY";


    public static final String ASSET_ENTITY_KEY = "ASSET_ENTITY";
    public static final String IMAGE_ASSET_KEY = "IMAGE_ASSET";
    public static final String IMAGE_ASSET_LIST_KEY = "IMAGE_ASSET_LIST";

    // Work-type strings; the is...Type methods below compare against these exactly and
    // case-sensitively, so an input such as "Book" does not match TYPE_BOOK.
    public static final String TYPE_CHONGYIN = "chongyin";
    public static final String TYPE_PHOTOBOOK = "photobook";
    public static final String TYPE_BOOK = "book";
    public static final String TYPE_ECARD = "ecard";
    public static final String TYPE_NAMECARD = "namecard";
    public static final String TYPE_PINTU = "pintu";
    public static final String TYPE_LOMO = "lomo";
    public static final String TYPE_MV_ALBUM = "mvalbum";
    public static final String TYPE_MUSIC_ALBUM = "musicalbum";

    public static final String TYPE_COLLAGE = "collage";
    public static final String TYPE_PAILIDE = "pailide";

    public static final String TYPE_ECARD_WEBSITE = "ecardwebsite";

    public static final String TYPE_TUWEN = "tuwen";

    public static final String TYPE_TEXT_ALBUM = "textalbum";
    public static final String IMAGE_EDIT_FILE_KEY = "EXTRA_IMAGE_EDIT_FILE";

    public static final String SELECT_BUNDLE_KEY = "SELECT_BUNDLE";

    public static final String ORDER_ID_KEY = "EXTRA_ORDER_ID";
    public static final String CART_ID_KEY = "EXTRA_CART_ID";

    public static final String VIDEO_DIR = "KDCY_video";
    // Starts with a dot, so appending it to a name like clip gives clip.video.temp.
    public static final String VIDEO_TEMP_SUFFIX = ".video.temp";
    public static final String VIDEO_TITLE = "口袋冲印视频";

    public static final String CATEGORY_TYPE_KEY = "CATEGORY_TYPE";


    public static final String EXTRA_ECART_NO = "EXTRA_ECART_NO";
    public static final String EXTRA_PUBLISH_TO_GROUP = "EXTRA_PUBLISH_TO_GROUP";


    public static final int SMALL_LIMIT_10 = 10;
    public static final int LIST_PAGE_SIZE = 10;

    public static final int NO_VALUE = -1;

    // The products' ids on the server, taken from the home page model (MainHelper) or from a
    // command that opens the product; 0 until known.
    public static long printProductId = 0;
    /** The spec (pv map) of the print product to preselect, or null. */
    public static String printProductSpec = null;
    public static long photoBookProductId = 0;
    public static long photoBookSkuId = 0;
    public static long bookProductId = 0;
    public static long pintuProductId = 0;
    public static long pailideProductId = 0;
    public static long musicAlbumProductId = 0;
    public static long mvAlbumProductId = 0;
    public static long textAlbumProductId = 0;
    public static long tuwenProductId = 0;
    public static long nameCardProductId = 0;

    // Each type check calls equals on the constant rather than on the argument, so a null type
    // returns false instead of throwing. Example: isMusicAlbumType("musicalbum") is true,
    // isMusicAlbumType(null) is false.
    public static boolean isMusicAlbumType(String type) {
        return TYPE_MUSIC_ALBUM.equals(type);
    }


    public static boolean isTuwenType(String type) {
        return TYPE_TUWEN.equals(type);
    }

    public static boolean isBookType(String type) {
        return TYPE_BOOK.equals(type);
    }

    public static boolean isTextAlbumType(String type) {
        return TYPE_TEXT_ALBUM.equals(type);
    }

    public static boolean isPhotobookType(String type) {
        return TYPE_PHOTOBOOK.equals(type);
    }

    public static boolean isNamecardType(String type) {
        return TYPE_NAMECARD.equals(type);
    }

    public static boolean isPintuType(String type) {
        return TYPE_PINTU.equals(type);
    }

    public static boolean isEcardType(String type) {
        return TYPE_ECARD.equals(type);
    }

    public static boolean isPailideType(String type) {
        return TYPE_PAILIDE.equals(type);
    }

    public static boolean isMvAlbumType(String type) {
        return TYPE_MV_ALBUM.equals(type);
    }

    public static boolean isChongyinType(String type) {
        return TYPE_CHONGYIN.equals(type);
    }

    // Compares a numeric status with 0; isZeroCodeString below does the same for a code held as
    // text, where "0" passes but "00" or " 0" does not, and null gives false.
    public static boolean isZeroCode(int statusCode) {
        return statusCode == 0;
    }

    public static boolean isZeroCodeString(String typeCode) {
        return TYPE_CODE_0.equals(typeCode);
    }


    // 延时时间

    public static final long TIMEOUT_ONE_MINUTE_MS = 60 * 1000L;
    // The L suffix makes each product a long, e.g. 180 * 1000L is 180000; TIMEOUT_5_SECONDS_MS has
    // no suffix and stays an int of 5000.
    public static final long TIMEOUT_3_SECONDS_MS = 3 * 1000L;
    public static final long TIMEOUT_THREE_MINUTES_MS = 180 * 1000L;
    public static final int TIMEOUT_5_SECONDS_MS = 5 * 1000;

    // These flags are compile-time constants, so javac copies their values into the code that
    // reads them; after changing one, every reader must be recompiled, and code guarded by a false
    // flag can be dropped at compile time.
    public static final boolean FEATURE_FLAG_A = false;

    /*
     * Android 9.0 (API 28) 及以上
     */
    public static final boolean IS_ANDROID_P_OR_LATER = Build.VERSION.SDK_INT >= 28;
    // Package-private, unlike the other flags, so only classes in this package can read it.
    static final boolean FEATURE_FLAG_B = false;
    public static final boolean FEATURE_FLAG_C = true;
    public static final boolean FEATURE_FLAG_E = false;
    public static final boolean FEATURE_FLAG_W = true;


    // parameters
    // Null until a path is stored, so readers must handle null.
    public static String CACHED_VIDEO_PATH = null;
    // Plain non-final statics that start at 0 and are set by other code at run time.
    public static long LAST_SYNC_TIME = 0;
    public static long LAST_REQUEST_TIME = 0;
    public static long LAST_CHECK_TIME = 0;
    public static long LAST_SAVE_TIME = 0;
    public static long LAST_UPLOAD_TIME = 0;

    // Maps a print-size code to its icon by exact string match. Null or empty input returns 0
    // before the switch, which matters because switching on a null String throws
    // NullPointerException; any other unknown code also leaves 0, so callers must treat 0 as no
    // icon. Example: "size_lomo_4" gives R.drawable.size_lomo_4, while "size_9" gives 0.
    public static int getPrintSizeDrawable(String type) {
        if (TextUtils.isEmpty(type)) {
            return 0;
        }
        int drawable = 0;
        switch (type) {
            case "size_big_6":
                drawable = R.drawable.size_bigsix;
                break;
            case "size_3":
                drawable = R.drawable.size_three;
                break;
            case "size_4":
                drawable = R.drawable.size_four;
                break;
            case "size_5":
                drawable = R.drawable.size_five;
                break;
            case "size_6":
                drawable = R.drawable.size_six;
                break;
            case "size_7":
                drawable = R.drawable.size_seven;
                break;
            case "size_8":
                drawable = R.drawable.size_eight;
                break;
            case "size_10":
                drawable = R.drawable.size_ten;
                break;
            case "size_lomo_3":
                drawable = R.drawable.size_lomo_3;
                break;
            case "size_lomo_4":
                drawable = R.drawable.size_lomo_4;
                break;
            case "size_lomo_5":
                drawable = R.drawable.size_lomo_5;
                break;
        }

        return drawable;
    }

    // SOURCE retention means the compiler drops this annotation, so it is absent from class files
    // and cannot be read by reflection; it has no members and no @Target, so it can mark any
    // declaration.
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConstantDef {

    }

    // The first call builds the value from the application context's package name and stores it,
    // e.g. package a.b.c gives a.b.c.fileprovider; later calls return the stored string whatever
    // context they get. The context must be non-null on the first call.
    public static String getFileProviderAuthority(Context context) {
        if (null == FILE_PROVIDER_AUTHORITY) {
            FILE_PROVIDER_AUTHORITY = context.getApplicationContext().getPackageName() + ".fileprovider";
        }
        return FILE_PROVIDER_AUTHORITY;
    }

    // Status values kept in both text and int form, so a code read as a string and one read as a
    // number can each be compared with its own constant: VALUE_SEVEN_STRING "7" with equals,
    // VALUE_SEVEN_INT 7 with ==.
    public static class StatusCodes {
        public static final String VALUE_ZERO_STRING = "0";
        public static final String VALUE_ONE_STRING = "1";
        public static final String VALUE_SEVEN_STRING = "7";
        public static final int VALUE_ZERO_INT = 0;
        public static final int VALUE_ONE_INT = 1;

        public static final int VALUE_SEVEN_INT = 7;

        public static final int CODE_37 = 37;
        public static final int CODE_49 = 49;
        public static final int CODE_51 = 51;
        public static final int CODE_85 = 85;
        public static final int CODE_88 = 88;
        public static final int CODE_403 = 403;
    }

    // 统计数据的键值
    public static class AnalyticsParams {
        /**
         * Keys for analytics event parameters; the string value, not the field name, is what a
         * parameter map carries, so changing a value changes the key under which data is reported.
         */
        public static final String PARAM_API_TYPE = "api_type";// api type
        public static final String PARAM_API_RET = "api_ret";// api return code
        public static final String PARAM_OP_CHOOSE = "op_choose";// 操作
        public static final String PARAM_NUM_PREVIEW = "num_preview";
        public static final String PARAM_NUM_PHOTO = "num_photo";
        public static final String PARAM_FILE_SIZE = "file_size";
        public static final String PARAM_NUM_TOTAL = "num_total";

        public static final String PARAM_TEMPLATE_ID = "template_id";
        public static final String PARAM_WIDTH = "width";
        public static final String PARAM_HEIGHT = "height";
        public static final String PARAM_MONEY = "money";
        public static final String PARAM_ORDER_TYPE = "order_type";
        public static final String PARAM_PAY_TOOL_TYPE = "pay_tool_type";

        public static final String PARAM_ORIGINAL_FILE_SIZE = "original_file_size";

        // 拼图
        public static final String PARAM_COLLAGE_IMAGE_COUNT = "collage_image_count";
        public static final String PARAM_COLLAGE_TEMPLATE_ID = "collage_template_id";
        // LOMO
        public static final String PARAM_LOMO_TEMPLATE_ID = "lomo_template_id";
    }


    // Event ids and the helpers that send them. Every helper first returns without doing anything
    // while BaseActivity.sAgreementAccepted is false, so nothing is tracked before the user
    // accepts the agreement.
    public static class AnalyticsEvents {
        public static final int DEFAULT_EVENT_CODE = 1000;

        public static final String EVENT_ALBUM_SCAN = "album_scan";
        public static final String EVENT_ALBUM_DELETE = "album_delete";
        public static final String EVENT_ALBUM_CREATE = "album_create";
        public static final String EVENT_TEXT_ALBUM_CREATE = "text_album_create";
        public static final String EVENT_TEXT_ALBUM_UPDATE = "text_album_update";
        public static final String EVENT_TEXT_ALBUM_SCAN = "text_album_scan";
        public static final String EVENT_TEXT_ALBUM_DELETE = "text_album_delete";

        public static final String EVENT_MV_ALBUM_CREATE = "mv_album_create";
        public static final String EVENT_MV_SCAN = "mv_scan";
        public static final String EVENT_MV_DELETE = "mv_delete";

        public static final String EVENT_ARTICLE_CREATE = "article_create";
        public static final String EVENT_ARTICLE_CREATE_SECTION_COUNT = "article_create_section_count";
        public static final String EVENT_ARTICLE_SCAN = "article_scan";
        public static final String EVENT_ARTICLE_DELETE = "article_delete";
        public static final String EVENT_ARTICLE_MODIFY = "article_modify";


        public static final String EVENT_ARTICLE_MUSIC_SEARCH = "article_music_search";
        public static final String EVENT_ARTICLE_MUSIC_SELECT_NORMAL = "article_music_select_normal";
        public static final String EVENT_ARTICLE_MUSIC_SELECT_NET = "article_music_select_net";

        public static final String EVENT_ARTICLE_COVER_SELECT_NORMAL = "article_cover_select_normal";
        public static final String EVENT_ARTICLE_COVER_SELECT_GALLERY = "article_cover_select_gallery";

        public static final String EVENT_WECHAT_BOOK_CREATE = "wechat_book_create";
        public static final String EVENT_WECHAT_BOOK_DELETE = "wechat_book_delete";

        // article draft
        public static final String EVENT_ARTICLE_DRAFT_SAVE = "article_draft_save";
        public static final String EVENT_ARTICLE_DRAFT_DELETE = "article_draft_delete";

        public static final String EVENT_ARTICLE_DRAFT_ADD_TEXT = "article_draft_add_text";
        public static final String EVENT_ARTICLE_DRAFT_ADD_IMAGE = "article_draft_add_image";
        public static final String EVENT_ARTICLE_DRAFT_EDIT_TEXT = "article_draft_edit_text";
        public static final String EVENT_ARTICLE_DRAFT_EDIT_IMAGE = "article_draft_edit_image";
        public static final String EVENT_ARTICLE_DRAFT_SECTION_DELETE = "article_draft_section_delete";



        public static final String EVENT_PICK_PHOTO = "pick_photo";
        public static final String EVENT_PHOTO_DELETE = "photo_delete";
        public static final String EVENT_PHOTO_UNPICK = "photo_unpick";//取消选中
        public static final String EVENT_PICK_PHOTO_COMPLETE = "pick_photo_complete";
        public static final String EVENT_PICK_ALBUM_PHOTO_COMPLETE = "pick_album_photo_complete";


        public static final String EVENT_CARD_SCAN = "card_scan";
        public static final String EVENT_CARD_CREATE = "card_create";
        public static final String EVENT_CARD_CREATE_SUCCESS = "card_create_success";
        public static final String EVENT_CARD_UPLOAD_SUCCESS = "card_upload_success";
        public static final String EVENT_CARD_CANCEL_CREATE = "card_cancel_create";
        public static final String EVENT_CARD_DELETE = "card_delete";
        public static final String EVENT_CARD_CHANGE_IMAGE = "card_change_image";

        public static final String EVENT_BOOK_DELETE = "book_delete";
        public static final String EVENT_BOOK_SCAN = "book_scan";
        public static final String EVENT_BOOK_CREATE = "book_create";
        public static final String EVENT_BOOK_CREATE_SUCCESS = "book_create_success";
        public static final String EVENT_BOOK_EDIT = "book_edit";
        public static final String EVENT_BOOK_EDIT_TEXT = "book_edit_text";
        public static final String EVENT_BOOK_EDIT_TITLE = "book_edit_title";
        public static final String EVENT_BOOK_CHANGE_IMAGE = "book_change_image";
        public static final String EVENT_BOOK_ROTATE = "book_rotate";
        public static final String EVENT_BOOK_UPLOAD_SUCCESS = "book_upload_success";
        public static final String EVENT_BOOK_CANCEL_CREATE = "book_cancel_create";
        public static final String EVENT_BOOK_SELECT_TEMPLATE = "book_select_template";

        public static final String EVENT_DURATION_DEAL_PHOTO = "duration_deal_photo";// 处理照片时间

        public static final String EVENT_VIDEO_UPLOAD = "video_upload";
        // 拼图
        public static final String EVENT_COLLAGE_USE_IMAGE_COUNT = "collage_use_image_count";
        public static final String EVENT_COLLAGE_USE_TEMPLATE = "collage_use_template";


        public static final String EVENT_NICKNAME_MODIFY = "nickname_modify";

        public static final String EVENT_PAY_MONEY = "pay_money";
        public static final String EVENT_PAY_FAIL = "pay_fail";

        public static final String EVENT_PHOTO_NUM_PREVIEW = "photo_num_preview";
        public static final String EVENT_PHOTO_NUM_PICKED = "photo_num_picked";

        public static final String EVENT_ORDER_DETAIL = "order_detail";
        public static final String EVENT_ORDER_MONEY = "order_money";

        public static final String EVENT_SHOW_PHOTO_DETAIL = "show_photo_detail";
        public static final String EVENT_PUBLISH_VIDEO_SUCCESS = "publish_video_success";
        public static final String EVENT_PUBLISH_IMAGE_SUCCESS = "publish_image_success";

        public static final String EVENT_UPLOAD_PHOTO = "upload_photo";
        public static final String EVENT_UPLOAD_DETAIL = "upload_detail";

        // 相似照片事件
        public static final String EVENT_SIMILAR_CREATE = "similar_create";
        public static final String EVENT_SIMILAR_SYNC = "similar_sync";


        public static final String EVENT_UPDATE_VERSION = "update_version";

        public static final String EVENT_PRINT_IMAGE_SCALE_RATIO = "print_image_scale_ratio";
        public static final String EVENT_SOCIAL_WORKS_BROWSE = "social_works_browse";
        public static final String EVENT_COMPLETE_ORDER = "complete_order";

        public static final String EVENT_API_RESPONSE_DURATION = "api_response_duration";

        public static final String EVENT_PUBLISH_COMMENT_TEXT = "publish_comment_text";
        public static final String EVENT_PUBLISH_COMMENT_VOICE = "publish_comment_voice";

        // LOMO 事件
        public static final String EVENT_LOMO_USE_TEMPLATE = "lomo_use_template";

        // 意见反馈
        public static final String EVENT_SUGGEST = "suggest";

        // 语音录制事件
        public static final String EVENT_VOICE_INPUT = "voice_input";

        // Recorder
        public static final String EVENT_RECORDER_CLICKED = "recorder_clicked";
        public static final String EVENT_RECORDER_SUCCESS = "recorder_success";
        public static final String EVENT_RECORDER_CANCEL = "recorder_cancel";
        public static final String EVENT_RECORDER_DURATION = "recorder_duration";
        public static final String EVENT_SHARE_VIDEO = "share_video";
        //提交购物车
        public static final String EVENT_SUBMIT_GOUWUCHE = "submit_gouwuche";
        //提交订单页面
        public static final String EVENT_SUBMIT_ORDER = "submit_order";


        // vip
        public static final String EVENT_VIP_BUY_CLICK = "vip_buy_click";
        public static final String EVENT_VIP_BUY_SUCCESS = "vip_buy_success";
        public static final String EVENT_VIP_PAGE_SHOW = "vip_page_show";

        public static final String EVENT_TIME_WEB_DELAY = "time_web_delay";
        public static final String EVENT_TIME_INTERFACE_DELAY = "time_interface_delay";
        public static final String EVENT_AD_SHOW = "ad_show";
        public static final String EVENT_AD_CLICK = "ad_click";
        public static final String EVENT_AD_CLICK_CONFIRM = "ad_click_confirm";// 点击后确定
        public static final String EVENT_AD_CLICK_CANCEL = "ad_click_cancel";// 点击后取消
        public static final String EVENT_AD_FAIL = "ad_fail";

        // 查询订单
        public static final String EVENT_INQUIRE_ORDER = "inquire_order";
        //用户访问订单
        public static final String EVENT_ORDER_USER_CHECK = "order_user_check";
        //用户查看订单详情
        public static final String EVENT_ORDER_LIST_DETAIL= "order_list_detail";
        //用户创建订单
        public static final String EVENT_ORDER_CREATE = "order_create";
        // 分 享
        public static final String EVENT_ADD_QQ = "add_qq";
        public static final String EVENT_ADD_WEIXIN = "add_weixin";
        public static final String EVENT_ADD_WEIBO = "add_weibo";
        public static final String EVENT_ADD_QQWEIBO = "add_qqweibo";
        public static final String EVENT_ADD_MESSAGE = "add_message";
        public static final String EVENT_ADD_OTHER = "add_other";
        public static final String EVENT_SHARE_QQ = "share_qq";
        public static final String EVENT_SHARE_WEIXIN = "share_weixin";
        public static final String EVENT_SHARE_WEIBO = "share_weibo";
        public static final String EVENT_SHARE_QQWEIBO = "share_qqweibo";
        public static final String EVENT_SHARE_MESSAGE = "share_message";
        public static final String EVENT_SHARE_OTHER = "share_other";
        // JS访问超时
        public static final String EVENT_JS_TIME_OUT = "js_time_out";

        /**
         * page name
         *
         * @param pageName
         */
        public static void trackPageEnd(String pageName) {
            // trackPageStart and trackPageEnd are meant to be called in pairs for the same name;
            // both drop calls made before acceptance or with an empty name, so a start dropped
            // before acceptance followed by an end after it leaves an end with no start.
            if (!BaseActivity.sAgreementAccepted) {
                return;
            }
            // A null or empty page name is ignored, so MobclickAgent never receives one.
            if (TextUtils.isEmpty(pageName)) {
                return;
            }
            MobclickAgent.onPageEnd(pageName);
        }

        /**
         * Same gates as trackPageEnd, in the same order: agreement first, then the name.
         */
        public static void trackPageStart(String pageName) {
            if (!BaseActivity.sAgreementAccepted) {
                return;
            }
            if (TextUtils.isEmpty(pageName)) {
                return;
            }
            MobclickAgent.onPageStart(pageName);
        }


        /**
         * event, with params and value
         *
         * @param context
         * @param strItem
         * @param mapParams 事件的参数
         * @param value     事件的值
         */
        public static void onEvent(Context context, String strItem, HashMap<String, String> mapParams, int value) {
            // mapParams must be non-null, since the next line writes into it; this overload does
            // not check context or strItem.
            if (!BaseActivity.sAgreementAccepted) {
                return;
            }
            // The value goes into the caller's own map as a string under "__ct__", so the map
            // keeps that entry after the call and reusing it for another event carries the old
            // value unless overwritten. Example: value 3 stores "3".
            mapParams.put("__ct__", String.valueOf(value));
            MobclickAgent.onEvent(context, strItem, mapParams);
        }

        /**
         * The int goes to onEventValue as the event's value, with a fresh empty map for
         * parameters, so no caller map is changed.
         */
        public static void onEvent(Context context, String strItem, int iValue) {
            if (!BaseActivity.sAgreementAccepted) {
                return;
            }
            HashMap<String, String> mapParams = new HashMap<String, String>();
            MobclickAgent.onEventValue(context, strItem, mapParams, iValue);
        }

        public static void onEvent(Context context, String strItem) {
            if (!BaseActivity.sAgreementAccepted) {
                return;
            }
            // A null context or an empty item returns without tracking; the map overload below
            // applies the same checks.
            if (context == null || TextUtils.isEmpty(strItem)) {
                return;
            }
            MobclickAgent.onEvent(context, strItem);
        }

        public static void onEvent(Context context, String strItem, HashMap<String, String> mapParams) {
            if (!BaseActivity.sAgreementAccepted) {
                return;
            }
            if (context == null || TextUtils.isEmpty(strItem)) {
                return;
            }
            // mapParams is passed as given, without the "__ct__" entry the four-argument overload
            // adds.
            MobclickAgent.onEvent(context, strItem, mapParams);
        }

    }

}
