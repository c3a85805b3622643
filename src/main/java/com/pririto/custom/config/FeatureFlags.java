package com.pririto.custom.config;

/**
 * What this build of the app offers. The app is the photo-print shop: prints, books, cards and
 * albums with cart, orders, wallet, VIP and the community; the business-card and e-card builds,
 * the order-only and drawer layouts and the app-store review mode are off.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    /** The home page is loaded ahead at start and new cards can be made. */
    public static boolean isEnabled() {
        return true;
    }

    /** The order-only layout of the main screen (the cart and orders as the main tabs). */
    public static boolean isOrderMode() {
        return false;
    }

    /** The e-card build. */
    public static boolean isECardApp() {
        return false;
    }

    /** The business-card build. */
    public static boolean isBusinessCard() {
        return false;
    }

    /** The shop build: my page shows the orders and the cart. */
    public static boolean isShopApp() {
        return true;
    }

    /** The main screen opens its last tab as a drawer. */
    public static boolean isDrawerMode() {
        return false;
    }

    /** The app-store review mode, which hides the paid and social entries. */
    public static boolean isReviewMode() {
        return false;
    }

    public static boolean isMessageEnabled() {
        return true;
    }

    public static boolean isWalletEnabled() {
        return true;
    }

    public static boolean isVipEnabled() {
        return true;
    }

    /** Works can receive rewards. */
    public static boolean isDonateEnabled() {
        return true;
    }

    public static boolean isScanDisabled() {
        return false;
    }

    public static boolean isPromotionEnabled() {
        return true;
    }

    /** The home page titles itself as the mall. */
    public static boolean isMallVersion() {
        return false;
    }

    /** Sharing to WeChat as a mini-program card rather than a web page. */
    public static boolean isMiniProgramEnabled() {
        return false;
    }

    /** Links can be put in an article's text. */
    public static boolean isLinkEnabled() {
        return true;
    }

    /** Article pictures go to the activity ("huodong") store instead of the article one. */
    public static boolean isHuodongEnabled() {
        return false;
    }
}
