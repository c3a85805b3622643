package com.pririto.custom.main;

/**
 * What the main screen's tab fragments ask of their host, MainActivity.
 */
public interface MainCallback {
    /**
     * Opens the making flow of a product type ("chongyin", "photobook", "pintu", …).
     */
    void openProduct(String productType);

    void openWebPage(String url, String title);

    /** 联系客服 */
    void openServicePage();

    /** Fetches the home page model again. */
    void loadMainPage();

    /**
     * Opens a promotion page that the signed-in user shares to collect a red packet.
     */
    void sharePromotion(String url, String title, String shareUrl, String shareTitle, String shareContent);

    /** The signed-in user's id, or null. */
    String getAccountId();
}
