package com.pririto.custom.making;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.social.Launch;

import org.robolectric.shadows.ShadowToast;

/** The making jobs' shared steps: the app's start and sign-in. */
public abstract class MakingTest extends JobTest {

    /** From the launcher to the main screen (the agreement and the guide on a first start). */
    protected void start() throws Exception {
        Launch.toMain(app);
    }

    /** Signs in from the app's start and comes back to the home tab. */
    protected String signIn(String phone) throws Exception {
        String userId = SignIn.as(app, server, phone);
        app.tap("#tab_indicator_0");
        return userId;
    }

    protected static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text.toString();
    }
}
