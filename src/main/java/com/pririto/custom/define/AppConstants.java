package com.pririto.custom.define;

import com.pririto.custom.activity.WelcomeActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.config.FeatureFlags;
import com.pririto.custom.main.CartFragment;
import com.pririto.custom.main.TabMainFragment;
import com.pririto.custom.main.MainPageModel;
import com.pririto.custom.main.SocialFragment;
import com.pririto.custom.main.TabMoreFragment;
import com.pririto.photoprint.R;

/**
 * What the app is set up with: ads, sign-in rules, the main screen's tabs, the guide pages and
 * the text used to share the app.
 */
public final class AppConstants {

    /** The guide pages shown on the first start of a new version. */
    public static final int[] GUIDE_IMAGES = {R.drawable.guide_page_1, R.drawable.guide_page_2, R.drawable.guide_page_3};

    /** The page the app shares when a user recommends it. */
    public static final String SHARE_TEXT = "https://www.photoprint.example/app/download";

    private AppConstants() {
    }

    /**
     * There is no ad service in this app, so no ad is shown.
     */
    public static boolean isAdEnabled() {
        return false;
    }

    /**
     * The splash / interstitial / native ad source; null while ads are off.
     */
    public static WelcomeActivity.SplashAdProvider getWelcomeAd() {
        return null;
    }

    /** The community features (following, fans, contributing) need a signed-in user. */
    public static boolean isLoginRequired() {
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
        private static final int KIND_HOME = 0;
        private static final int KIND_SOCIAL = 1;
        private static final int KIND_CART = 2;
        private static final int KIND_MINE = 3;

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

        public static final class TabSpec {
            /** The tab's position on the main screen. */
            public final int index;
            /** The fragment's class name, also its tag in the FragmentManager. */
            public final String className;
            /** Opening the tab asks for sign-in first. */
            public final boolean requiresLogin;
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
}
