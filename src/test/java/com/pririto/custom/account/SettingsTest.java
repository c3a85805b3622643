/*
 * Checks the settings screen and the pages around it, each test signing in with its own number.
 * Results are read from the app's views, its default shared preferences, the clipboard, the
 * template folder on disk and the stored agreement state. The first test flips two switches and
 * opens the personal-information page. The second visits the about and contact pages, clears
 * templates, opens the user agreement and revokes consent, which ends the task.
 */
package com.pririto.custom.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.pririto.custom.JobTest;
import com.pririto.custom.activity.AboutActivity;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.activity.PersonalInfoActivity;
import com.pririto.custom.activity.ServiceActivity;
import com.pririto.custom.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 7: the settings (SettingActivity): mobile-data upload and push switches, the personal-information page, clearing
 * the downloaded templates, an agreement page, revoking consent; the about and contact (ServiceActivity) pages from the tabs. */
public class SettingsTest extends JobTest {

    @Test
    public void switchesAreKeptAndThePagesOpen() throws Exception {
        SignIn.as(app, server, "13800000051");
        app.tap("#setting_view");
        assertEquals(SettingActivity.class, app.activity().getClass());

        // The starting state is read rather than assumed, so the check holds whichever way the
        // switch was left.
        boolean mobileData = app.find("#network_setting", false).isSelected();
        app.tap("#network_setting");
        assertNotEquals(mobileData, app.find("#network_setting", false).isSelected());
        // The preference's fallback is the old value, so a missing key fails this check instead of
        // passing by chance.
        assertEquals(!mobileData, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("is_no_wifi_enable", mobileData));

        app.settle(1000);
        boolean push = app.find("#txt_notify", false).isSelected();
        app.tap("#txt_notify");
        assertNotEquals(push, app.find("#txt_notify", false).isSelected());

        app.settle(1000);
        app.tap("#rl_user_info");
        assertEquals(PersonalInfoActivity.class, app.activity().getClass());
        // The personal-information page is recognised by its collection-list heading in the screen
        // text.
        assertTrue(app.screen(), app.screen().contains("个人信息收集清单"));
        app.back();
        assertEquals(SettingActivity.class, app.activity().getClass());
    }

    @Test
    public void clearsTemplatesOpensAgreementsAndRevokesConsent() throws Exception {
        SignIn.as(app, server, "13800000052");
        app.tap("#about_view");
        assertEquals(AboutActivity.class, app.activity().getClass());
        // The product label must start with the app's name followed by V and a version.
        assertTrue(((TextView) app.find("#product", false)).getText().toString().startsWith("口袋冲印 V"));
        app.back();

        app.settle(1000);
        app.tap("#tab_indicator_0");
        app.tap("#txt_contact");
        assertEquals(ServiceActivity.class, app.activity().getClass());
        app.tap("#btn_copy_qq");
        ClipboardManager clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // The copy button must put exactly the shown QQ text on the clipboard as its first item.
        assertEquals(((TextView) app.find("#kefu_qq", false)).getText().toString(),
                clip.getPrimaryClip().getItemAt(0).getText().toString());
        app.back();

        app.settle(1000);
        app.tap("#tab_indicator_2");
        app.tap("#setting_view");
        // A template group with one file is made in the template root so that clearing has
        // something to remove; mkdirs and createNewFile both returning true show the folder did
        // not exist before.
        File group = new File(TemplateManager.getTemplateRootDir(), "g1");
        assertTrue(group.mkdirs() && new File(group, "t.json").createNewFile());
        app.tap("#layout_clear");
        // Confirms the clearing dialog by its button text; the toast and the missing folder are
        // then both checked.
        app.tap("清理");
        app.settle(1500);
        assertFalse(group.exists());
        assertEquals("清理成功!", ShadowToast.getTextOfLatestToast());

        app.settle(1000);
        app.tap("#rl_user_agreement");
        assertEquals(WebViewActivity.class, app.activity().getClass());
        // the page's own title shows once a device's web view has loaded it: here, the page asked for
        Bundle args = app.activity().getIntent().getExtras();
        // The extra's key is not fixed here, so any extra whose value ends with the user agreement
        // page's file name passes.
        assertTrue(args.keySet().stream().anyMatch(k -> String.valueOf(args.get(k)).endsWith("/agreement_user.html")));
        app.back();

        app.settle(1000);
        assertEquals(SettingActivity.class, app.activity().getClass());
        app.tap("#rl_privacy_revoke");
        app.tap("撤回");
        app.settle(500);
        // Revoking consent both signs the user out and makes the app ask for the agreement again.
        assertTrue(TextUtils.isEmpty(Account.getUserId()));
        assertTrue(TipPreferences.getInstance().needsAppAgreement());
        // Declining the agreement that is now shown closes the whole task.
        app.tap("#btn_agreement_decline");
        // The whole task closes (finishAffinity): the app leaves.
        assertNull(app.activity());
    }
}
