package com.pririto.custom.account;

import com.pririto.custom.main.MainActivity;
import com.pririto.custom.social.Launch;
import com.pririto.host.Driver;
import com.pririto.stubserver.StubServer;


/**
 * Signs in as a person would, for job tests: from the app's start (when it is not started yet)
 * through the privacy agreement to the main screen, the "my" tab, LoginActivity's phone form and
 * the SMS code that the phone is sent. Ends on MainActivity's "my" tab (past a new account's
 * coupons). A user
 * still signed in from an earlier test of the same run is signed out first.
 */
public final class SignIn {

    private SignIn() {
    }

    /** Signs in with the phone number and returns the signed-in user's id. */
    public static String as(Driver app, StubServer server, String phone) throws Exception {
        openForm(app);
        app.type("#phoneedit", phone);
        app.tap("#btn_get_code");
        app.type("#codeedit", code(app, phone));
        app.tap("#txt_phone_login");
        app.settle(1500);
        Launch.pastCoupons(app);
        String userId = Account.getUserId();
        if (userId == null || userId.isEmpty() || server.account(userId) == null) {
            throw new IllegalStateException("sign-in failed\n" + app.screen());
        }
        return userId;
    }

    /** Opens LoginActivity's phone form from the "my" tab (starting the app first if needed). */
    public static void openForm(Driver app) throws Exception {
        if (app.activity() == null) {
            app.launch();
        }
        // To the main screen: the agreement and the guide on a first start; a later start in the
        // same run (the accepted agreement is kept in a static field) opens the cover picker,
        // which a person leaves with back.
        if (!(app.activity() instanceof MainActivity)) Launch.through(app);
        app.settle(500); // the my tab takes no tap within 400 ms of the last one
        app.tap("#tab_indicator_2");
        if (Account.getUserId() != null && !Account.getUserId().isEmpty()) {
            signOut(app);
        }
        app.tap("#account_layout");
        app.tap("#btn_login_phone");
        // The app asks for the phone's state the first time; the person allows it.
        if (app.systemScreen() != null) app.tap("允许");
    }

    /** Signs out as a person does, in the settings opened from the "my" tab. */
    public static void signOut(Driver app) throws Exception {
        app.settle(500); // the my tab takes no tap within 400 ms of the last one
        app.tap("#setting_view");
        app.tap("#btn_logout");
        app.tap("退出");
        app.settle(500);
    }

    /** The last code that the phone was sent, in the text message that shows on the screen. */
    public static String code(Driver app, String phone) throws Exception {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\(SMS\\) .* to " + phone + ": verification code (\\d+)").matcher(app.screen());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }
}
