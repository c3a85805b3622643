/*
 * Drives the e-card and its site from the home banner to a saved work on the server. Both tests
 * sign in as their own user, click the banner's first clickable page with tapFirstPage, and feed
 * the page a gotowork command for EW0 to reach the e-card preview. The first test switches to the
 * card tab and edits the card, checking the required name and phone, the 12-character name cap and
 * the saved work's owner, title and phone. The second test taps edit without switching tabs, which
 * opens the site editor; the saved site must hold the typed profile and phone. Saved works are
 * looked up by the numbers ECardManager holds for the current card.
 */
package com.pririto.custom.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pririto.custom.ecard.ECardEditActivity;
import com.pririto.custom.ecard.ECardManager;
import com.pririto.custom.ecard.ECardPreviewActivity;
import com.pririto.custom.ecard.WebEditActivity;
import com.pririto.custom.making.MakingTest;

import org.junit.Test;

/** Job 30: the e-card, opened from a home page's command, edited under EcardConfig's field rules and saved. */
public class ECardTest extends MakingTest {

    @Test
    public void editTheCardUnderTheConfigsRulesAndSaveIt() throws Exception {
        String userId = signIn("13800000030");
        tapFirstPage((ViewGroup) app.find("#convenientBanner", false));
        app.settle(1000);
        // The home banner's page opens the user's e-card site (a "gotowork" command).
        app.page("[{\"command\":\"gotowork\",\"param\":{\"workno\":\"EW0\"}}]");
        assertEquals(ECardPreviewActivity.class, app.activity().getClass());
        app.tap("#tabCardView");
        app.settle(1000);
        app.tap("#editView");
        app.settle(1000);
        assertEquals(ECardEditActivity.class, app.activity().getClass());
        // The editor opens on its fields; the QR tip waits until the fragment asks for it.
        assertFalse(app.screen(), app.screen().contains("微信保存二维码"));

        // EcardConfig: name and phone are required, the name at most 12 characters.
        app.tap("保存");
        assertEquals("姓名不能为空", toast());
        // Fourteen characters are typed and the field keeps the first 12, so the name check passes
        // and the phone check comes next.
        app.type("#nicknameEditView", "张三李四王五赵六孙七周八吴九");
        assertEquals("张三李四王五赵六孙七周八", ((EditText) app.find("#nicknameEditView", true)).getText().toString());
        app.settle(1000); // a second tap this soon is taken for a double tap
        app.tap("保存");
        assertEquals("手机不能为空", toast());

        app.type("#nicknameEditView", "张三");
        app.type("#phoneEditView", "13900000030");
        app.type("#companyEditView", "照片工坊");
        app.settle(1000);
        app.tap("保存");
        app.settle(2000);
        assertEquals("成功!", toast());
        // The card's work number comes from the app's current card, not from the screen.
        JsonObject card = server.work(ECardManager.getInstance().getCurrentCard().getWorkno());
        assertEquals(userId, card.get("_user").getAsString());
        assertEquals("张三", card.get("title").getAsString());
        // The phone number is only stored inside contentlist, so the element's JSON text is
        // searched for it.
        assertTrue(String.valueOf(card), String.valueOf(card.get("contentlist")).contains("13900000030"));
    }

    @Test
    public void editTheSiteAndSaveIt() throws Exception {
        // A different phone number gives this test its own new user.
        signIn("13800000130");
        tapFirstPage((ViewGroup) app.find("#convenientBanner", false));
        app.settle(1000);
        app.page("[{\"command\":\"gotowork\",\"param\":{\"workno\":\"EW0\"}}]");
        app.settle(1000);
        // Without the switch to the card tab, edit opens the site editor rather than the card
        // editor.
        app.tap("#editView");
        app.settle(1000);
        assertEquals(WebEditActivity.class, app.activity().getClass());
        app.type("#profileEditView", "专业照片冲印");
        app.type("#telEditView", "01088886666");
        app.type("#addrEditView", "北京市朝阳区");
        app.settle(1000);
        app.tap("保存");
        app.settle(2000);
        // The site is a separate work from the card, found through getEwebNo instead of getWorkno.
        JsonObject site = server.work(ECardManager.getInstance().getCurrentCard().getEwebNo());
        assertTrue(String.valueOf(site), String.valueOf(site.get("contentlist")).contains("专业照片冲印"));
        assertTrue(String.valueOf(site), String.valueOf(site.get("contentlist")).contains("01088886666"));
    }

    /**
     * Depth-first over the banner's views: the first clickable child is clicked and its
     * performClick result is returned at once, even when that result is false. A non-clickable
     * group is searched inside, and false is returned if nothing clickable is found.
     */
    private static boolean tapFirstPage(ViewGroup group) throws Exception {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.isClickable()) return child.performClick();
            if (child instanceof ViewGroup && tapFirstPage((ViewGroup) child)) return true;
        }
        return false;
    }
}
