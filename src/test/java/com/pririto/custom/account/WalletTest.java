package com.pririto.custom.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pririto.custom.JobTest;
import com.pririto.custom.activity.NormalActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the wallet (NormalActivity type 1, WalletFragment) opens from the "my" tab and loads the balance and the
 * income records (WalletDetailFragment) from the server; a withdrawal needs WeChat bound, and binding it answers that
 * WeChat is not installed. */
public class WalletTest extends JobTest {

    @Test
    public void showsTheRewardsAndRefusesAWithdrawalWithoutWeChat() throws Exception {
        String user = SignIn.as(app, server, "13800000041");
        server.reward(user, "o2", "宝宝一岁啦", 10);
        app.tap("#walletLayout");
        app.settle(800);
        assertEquals(NormalActivity.class, app.activity().getClass());
        // the reward less the 10 % service charge; the unread reward shows the tip
        assertEquals(app.screen(), "9.00", ((TextView) app.find("#balanceView", false)).getText().toString());
        assertTrue(app.find("#walletTipView2", false).isShown());

        app.tap("#balanceLayout");
        app.settle(800);
        String screen = app.screen();
        assertTrue(screen, screen.contains("阿花") && screen.contains("打赏：宝宝一岁啦") && screen.contains("+9.00"));
        assertEquals(1, server.account(user).getAsJsonArray("_income").get(0).getAsJsonObject().get("_read").getAsInt());
        // The withdrawals' entry switches the open list to the expenses.
        app.tap("#withdrawLayout");
        app.settle(800);
        assertEquals("支出", ((TextView) app.find("#titleView", false)).getText().toString());
        app.back();

        app.settle(1000);
        app.tap("#withdrawButton");
        app.settle(500);
        assertTrue(app.screen(), app.screen().contains("只有微信授权并且绑定手机号，才可以申请兑换成微信红包"));
        app.tap("绑定微信");
        app.settle(500);
        assertEquals(AccountActivity.class, app.activity().getClass());
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRewardWordsAreCutAt120AndSaved() throws Exception {
        String user = SignIn.as(app, server, "13800000042");
        app.tap("#walletLayout");
        app.settle(800);
        app.tap("#rewardWordsLayout");
        app.settle(300);
        app.type("#custom_edit_text", "谢".repeat(130));
        assertEquals(120, ((TextView) app.find("#custom_edit_text", false)).getText().length());
        app.tap("#custom_btn_ok");
        app.settle(800);
        assertEquals("谢".repeat(120), server.account(user).get("_rewardwords").getAsString());
        assertEquals("谢".repeat(120), ((TextView) app.find("#rewardWordsDetailView", false)).getText().toString());
    }
}
