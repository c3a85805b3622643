package com.pririto.custom.account;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.pririto.custom.article.CoverImageSelectActivity;
import com.pririto.custom.main.MainActivity;
import com.pririto.host.Driver;
import com.pririto.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Signs in as a person would, for job tests: from the app's start (when it is not started yet)
 * through the privacy agreement to the main screen, the "my" tab, LoginActivity's phone form and
 * the SMS code that the UMSMS stand-in writes to the log. Ends on MainActivity's "my" tab. A user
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
        app.type("#codeedit", code(phone));
        app.tap("#txt_phone_login");
        app.settle(1500);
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
        for (int i = 0; i < 10 && !(app.activity() instanceof MainActivity); i++) {
            if (!tapIfShown(app, "同意") && !tapIfShown(app, "立即体验")) {
                if (app.activity() instanceof CoverImageSelectActivity) app.back();
                else app.settle(500);
            }
        }
        app.tap("#tab_indicator_2");
        if (Account.getUserId() != null && !Account.getUserId().isEmpty()) {
            signOut(app);
        }
        app.tap("#account_layout");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.tap("#btn_login_phone");
    }

    /** Signs out as a person does, in the settings opened from the "my" tab. */
    public static void signOut(Driver app) throws Exception {
        app.settle(500); // the my tab takes no tap within 400 ms of the last one
        app.tap("#setting_view");
        app.tap("#btn_logout");
        app.tap("退出");
        app.settle(500);
    }

    private static boolean tapIfShown(Driver app, String key) throws Exception {
        try {
            app.find(key, false);
        } catch (IllegalArgumentException e) {
            return false;
        }
        app.tap(key);
        return true;
    }

    /** The last code that the SMS stand-in sent to the phone. */
    public static String code(String phone) {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UMSMS")) {
            if (item.msg.contains(phone)) code = item.msg.replaceAll(".*code ", "");
        }
        return code;
    }
}
