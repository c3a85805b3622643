package com.pririto.custom.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.pririto.custom.JobTest;
import com.pririto.custom.activity.PersonalInfoActivity;
import com.pririto.custom.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 7: the settings (SettingActivity): mobile-data upload and push switches, the personal-information page. */
public class SettingsTest extends JobTest {

    @Test
    public void switchesAreKeptAndThePagesOpen() throws Exception {
        SignIn.as(app, server, "13800000051");
        app.tap("#setting_view");
        assertEquals(SettingActivity.class, app.activity().getClass());

        boolean mobileData = app.find("#network_setting", false).isSelected();
        app.tap("#network_setting");
        assertNotEquals(mobileData, app.find("#network_setting", false).isSelected());
        assertEquals(!mobileData, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("is_no_wifi_enable", mobileData));

        app.settle(1000);
        boolean push = app.find("#txt_notify", false).isSelected();
        app.tap("#txt_notify");
        assertNotEquals(push, app.find("#txt_notify", false).isSelected());

        app.settle(1000);
        app.tap("#rl_user_info");
        assertEquals(PersonalInfoActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("个人信息收集清单"));
        app.back();
        assertEquals(SettingActivity.class, app.activity().getClass());
    }
}
