package com.pririto.custom.glue;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.Account;
import com.pririto.custom.address.AddrListActivity;
import com.pririto.custom.order.OrdersActivity;
import com.pririto.custom.push.MiPushMessageReceiver;
import com.pririto.custom.shop.ShopPath;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

/** Job 42: push: a registration binds the device to the signed-in user; a clicked notification's or a link's command opens its screen. */
public class PushLinkTest extends JobTest {

    @Test
    public void registrationBindsAndAClickedCommandOpensItsScreen() throws Exception {
        ShopPath.startSignedIn(app, server, "13800000042");
        Context context = RuntimeEnvironment.getApplication();
        // The push service's answers, as its SDK hands them to the app's receiver (the stand-in
        // can't reach a push service, so the test gives the successful registration).
        Constructor<MiPushCommandMessage> result = MiPushCommandMessage.class
                .getDeclaredConstructor(String.class, List.class, long.class, String.class);
        result.setAccessible(true);
        new MiPushMessageReceiver().onReceiveRegisterResult(context,
                result.newInstance("register", Collections.singletonList("reg-42"), 0L, null));
        app.settle(1500);
        assertEquals("reg-42", server.account(Account.getUserId()).get("_regid").getAsString());

        new MiPushMessageReceiver().onNotificationMessageClicked(context,
                new MiPushMessage(Collections.singletonMap("xmdata", "{\"cmd\":{\"command\":\"orderlist\"}}")));
        app.settle(1500);
        assertEquals(OrdersActivity.class, app.activity().getClass());

        // A link tapped in another app opens the app (RouterActivity takes it) and runs its command.
        app.open("https://m.example.com/app?cmd=" + URLEncoder.encode("{\"command\":\"address\"}", "UTF-8"));
        assertEquals(AddrListActivity.class, app.activity().getClass());
    }
}
